package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's DartExecutor: the engine's in-process messenger. No Dart runs here, so it
 * also plays the Dart side: callNative, listen and cancel do what Dart code would, and dartListener
 * sees each method that native code invokes on Dart.
 */
public class DartExecutor implements BinaryMessenger {
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    public DartListener dartListener;
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeOnDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onInvoke(channel, method, arguments);
        }
        if (callback != null) {
            if (listener != null) {
                callback.success(null);
            } else {
                callback.notImplemented();
            }
        }
    }

    /** What Dart's invokeMethod does: the channel's handler answers through result. */
    public void callNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** What listening to a Dart EventChannel stream does. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, sink);
        }
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
