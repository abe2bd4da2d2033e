/*
 * Holds a Flutter MethodChannel in a static field once attach() is called, and hands trimmed
 * envelopes to it. The dispatch method returns whether a post was queued; the channel call itself
 * runs later on the main looper.
 */
package com.garteto.garteto_mobile;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import kotlin.text.StringsKt;

import logging.CallLogger;

/**
 * 在主线程通过 MethodChannel 的 onNativeActionPayload 把原生动作 payload 转发给 Dart 端。
 */
public final class NotifyMethodBridge {
    public static final NotifyMethodBridge INSTANCE = new NotifyMethodBridge();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until attach() is called; while it is null, every dispatch returns false.
     */
    private static MethodChannel notifyMethodChannel;

    private NotifyMethodBridge() {
    }

    public final void attach(MethodChannel channel) {
        notifyMethodChannel = channel;
    }

    public final boolean dispatchNativeActionEnvelope(String envelope) {
        MethodChannel channel;
        String trimmed = StringsKt.trim(envelope).toString();
        // Empty and whitespace-only envelopes are rejected. The channel is captured here, so a
        // later attach() does not change where this post is delivered.
        if (trimmed.length() != 0 && (channel = notifyMethodChannel) != null) {
            // Flutter channel calls must run on the platform main thread, hence the post.
            mainHandler.post(() -> invokeChannelMethod(channel, trimmed));
            return true;
        }
        return false;
    }

    private static final void invokeChannelMethod(MethodChannel channel, String payload) {
        try {
            // With a null result callback, Dart's reply or error is dropped; only exceptions
            // thrown synchronously here are logged.
            channel.invokeMethod("onNativeActionPayload", payload, null);
        } catch (Exception e) {
            CallLogger.log("dispatchNativeActionEnvelope failed: ", e.getMessage(), "garteto_push");
        }
    }
}
