package io.flutter.plugin.common;

/** Stand-in for Flutter's MethodChannel: a named channel on the host's in-process messenger. */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Passes arguments uncoded, unlike Flutter, whose codec encodes them and rejects unsupported
     * types.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.invokeOnDart(name, method, arguments, callback);
    }
}
