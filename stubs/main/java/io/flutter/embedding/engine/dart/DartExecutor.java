// Stand-in for io.flutter.embedding.engine.dart.DartExecutor of the Flutter embedding (not on Maven
// Central): holds the engine's BinaryMessenger. No Dart code runs here.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Runs no Dart entrypoint; it only supplies one shared messenger.
 */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
