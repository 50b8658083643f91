/*
 * Drives the app's Dart method channel end to end under Robolectric, one test per group of
 * numbered jobs, and checks each reply by the values it computes, not only by its shape. Every
 * test starts with launch, and most call syncVault before any job that needs the vault, because
 * without one those jobs fail (see errorReplies). Replies arrive through map, ok, failure, call
 * and send, and events come back through vpnEvents and pushed. Anything asynchronous, such as
 * state changes, ticks, prompts and broadcasts, is awaited with waitFor rather than asserted at
 * once.
 */
package com.lorneto.client

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.lorneto.client.system.BackgroundSyncWorker
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CompletableFuture
import mynet.host.LoopbackTls
import mynet.host.RulesMirrorServer
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowVpnService

/** The jobs Dart runs through the channel, each checked on what it computes. */
class ChannelJobsTest : AppTest() {
    /**
     * The getVpnStatus reply as a map, used both for direct checks and as the probe that waitFor
     * polls for connected or disconnected.
     */
    private fun status() = map("getVpnStatus")

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call yields the
     * next start in order, or null once the queue is empty.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /** Jobs 16, 18, 1, 4, 6, 3: vault sync and summary, core readiness, start, status and events, logs, stop. */
    @Test fun vaultSyncStartStatusEventsLogsAndStop() {
        launch()
        // Resuming the launched activity must push a lifecycle_refresh event whose trigger is
        // foreground.
        waitFor("refresh on resume") { vpnEvents("lifecycle_refresh").any { it["trigger"] == "foreground" } }
        // The reply must carry both input keys unchanged plus nativeCoreReady and vaultPresent,
        // and vaultPresent is false because no vault has been synced yet.
        val startup = mapOf("startupCompleted" to false, "startupAttempts" to 2)
        assertEquals(startup + mapOf("nativeCoreReady" to true, "vaultPresent" to false), map("getStartupStatus", startup))
        assertEquals(true, ok("ensureCoreReady", mapOf("timeoutMs" to 5000)))
        assertEquals(true, ok("checkNativeReady"))

        // The synced summary keeps the groups in order (hk, jp, city-tokyo) and counts 4 nodes
        // across them.
        val synced = syncVault()
        assertEquals(listOf("hk", "jp", "city-tokyo"), (synced["policy_groups"] as List<*>).map { (it as Map<*, *>)["slug"] })
        assertEquals(4, synced["node_count"])
        // With locale en the first group's display name is the English one.
        val english = map("loadVaultSummary", mapOf("locale" to "en"))
        assertEquals("Hong Kong", ((english["policy_groups"] as List<*>)[0] as Map<*, *>)["name"])
        // The same startup input now reports vaultPresent as true, since the sync above wrote the
        // vault.
        assertEquals(true, map("getStartupStatus", startup)["vaultPresent"])

        val reply = map("startVpn", mapOf("policyGroupSlug" to "hk", "routingMode" to "global", "mtu" to 1400, "lanMaxConnections" to 3))
        // The reply echoes the requested slug as groupId and returns the routing mode and LAN
        // limit it was given.
        assertEquals(listOf("connected", "hk", "global", 3), listOf(reply["state"], reply["groupId"], reply["routingMode"], reply["lanMaxConnections"]))
        waitFor("state event") { vpnEvents("state_changed").any { it["state"] == "connected" && it["groupId"] == "hk" } }
        waitFor("traffic tick") { vpnEvents("traffic_tick").isNotEmpty() }
        // Traffic ticks carry the LAN connection limit that startVpn was given, so the value 3
        // travels from the start call into the running tunnel's events.
        assertEquals(3, vpnEvents("traffic_tick").last()["lanMaxConnections"])
        assertEquals("connected", status()["state"])
        // A refresh that Dart triggers comes back as an event with the same trigger string.
        assertEquals(true, ok("emitLifecycleRefresh", mapOf("trigger" to "dart")))
        waitFor("refresh event") { vpnEvents("lifecycle_refresh").any { it["trigger"] == "dart" } }

        // Saved service history first (what the core's at most 100 live lines leave of the limit), then those lines.
        lateinit var logs: List<*>
        // The log is polled until the saved history holds the connect line, and each fetch is kept
        // in logs for the ordering check below.
        waitFor("history") { (ok("getRuntimeLogs", mapOf("limit" to 150)) as List<*>).also { logs = it }.any { "$it".endsWith(" VPN CONNECTED") } }
        val history = logs.indexOfFirst { "$it".endsWith(" VPN CONNECTED") }
        // If the core's tunnel started line were missing, indexOfFirst would return -1 and the
        // assertion would fail, because history is at least 0.
        assertTrue(logs.toString(), history < logs.indexOfFirst { "$it".endsWith("tunnel started") })

        assertEquals(true, ok("stopVpn"))
        // Stopping is asynchronous, so the test waits for disconnected before it checks the last
        // state_changed event.
        waitFor("stop") { status()["state"] == "disconnected" }
        assertEquals("disconnected", vpnEvents("state_changed").last()["state"])
    }

