package com.cloudwebrtc.webrtc.utils;

import io.flutter.plugin.common.EventChannel;

/** Stand-in for flutter_webrtc's AnyThreadSink: an event sink wrapper; sendError is its error step, run on the main thread. */
public class AnyThreadSink {
    private final EventChannel.EventSink sink;

    public AnyThreadSink(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    public static void sendError(AnyThreadSink wrapper, String code, String message, Object details) {
        wrapper.sink.error(code, message, details);
    }
}
