/*
 * Streams call state events to Flutter over an event channel, keeping the sink from onListen until
 * onCancel. Each emit builds the same map shape as the floating bridge and posts its delivery to
 * the main looper.
 */
package com.garteto.garteto_mobile

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel

object CallPipEventBridge : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun emit(active: Boolean, action: String, restoreLocation: String? = null) {
        val payload = hashMapOf<String, Any>(
            "active" to active,
            "action" to action,
        )
        val restore = restoreLocation?.trim().orEmpty()
        if (restore.isNotEmpty()) {
            payload["restore_location"] = restore
        }
        // Event sinks must be called on the main thread.
        mainHandler.post {
            // The sink is read only when the posted block runs, so an event emitted just before
            // cancel is dropped, and send errors are logged rather than thrown.
            try {
                eventSink?.success(payload)
            } catch (error: Exception) {
                Log.w("garteto_call_pip", "emit failed: ${error.message}")
            }
        }
    }
}
