/*
 * Turns an incoming-call intent or JSON push payload into an immutable session record and packages
 * it for the Android Telecom framework. fromIntent reads the notification extras and hands them to
 * fromPayload. fromPayload normalises the route, mode, title, body and numeric ids, and returns
 * null for a blank or unparseable payload or an unrecognised route. stableKey is derived from the
 * strongest available id and is what matches compares first. toTelecomExtras then builds a tel:
 * handle from a compact token and copies the payload and display text into a Bundle.
 */
package com.garteto.garteto_mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import org.json.JSONObject
import java.util.Locale
import logging.CallLogger

data class NativeIncomingCallSession(
    val notificationId: Int,
    val channelId: String,
    val payload: String,
    val route: String,
    val mode: String,
    val title: String,
    val body: String,
    val callerName: String?,
    val sessionId: Int,
    val callId: Int,
    val deliveryId: Int,
    val stableKey: String,
) {
    /**
     * Uses the caller name when it has non-blank text; otherwise it falls back to title, which
     * fromPayload always fills.
     */
    val callerDisplayName: String
        get() = callerName?.takeIf { it.isNotBlank() } ?: title

    /**
     * A callId or sessionId of 0 means absent, so two sessions with no ids can only match through
     * stableKey. For example, callId 0 on both sides does not count as a match.
     */
    fun matches(other: NativeIncomingCallSession): Boolean {
        return stableKey == other.stableKey
            || (callId > 0 && callId == other.callId)
            || (sessionId > 0 && sessionId == other.sessionId)
    }

    /**
     * The custom keys carry the raw payload and display text alongside the Telecom address, so the
     * receiving side can rebuild the call without re-parsing notification extras.
     */
    fun toTelecomExtras(): Bundle {
        return Bundle().apply {
            // Telecom expects a phone-number-like handle here, so a compact token is used.
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(PhoneAccount.SCHEME_TEL, telecomAddressToken(), null),
            )
            putString("com.garteto.garteto_mobile.call_payload", payload)
            putString("com.garteto.garteto_mobile.call_key", stableKey)
            putString("com.garteto.garteto_mobile.call_title", title)
            putString("com.garteto.garteto_mobile.call_body", body)
        }
    }

    /**
     * Picks the first usable value in this order: callId, sessionId, callerName, stableKey. For
     * example, callId 0 and sessionId 17 give "17", and the handle becomes tel:17.
     */
    private fun telecomAddressToken(): String {
        return when {
            callId > 0 -> callId.toString()
            sessionId > 0 -> sessionId.toString()
            !callerName.isNullOrBlank() -> callerName
            else -> stableKey
        }
    }

    companion object {
        /**
         * A missing notification id becomes 0, and a missing channel or payload becomes empty
         * text; an empty payload then makes fromPayload return null.
         */
        fun fromIntent(intent: Intent?): NativeIncomingCallSession? {
            if (intent == null) {
                return null
            }
            val notificationId = intent.getIntExtra("incoming_call_notification_id", 0)
            val channelId = intent.getStringExtra("incoming_call_channel_id")?.trim().orEmpty()
            val payload = intent.getStringExtra("incoming_call_payload")?.trim().orEmpty()
            return fromPayload(
                notificationId = notificationId,
                channelId = channelId,
                payload = payload,
                titleHint = intent.getStringExtra("incoming_call_title"),
                bodyHint = intent.getStringExtra("incoming_call_body"),
            )
        }

        /**
         * Non-blank hints from the caller override the payload's own title and body text.
         */
        fun fromPayload(
            notificationId: Int,
            channelId: String,
            payload: String,
            titleHint: String?,
            bodyHint: String?,
        ): NativeIncomingCallSession? {
            val normalizedPayload = payload.trim()
            if (normalizedPayload.isEmpty()) {
                return null
            }
            return try {
                val data = JSONObject(normalizedPayload)
                // An explicit route field is consulted before any event field, and "call_route" is
                // read before "route".
                val route = normalizeRoute(
                    data.stringField("call_route") ?: data.stringField("route"),
                    data.stringField("call_event")
                        ?: data.stringField("event_type")
                        ?: data.stringField("type"),
                )
                // A payload whose route and event both map to nothing is dropped instead of
                // becoming a session.
                if (route.isEmpty()) {
                    return null
                }
                // The mode may end up empty; modeLabel turns that into an empty label.
                val mode = (data.stringField("call_mode") ?: data.stringField("mode"))
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                    .orEmpty()
                val caller = data.stringField("caller_name") ?: data.stringField("author_name")
                // The fallback order is: non-blank hint, route_title, title, caller name, then
                // fixed text chosen by whether the route is incoming.
                val title = titleHint?.trim()?.takeIf { it.isNotEmpty() }
                    ?: data.stringField("route_title")
                    ?: data.stringField("title")
                    ?: caller
                    ?: if (route == "incoming") "来电" else "通话"
                // For incoming calls the default body is prefixed with the mode label. "voice" and
                // "audio" share one label, and an unknown mode adds no prefix.
                val body = bodyHint?.trim()?.takeIf { it.isNotEmpty() }
                    ?: data.stringField("body")
                    ?: when (route) {
                        "incoming" -> "${modeLabel(mode)}来电"
                        "live" -> "通话进行中"
                        else -> "通话已结束"
                    }
                // Missing or non-numeric ids become 0, which the rest of the class treats as
                // absent.
                val deliveryId = data.intField("delivery_id") ?: 0
                val sessionId = data.intField("session_id") ?: 0
                val callId = data.intField("call_id") ?: 0
                // With call_id 42 the key is "call:42", even if session_id is also set. Without
                // any positive id, the key hashes the trimmed payload text, so identical text
                // always gives the same key.
                val stableKey = when {
                    callId > 0 -> "call:$callId"
                    sessionId > 0 -> "session:$sessionId"
                    deliveryId > 0 -> "delivery:$deliveryId"
                    else -> "payload:${normalizedPayload.hashCode()}"
                }
                NativeIncomingCallSession(
                    notificationId = notificationId,
                    channelId = channelId,
                    payload = normalizedPayload,
                    route = route,
                    mode = mode,
                    title = title,
                    body = body,
                    callerName = caller,
                    sessionId = sessionId,
                    callId = callId,
                    deliveryId = deliveryId,
                    stableKey = stableKey,
                )
            } catch (error: Exception) {
                // Any exception here, such as malformed JSON, is logged and turned into a null
                // result.
                CallLogger.log("fromPayload parse failed: ", error.message, "garteto_call_stack")
                null
            }
        }

        /**
         * All three route lists are tried before the event is consulted. The event lists also
         * accept "accepted" and "connected" for live, and "rejected" and "missed" for result. For
         * example, route "foo" with event "missed" gives "result".
         */
        private fun normalizeRoute(route: String?, event: String?): String {
            val normalizedRoute = route?.trim()?.lowercase(Locale.ROOT).orEmpty()
            val normalizedEvent = event?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return when {
                normalizedRoute in listOf("incoming", "invite") -> "incoming"
                normalizedRoute in listOf("live", "ongoing", "active") -> "live"
                normalizedRoute in listOf("result", "ended", "end", "cancel", "canceled", "cancelled") -> "result"
                normalizedEvent in listOf("incoming", "invite") -> "incoming"
                normalizedEvent in listOf("live", "ongoing", "active", "accepted", "connected") -> "live"
                normalizedEvent in listOf(
                    "result",
                    "ended",
                    "end",
                    "cancel",
                    "canceled",
                    "cancelled",
                    "rejected",
                    "missed",
                ) -> "result"
                else -> ""
            }
        }

        /**
         * Any unrecognised mode, including an empty one, gives an empty label.
         */
        private fun modeLabel(mode: String): String {
            return when (mode) {
                "video" -> "视频"
                "audio", "voice" -> "语音"
                else -> ""
            }
        }

        /**
         * A missing key, a JSON null and a blank value all become null, so `?:` chains fall
         * through to the next key.
         */
        private fun JSONObject.stringField(key: String): String? {
            return if (isNull(key)) null else optString(key, "").trim().ifEmpty { null }
        }

        /**
         * Numbers are truncated by toInt, so 3.9 becomes 3. Strings are trimmed and parsed, so "
         * 12" gives 12 and "abc" gives null. A JSON null or any other type also gives null.
         */
        private fun JSONObject.intField(key: String): Int? {
            if (!has(key)) {
                return null
            }
            return when (val raw = opt(key)) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull()
                else -> null
            }
        }
    }
}