    /** Jobs 2, 5, 7, 17, 8 on a running tunnel: reload, diagnostics, latency, URL tests, hot switch, prewarm, LAN share. */
    @Test fun runningTunnelReloadDiagnosticsLatencyPrewarmAndLanShare() {
        launch()
        syncVault()
        map("startVpn", mapOf("policyGroupSlug" to "hk"))
        // Reads rttMs from the JSON string the call returns, where -1 means the running core has
        // no such group.
        fun activeRtt(slug: String) = JSONObject(ok("urlTestActiveGroup", mapOf("groupSlug" to slug)) as String).getInt("rttMs")
        // While the tunnel runs hk, the jp group is not loaded, so its active test gives -1.
        assertEquals(-1, activeRtt("jp"))
        // The reload changes the group and the routing mode in place, and the state that follows
        // is still connected.
        assertEquals(true, ok("reloadVpn", mapOf("policyGroupSlug" to "jp", "routingMode" to "direct")))
        assertEquals(listOf("connected", "jp", "direct"), status().let { listOf(it["state"], it["groupId"], it["routingMode"]) })
        assertTrue(activeRtt("jp") >= 0) // the running core now has the jp group
        assertTrue((ok("urlTestGroup", mapOf("groupSlug" to "jp")) as Int) >= 0)
        // After the reload the core holds jp instead of hk, so the test on hk now gives -1.
        assertEquals(-1, ok("urlTestGroup", mapOf("groupSlug" to "hk")))

        assertEquals(true, map("runDiagnostics")["running"])
        // targetsJson is a JSON string with a services list, and one result comes back per listed
        // service.
        val unlock = map("runUnlockCheck", mapOf("targetsJson" to """{"services":["netflix"]}"""))
        assertEquals("netflix", ((unlock["results"] as List<*>).single() as Map<*, *>)["service"])

        // The us group is not among the synced groups (hk, jp, city-tokyo), so it gets an error
        // entry while hk still gets its 2 nodes and both round-trip times.
        val latencies = map("measureGroupLatencies", mapOf("groupIds" to listOf("hk", "us"), "subscriptionUrl" to apiUrl, "uuid" to "u"))
        val hk = latencies["hk"] as Map<*, *>
        assertEquals(2, (hk["nodes"] as List<*>).size)
        assertTrue(hk.toString(), (hk["best_rtt_ms"] as Int) >= 0 && (hk["api_rtt_ms"] as Int) >= 0)
        assertTrue((latencies["us"] as Map<*, *>).containsKey("error"))
        // Prewarming city-tokyo with a 2 s timeout over 2 rounds returns its only node and a node
        // RTT, while api_rtt_ms stays -1.
        val prewarm = JSONObject(ok("prewarmPolicyGroup", mapOf("groupSlug" to "city-tokyo", "timeoutSec" to 2, "rounds" to 2)) as String)
        assertEquals(listOf("JP-Tokyo-01"), List(prewarm.getJSONArray("nodes").length()) { prewarm.getJSONArray("nodes").getJSONObject(it).getString("name") })
        assertTrue(prewarm.getInt("best_rtt_ms") >= 0)
        assertEquals(-1, prewarm.getInt("api_rtt_ms"))

        assertEquals(true, ok("triggerHotSwitch", mapOf("reason" to "manual")))
        // The hot switch event must carry the manual reason and a switch time of at least 1 ms.
        waitFor("hot switch event") { vpnEvents("watchdog_hotswitch").any { it["reason"] == "manual" && (it["switchedInMs"] as Long) >= 1 } }

        // regeneratePin makes a new PIN, which comes back as the password field.
        val lan = map("getLanShareStatus", mapOf("enabled" to true, "port" to 8080, "username" to "lan", "regeneratePin" to true))
        val pin = lan["password"] as String
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertEquals("http://lan:$pin@${(lan["ip"] as String).ifEmpty { "127.0.0.1" }}:8080", lan["httpUrl"])
        assertEquals(0, lan["activeConnections"]) // the tunnel's count
        // A later call without regeneratePin keeps the same PIN.
        assertEquals(pin, map("getLanShareStatus", mapOf("enabled" to true, "port" to 8080))["password"])
    }

