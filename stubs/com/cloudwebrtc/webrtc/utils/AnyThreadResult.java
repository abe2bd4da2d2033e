package com.cloudwebrtc.webrtc.utils;

import io.flutter.plugin.common.MethodChannel;

/** Stand-in for flutter_webrtc's AnyThreadResult: a Flutter result wrapper; sendError is its error step, run on the main thread. */
public class AnyThreadResult {
    private final MethodChannel.Result result;

    public AnyThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    public static void sendError(AnyThreadResult wrapper, String code, String message, Object details) {
        wrapper.result.error(code, message, details);
    }
}
