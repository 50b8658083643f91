#!/bin/sh
# android-prep.sh BASEDIR BUILDDIR ANDROID_JAR
# Unpacks target/aar/*.aar (copied there by maven-dependency-plugin), puts their classes.jar
# contents into target/classes, runs aapt over app + library res, writes Robolectric's test_config.
set -e
cd "$1"; B="$2"; ANDROID_JAR="$3"
mkdir -p "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
S=""; P=""
for a in "$B"/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name=".."/> shorthand
    # and Debian's framework-res.apk (API 29) lacks android:lStar (API 31)
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S -I "$ANDROID_JAR" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_" ${P:+--extra-packages ${P#:}}
printf 'android_resource_apk=%s\n' "$B/resources.ap_" \
  > "$B/test-classes/com/android/tools/test_config.properties"