    /** Jobs 9, 10, 11: the sealed local session, the PoP key, device identity and RASP flags (and the wipe). */
    @Test fun localSessionPopKeyAndDeviceIdentity() {
        launch()
        val sealed = ok("sealLocalSession", mapOf("plaintext" to "session-1")) as String
        // Sealing and opening must round-trip the plaintext exactly.
        assertEquals("session-1", ok("openLocalSession", mapOf("sealed" to sealed)))
        val pop = map("getPoPKeyInfo")
        // The public key is Base64-encoded X.509 SubjectPublicKeyInfo, so KeyFactory can rebuild
        // it, and a 256-bit field matches the ecdsa_p256 type reported.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pop["publicKeyBase64"] as String)))
        assertEquals(256, (key as ECPublicKey).params.curve.field.fieldSize)
        // publicKeyB64 must equal publicKeyBase64, and the key is reported as not
        // StrongBox-backed.
        assertEquals(listOf("ecdsa_p256", false, pop["publicKeyBase64"]), listOf(pop["keyType"], pop["strongBoxBacked"], pop["publicKeyB64"]))

        assertEquals(true, ok("wipeVaultMaterial", mapOf("removePoPKey" to true)))
        // After the wipe, a blob sealed before it can no longer be opened.
        assertEquals("SESSION_OPEN_ERROR", failure("openLocalSession", mapOf("sealed" to sealed)))
        // With removePoPKey set, the next info request yields a different public key.
        assertNotEquals(pop["publicKeyBase64"], map("getPoPKeyInfo")["publicKeyBase64"])

        val id = ok("getDeviceId") as String
        // The ID is and- followed by 32 lowercase hex digits, and a repeated call returns the same
        // value.
        assertTrue(id, id.matches(Regex("and-[0-9a-f]{32}")))
        assertEquals(id, ok("getDeviceId"))
        // The fingerprint is 64 lowercase hex digits.
        assertTrue((ok("getDeviceFingerprint") as String).matches(Regex("[0-9a-f]{64}")))
        val flags = map("getSilentRaspFlags")
        // Exactly these six flag keys, with no more and no fewer.
        assertEquals(setOf("root", "debugger", "hook", "emulator", "unsigned", "repackaged"), flags.keys)
        assertEquals(false, flags["repackaged"])
    }

