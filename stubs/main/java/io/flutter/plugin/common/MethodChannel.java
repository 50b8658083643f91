// Stand-in for io.flutter.plugin.common.MethodChannel of the Flutter embedding (not on Maven
// Central): a named channel on a BinaryMessenger; calls from Dart reach the MethodCallHandler,
// invokeMethod passes a call on to the messenger's Dart-side listener.
package io.flutter.plugin.common;

/**
 * Has no MethodCodec: the channel name and object arguments go straight to the messenger.
 */
public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.fromApp(name, method, arguments);
    }
}
