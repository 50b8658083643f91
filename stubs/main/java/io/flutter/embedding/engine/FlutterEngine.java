// Stand-in for io.flutter.embedding.engine.FlutterEngine of the Flutter embedding (not on Maven
// Central): it only carries the DartExecutor whose BinaryMessenger connects platform channels with
// the "Dart side" (see BinaryMessenger).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The Context is ignored and no Dart VM starts, unlike Flutter's engine.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