    /** Jobs 12, 13: private DNS and its settings, OEM ROM, battery optimisation and its guide, VPN settings. */
    @Test fun privateDnsOemBatteryAndSettingsScreens() {
        launch()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets no link properties, so the mode and host asserted below come
        // from the two Settings.Global entries written next.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, null)
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.example")
        val dns = map("getPrivateDnsStatus")
        // Hostname mode with a named server is reported as a conflict.
        assertEquals(listOf("hostname", "dns.example", true), listOf(dns["mode"], dns["serverHost"], dns["hasConflict"]))
        assertEquals(true, ok("openPrivateDnsSettings"))
        // The private DNS job opens the wireless settings screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().action)

        val rom = map("getOemRomInfo")
        assertEquals(android.os.Build.MANUFACTURER, rom["manufacturer"])
        assertEquals(false, ok("isBatteryOptimizationIgnored"))
        // The shadow PowerManager now reports this package as exempt, and the next query follows
        // it.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, ok("isBatteryOptimizationIgnored"))
        val whitelist = map("openBatteryWhitelistSettings", mapOf("language" to "en"))
        // The guide reuses the ROM name from getOemRomInfo and reports the exemption set just
        // above.
        assertEquals(listOf(rom["romName"], true), listOf(whitelist["romName"], whitelist["isBatteryOptimizationIgnored"]))
        val steps = whitelist["steps"] as List<*>
        assertTrue(steps.isNotEmpty() && steps.none { "$it".any { c -> c.code > 0x2E80 } }) // English, not the default zh-CN
        // Drains every queued start, including the guide's, so the next started() returns the VPN
        // settings intent.
        while (started() != null) Unit
        assertEquals(true, ok("openVpnSystemSettings"))
        assertEquals("android.net.vpn.SETTINGS", started().action)
    }

