/*
 * Forwards call floating state as maps to at most one attached callback, so attaching again
 * replaces the earlier one and events sent while none is attached are dropped.
 */
package com.garteto.garteto_mobile

object CallFloatingEventBridge {
    private var eventSink: ((Map<String, Any?>) -> Unit)? = null

    fun attach(sink: (Map<String, Any?>) -> Unit) {
        eventSink = sink
    }

    fun detach() {
        eventSink = null
    }

    fun emit(active: Boolean, action: String, restoreLocation: String? = null) {
        val payload = hashMapOf<String, Any?>(
            "active" to active,
            "action" to action,
        )
        // A null or whitespace-only location leaves the key out, so listeners see it only with a
        // trimmed, non-empty value.
        val restore = restoreLocation?.trim().orEmpty()
        if (restore.isNotEmpty()) {
            payload["restore_location"] = restore
        }
        eventSink?.invoke(payload)
    }
}
