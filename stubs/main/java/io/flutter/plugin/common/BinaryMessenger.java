// Stand-in for io.flutter.plugin.common.BinaryMessenger of the Flutter embedding (not on Maven
// Central). Messages are passed as objects, not encoded bytes. It also is the "Dart side's" way in:
// sendFromDart delivers a method call to the handler registered for a channel on the main thread,
// and calls the app pushes with MethodChannel.invokeMethod go to the DartListener.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concrete class here, while Flutter's BinaryMessenger is an interface that carries encoded
 * ByteBuffers.
 */
public class BinaryMessenger {
    /** Receives what the app sends to Dart. */
    public interface DartListener {
        void onAppCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    void fromApp(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) listener.onAppCall(channel, method, arguments);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** Sends a call as Dart would; a channel without a handler answers notImplemented. */
    public void sendFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        Runnable deliver = () -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) result.notImplemented();
            else handler.onMethodCall(new MethodCall(method, arguments), result);
        };
        // On the main thread the handler runs before sendFromDart returns, not as a later message.
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run();
        else new Handler(Looper.getMainLooper()).post(deliver);
    }
}