    /** Job 14: status, enabling with grace, unlock required after the background, authentication. */
    @Test fun biometricPrivacyLock() {
        // Biometrics are made available before launch so the status reflects them.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        launch()
        val status = map("getBiometricStatus")
        assertEquals(listOf(true, "biometric", false), listOf(status["biometricsAvailable"], status["biometryType"], status["enabled"]))
        // The reply echoes the enabled flag and the grace period.
        assertEquals(mapOf("enabled" to true, "graceSeconds" to 0), map("setPrivacyLockEnabled", mapOf("enabled" to true, "graceSeconds" to 0)))
        // No unlock is needed while the app stays in the foreground.
        assertEquals(false, ok("isBiometricUnlockRequired"))
        screen.pause().stop()
        screen.start().resume()
        // With a grace of 0 seconds, a trip to the background and back requires unlock at once.
        assertEquals(true, ok("isBiometricUnlockRequired"))

        // send returns a pending reply that is answered after the prompt, so the test waits on
        // reply.state.
        val reply = send("authenticateBiometric", mapOf("reason" to "Unlock MyNet"))
        // The wait also ends if the reply comes back before any prompt shows, so an early error
        // cannot hang the test.
        waitFor("prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null || reply.state != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("authentication") { reply.state != null }
        // Success replies with authenticated true and a null error, and clears the unlock
        // requirement.
        assertEquals(mapOf("authenticated" to true, "error" to null), reply.value)
        assertEquals(false, ok("isBiometricUnlockRequired"))
    }

    /** Job 15: the launch link's invite, clearing it, and the invite APK carrying its code. */
    @Test fun invitesFromLaunchLinkAndApk() {
        // The launch intent carries the invite as a query parameter of a VIEW link.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://mynet.example/join?invite=ABC123")))
        assertEquals(mapOf("inviteCode" to "ABC123", "source" to "deep_link"), map("getInviteAttribution"))
        assertEquals(true, ok("clearPendingInvite"))
        // After clearing, both fields are null, because the installed APK carries no code.
        assertEquals(mapOf("inviteCode" to null, "source" to null), map("getInviteAttribution"))
        // The reply is the path of an APK copy that carries the given code.
        val apk = ok("prepareInviteApk", mapOf("inviteCode" to "INV-42")) as String
        val entries = { path: String -> ZipFile(path).use { zip -> zip.entries().toList().map { it.name } } }
        // The copy has exactly the installed APK's entry names, so the code is carried without
        // adding or dropping an entry.
        assertEquals(entries(app.applicationInfo.sourceDir), entries(apk))
        app.applicationInfo.sourceDir = apk // the copy is the one installed
        assertEquals(mapOf("inviteCode" to "INV-42", "source" to "apk"), map("getInviteAttribution"))
    }

    /** Job 19: installed apps, read once and kept until a forced refresh. */
    @Test fun installedAppsForPerAppRouting() {
        launch()
        // Registers a package with the shadow PackageManager under the given label and
        // ApplicationInfo flags.
        fun install(name: String, label: String, flags: Int) = shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().also { it.packageName = name; it.nonLocalizedLabel = label; it.flags = flags }
            },
        )
        install("org.example.zebra", "zebra", 0)
        // forceRefresh makes the job read the package list now, not from a kept list.
        val apps = ok("getInstalledApps", mapOf("forceRefresh" to true)) as List<*>
        assertEquals(mapOf("packageName" to "org.example.zebra", "label" to "zebra", "isSystem" to false), apps.single { (it as Map<*, *>)["packageName"] == "org.example.zebra" })
        // The list is sorted by lowercased label, so Mail sorts as mail and zebra as zebra.
        assertEquals(apps.sortedBy { ((it as Map<*, *>)["label"] as String).lowercase() }, apps)
        install("org.example.mail", "Mail", ApplicationInfo.FLAG_SYSTEM)
        fun mail(refresh: Boolean) = (ok("getInstalledApps", mapOf("forceRefresh" to refresh)) as List<*>).filter { (it as Map<*, *>)["label"] == "Mail" }
        // Without forceRefresh the kept list from the previous read is returned, so the newly
        // installed Mail is absent.
        assertEquals(listOf<Any>(), mail(false))
        // A forced read finds Mail and reports isSystem from FLAG_SYSTEM.
        assertEquals(true, (mail(true).single() as Map<*, *>)["isSystem"])
    }

    /** Job 20: permission, download, digest check and install, with progress pushed to Dart. */
    @Test fun upgradeDownloadVerifyInstallWithProgress() {
        mynet.host.LoopbackTls.trust()
        // The local update server supplies the URL and the expected SHA-256 digest for the
        // download call.
        val server = mynet.host.UpdateDownloadServer.start()
        launch()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, ok("canRequestPackageInstalls"))
        assertEquals(true, ok("openInstallUnknownAppsSettings"))
        // The settings screen is opened for this app's own package URI.
        assertEquals(Uri.parse("package:${app.packageName}"), started().data)
        // Install permission is granted before the download so the job can go on to install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        val result = map("downloadAndInstallUpdate", mapOf("url" to server.url, "sha256" to server.sha256, "version" to "1.0.1"))
        assertEquals("installing", result["status"])
        // The stored APK must hash to the server's digest.
        assertEquals(server.sha256, com.lorneto.client.system.SrsRulesetManager.sha256Hex(java.io.File(result["apkPath"] as String)))
        val install = started()
        // The installer is started with a VIEW intent of the Android package MIME type.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(install.action, install.type))
        waitFor("progress") { pushed.any { it.first == "onUpgradeProgress" && (it.second as Map<*, *>)["stage"] == "done" } }
        val progress = pushed.filter { it.first == "onUpgradeProgress" }.map { it.second as Map<*, *> }
        // distinct collapses repeated pushes of one stage, so the stages must appear once each and
        // in this order.
        assertEquals(listOf("downloading", "verifying", "installing", "done"), progress.map { it["stage"] }.distinct())
        // At least one push reports 100 percent.
        assertTrue(progress.any { it["progressPercent"] == 100 })
    }

    /** Job 21: the image lands in Pictures/MyNet under a safe name, written before it is published. */
    @Test fun imageSavedToGallery() {
        launch()
        val resolver = shadowOf(app.contentResolver)
        val written = ByteArrayOutputStream()
        // The shadow resolver hands out row ids starting at 1, so this stream receives the bytes
        // of the first inserted image.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written)
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // The display name has two non-ASCII characters and a space before 1.png.
        assertEquals(true, ok("saveImageToGallery", mapOf("bytes" to png, "displayName" to "海报 1.png")))
        val values = resolver.insertStatements.single().contentValues
        // Each of those three characters becomes an underscore, giving ___1.png, and the row is
        // inserted as pending under the Pictures folder with a PNG MIME type.
        assertEquals(listOf("___1.png", "image/png", "Pictures/MyNet", 1), listOf("_display_name", "mime_type", "relative_path", "is_pending").map { values.get(it) })
        assertEquals(png.toList(), written.toByteArray().toList())
        // A single update clears is_pending to 0 after the bytes are written.
        assertEquals(0, resolver.updateStatements.single().contentValues.get("is_pending"))
    }

    /** Job 28: the consent screen with its request code, and the user's answer. */
    @Test fun vpnPermissionAskedAndAnswered() {
        launch()
        // A non-null prepare intent means consent is still missing, so the job must start the
        // system's consent screen.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONFIRM"))
        val reply = send("requestVpnPermission")
        waitFor("consent screen") { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        // The consent screen is started for a result with request code 4101.
        assertEquals(4101, request.requestCode)
        // Answering RESULT_OK completes the pending reply with true.
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor("answer") { reply.state != null }
        assertEquals(true, reply.value)
    }

    /** Job 22: bundled extraction, mirror sync on request, and the scheduled background sync as WorkManager runs it. */
    @Test fun ruleSetsBundledMirrorAndBackgroundSync() {
        launch()
        // The reply is the directory the bundled rule sets were copied into.
        val dir = File(ok("extractBundledRules") as String)
        val names = app.assets.list("rules")!!.filter { it.endsWith(".srs") }
        val bundled = names.associateWith { name -> app.assets.open("rules/$name").use { it.readBytes() } }
        fun local() = names.associateWith { File(dir, it).readBytes().toList() }
        // Every .srs asset under rules must land in that directory byte for byte.
        assertEquals(bundled.mapValues { it.value.toList() }, local())

        /** A mirror serving the rule sets with changed bytes. */
        fun mirror(tag: String): Pair<String, Map<String, List<Byte>>> {
            val served = Files.createTempDirectory("mirror").toFile()
            val files = bundled.mapValues { (it.value + tag.toByteArray()).toList() }
            files.forEach { (name, bytes) -> File(served, name).writeBytes(bytes.toByteArray()) }
            return RulesMirrorServer.start(served) to files
        }
        LoopbackTls.trust()
        val (first, firstFiles) = mirror("first")
        // force makes the sync fetch and verify again, and every rule set must count as verified
        // in the same directory.
        val synced = map("syncRulesFromMirror", mapOf("baseUrl" to first, "force" to true))
        assertEquals(listOf(true, true, names.size, dir.path), listOf(synced["ok"], synced["updated"], synced["verifiedFiles"], synced["rulesDirPath"]))
        assertEquals(firstFiles, local())

        val (second, secondFiles) = mirror("second")
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build()) // as androidx.startup does
        // Schedules periodic work every 6 hours against the second mirror.
        assertEquals(true, ok("scheduleBackgroundSync", mapOf("intervalHours" to 6, "mirrorUrl" to second)))
        val work = WorkManagerImpl.getInstance(app)
        // The lookup runs on WorkManager's serial task executor, and get blocks until it returns.
        val spec = work.workTaskExecutor.serialTaskExecutor.let { executor ->
            CompletableFuture.supplyAsync({
                val dao = work.workDatabase.workSpecDao()
                // The unique work name must map to exactly one stored spec.
                dao.getWorkSpec(dao.getWorkSpecIdAndStatesForName(BackgroundSyncWorker.UNIQUE_WORK_NAME).single().id)!!
            }, executor).get()
        }
        // 6 hours is 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(6 * 3_600_000L, spec.intervalDuration)
        val conf = work.configuration
        // Builds the worker's parameters from the stored spec so the worker can run now, without
        // waiting for its period.
        val params = WorkerParameters(
            UUID.fromString(spec.id), spec.input, listOf(), WorkerParameters.RuntimeExtras(), spec.runAttemptCount, spec.generation,
            conf.executor, work.workTaskExecutor, conf.workerFactory, WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
        )
        // The factory creates the worker from its stored class name, and startWork returns a
        // future that the test polls.
        val run = conf.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)!!.startWork()
        waitFor("background sync") { run.isDone }
        assertTrue(run.get() is ListenableWorker.Result.Success)
        // After the background run, the local files hold the second mirror's bytes.
        assertEquals(secondFiles, local())
    }

    /** Job 23: the autostart setting, and the boot broadcast starting the VPN, or notifying without consent. */
    @Test fun bootAutostartSettingAndReceiver() {
        // The system hands the boot broadcast to the receivers the manifest declares for it.
        fun boot() = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED), 0).forEach {
            (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        }
        launch()
        syncVault()
        // Autostart is off until it is set.
        assertEquals(false, ok("isBootAutostartEnabled"))
        assertEquals(true, ok("setBootAutostart", mapOf("enabled" to true)))
        assertEquals(true, ok("isBootAutostartEnabled"))
        boot()
        val lifecycle = app.getSharedPreferences("mynet_vpn_lifecycle", 0)
        // resume_tunnel is awaited too, since the start sets it last.
        waitFor("start at boot") { status()["state"] == "connected" && lifecycle.getBoolean("resume_tunnel", false) }
        assertEquals("hk", status()["groupId"]) // nothing saved yet: the vault's first group
        assertEquals(true, ok("stopVpn"))
        waitFor("stop") { status()["state"] == "disconnected" }

        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONFIRM")) // consent revoked
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        boot()
        val title = app.getString(R.string.boot_autostart_notification_title)
        // With consent missing, the boot start is replaced by a notification whose title is the
        // boot autostart string.
        waitFor("notification") { notifications.allNotifications.any { it.extras.getString("android.title") == title } }
        // No tunnel is started in that case.
        assertEquals("disconnected", status()["state"])
    }

    /** The channel's error replies: missing or mistyped arguments, unknown methods, failing handlers. */
    @Test fun errorReplies() {
        launch()
        // call returns the raw reply: its value is the error code and its message names the
        // missing argument.
        assertEquals("INVALID_ARGUMENT" to "missing argument: sealed", call("openLocalSession").let { it.value to it.message })
        // A string where a number is expected is rejected the same way as a missing argument.
        assertEquals("INVALID_ARGUMENT", failure("getRuntimeLogs", mapOf("limit" to "ten")))
        assertEquals("INVALID_ARGUMENT", failure("startVpn"))
        // An unknown method gets the channel's notImplemented reply, not an error.
        assertEquals("notImplemented", call("noSuchMethod").state)
        // No vault yet.
        assertEquals("VAULT_LOAD_ERROR", failure("loadVaultSummary"))
        // Starting without a vault fails with its own code.
        assertEquals("VPN_START_FAILED", failure("startVpn", mapOf("policyGroupSlug" to "hk")))
        // Input that is not a sealed session cannot be opened.
        assertEquals("SESSION_OPEN_ERROR", failure("openLocalSession", mapOf("sealed" to "bm90IHNlYWxlZA==")))
        syncVault()
        // us is not among the synced groups, so prewarming it fails.
        assertEquals("PREWARM_ERROR", failure("prewarmPolicyGroup", mapOf("groupSlug" to "us", "timeoutSec" to 1, "rounds" to 1)))
        // Well-formed credentials for a user the API does not know.
        val stranger = mapOf("userId" to "nobody", "baseUrl" to apiUrl, "deviceId" to ok("getDeviceId"), "signingSecret" to SECRET)
        // syncVaultBundle maps the failure to its own code.
        assertEquals("BUNDLE_SYNC_ERROR", failure("syncVaultBundle", stranger))
        val failed = call("syncVault", stranger)
        assertEquals("CALL_FAILED", failed.value)
        // syncVault falls back to CALL_FAILED, with a message that starts with the method name and
        // HTTP 401.
        assertTrue("${failed.message}", failed.message!!.startsWith("syncVault: HTTP 401"))

        // Without VPN consent the start fails; Dart asks with requestVpnPermission first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONFIRM"))
        assertEquals("VPN_START_FAILED", failure("startVpn", mapOf("policyGroupSlug" to "hk")))
        // The failed start also leaves the status in error, with the errorCode
        // tunnel_start_failed.
        assertEquals("error" to "tunnel_start_failed", status().let { it["state"] to it["errorCode"] })
    }
}
