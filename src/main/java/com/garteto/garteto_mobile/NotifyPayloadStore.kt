/*
 * Keeps queues of notification payload strings in the private `garteto_notify_prefs` file, with
 * one JSON array per key. append adds an entry that holds the payload and the current time. drain
 * reads the whole array, filters it, and resets the key to an empty array. Stored entries may be
 * JSON objects or bare strings. Bare strings have no timestamp, so an age-limited drain drops
 * them.
 */
package com.garteto.garteto_mobile

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists notification intent payloads in the `garteto_notify_prefs` Shared Preferences file.
 */
object NotifyPayloadStore {
    const val PREFS = "garteto_notify_prefs"
    const val KEY_DISMISSED = "dismissed_payloads"
    const val KEY_TAPS = "tap_payloads"
    const val KEY_ACTIONS = "action_payloads"

    /** Maximum age for queued action payloads. */
    const val ACTION_MAX_AGE_MS = 180_000L

    private const val ENTRY_PAYLOAD = "payload"
    private const val ENTRY_STORED_AT_MS = "stored_at_ms"

    /**
     * Reads the array, adds a `{payload, stored_at_ms}` object and writes the array back. Stored
     * text that does not parse is replaced by a fresh array, which discards the old contents.
     */
    fun append(context: Context, key: String, payload: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(key, "[]") ?: "[]"
        val arr = try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
        arr.put(
            JSONObject()
                .put(ENTRY_PAYLOAD, payload)
                .put(ENTRY_STORED_AT_MS, System.currentTimeMillis())
        )
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a drain that follows sees the new entry.
        prefs.edit().putString(key, arr.toString()).apply()
    }

    /**
     * Removes all entries and returns payload strings. When [maxAgeMs] is set, entries older
     * than that, or without a stored timestamp, are dropped.
     */
    fun drain(
        context: Context,
        key: String,
        maxAgeMs: Long? = null
    ): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(key, "[]") ?: "[]"
        val arr = try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
        val now = System.currentTimeMillis()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val entry = arr.opt(i)
            val payload: String
            val storedAt: Long
            when (entry) {
                is JSONObject -> {
                    // A missing payload becomes an empty string, which is skipped below. A missing
                    // timestamp becomes 0.
                    payload = entry.optString(ENTRY_PAYLOAD, "").trim()
                    storedAt = entry.optLong(ENTRY_STORED_AT_MS, 0L)
                }
                is String -> {
                    payload = entry.trim()
                    storedAt = 0L
                }
                else -> {
                    payload = arr.optString(i, "").trim()
                    storedAt = 0L
                }
            }
            if (payload.isEmpty()) continue
            // The age check runs only for a positive maxAgeMs. With null or 0, every non-empty
            // payload is returned. With ACTION_MAX_AGE_MS (180000), an entry stored 200000 ms ago
            // is dropped and one stored 100000 ms ago is kept.
            if (maxAgeMs != null && maxAgeMs > 0L) {
                if (storedAt <= 0L) {
                    Log.i("garteto_push", "NotifyPayloadStore drop legacy entry key=$key payloadLen=${payload.length}")
                    continue
                }
                val ageMs = now - storedAt
                if (ageMs > maxAgeMs) {
                    Log.i("garteto_push", "NotifyPayloadStore drop stale entry key=$key ageMs=$ageMs payloadLen=${payload.length}")
                    continue
                }
            }
            out.add(payload)
        }
        // The key is cleared even when entries were dropped, so filtered-out entries are gone for
        // good.
        prefs.edit().putString(key, "[]").apply()
        return out
    }
}
