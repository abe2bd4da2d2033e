package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger. Messages stay in this process as objects: channels register
 * their handlers here, and what native code invokes on Dart goes to the Dart side through it.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void invokeOnDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
