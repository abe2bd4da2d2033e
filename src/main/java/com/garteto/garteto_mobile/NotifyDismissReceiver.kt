/*
 * Helpers for call-related notifications, plus two intent extra key names. clearCallAlertState
 * stops the ringtone and cancels the requested notification id together with every active
 * notification on the two call channels. parseAndroidCallNotificationPayload turns a push JSON
 * string into presentation data, but only for incoming or live calls.
 */
package com.garteto.garteto_mobile

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

const val EXTRA_NOTIFY_ACTION_ENVELOPE = "notify_action_envelope"

const val EXTRA_NOTIFY_PAYLOAD = "notify_payload"

/**
 * The ringtone is stopped first and unconditionally. The set deduplicates a requested id that is
 * also active, and a requestedId of 0 or below is ignored.
 */
fun clearCallAlertState(
    context: Context,
    reason: String,
    requestedId: Int = 0,
) {
    IncomingCallRingtonePlayer.INSTANCE.stop()
    val clearedIds = mutableSetOf<Int>()
    if (requestedId > 0) {
        clearedIds += requestedId
    }
    try {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // A missing NotificationManager yields an empty list, so only the requested id gets
        // cancelled.
        val activeCallAlerts = manager?.activeNotifications.orEmpty().filter { sbn ->
            val channelId = sbn.notification.channelId.orEmpty()
            channelId == "garteto_call_incoming_v2" ||
                channelId == "garteto_call_ongoing_v2"
        }
        activeCallAlerts.forEach { clearedIds += it.id }
    } catch (error: Exception) {
        // A scan failure is only logged; the requested id is still cancelled below.
        Log.w("garteto_push", "clearCallAlertState scan failed reason=$reason err=${error.message}")
    }
    val notifier = NotificationManagerCompat.from(context)
    for (id in clearedIds) {
        notifier.cancel(id)
    }
    Log.i(
        "garteto_push",
        "clearCallAlertState reason=$reason requestedId=$requestedId clearedIds=${clearedIds.joinToString(",")}",
    )
}

/**
 * Parses a call push payload into notification presentation data; returns null
 * unless the call is incoming or live.
 */
internal fun parseAndroidCallNotificationPayload(payload: String): AndroidCallNotificationPayload? {
    val raw = payload.trim()
    if (raw.isEmpty()) return null
    return try {
        val root = JSONObject(raw)
        // The keys are tried as call_event, then event_type, then type. A key that is present but
        // holds an empty string stops the chain, because optString returns the fallback only for a
        // missing key.
        val rawEvent = root.optString("call_event", root.optString("event_type", root.optString("type", "")))
            .trim()
            .lowercase()
        val rawRoute = root.optString("call_route", root.optString("route", root.optString("target_route", "")))
            .trim()
            .lowercase()
        // The route field wins over the event field. These event names differ from the session
        // parser's lists: for example "incoming_call" is recognised here, while route "active" is
        // not.
        val route = when {
            rawRoute == "incoming" || rawRoute == "invite" -> "incoming"
            rawRoute == "live" || rawRoute == "ongoing" -> "live"
            rawRoute == "result" || rawRoute == "ended" -> "result"
            rawEvent == "incoming_call" || rawEvent == "call_invite" || rawEvent == "voip" -> "incoming"
            rawEvent == "call_live" || rawEvent == "call_joined" || rawEvent == "live" -> "live"
            rawEvent == "cancel_call" || rawEvent == "call_cancel" || rawEvent == "cancel" ||
                rawEvent == "call_missed" || rawEvent == "missed_call" || rawEvent == "miss_call" -> "result"
            else -> ""
        }
        // Result routes and unrecognised routes yield null, so no call notification is built for
        // them.
        if (route != "incoming" && route != "live") return null
        val callMode = root.optString("call_mode", root.optString("mode", ""))
            .trim()
            .lowercase()
        // Any mode other than "video", including an empty one, is treated as audio.
        val mode = if (callMode == "video") "video" else "audio"
        val callerName = root.optText("caller_name", "").trim().ifEmpty { null }
        // The fallback order is: route_title, title, caller name, then fixed text chosen by the
        // route.
        val title = root.optText("route_title", root.optText("title", ""))
            .trim()
            .ifEmpty {
                callerName ?: if (route == "live") "通话进行中" else "来电邀请"
            }
        val body = root.optText("body", "").trim()
            .ifEmpty {
                // Incoming calls get invitation text that names the caller, or a generic member
                // word when there is none, with separate wording for video and audio.
                if (route == "live") {
                    "通话进行中"
                } else {
                    val who = callerName ?: "成员"
                    if (mode == "video") "$who 邀请你加入视频会议" else "$who 发起了语音通话"
                }
            }
        AndroidCallNotificationPayload(
            route = route,
            mode = mode,
            title = title,
            body = body,
            callerName = callerName,
        )
    } catch (_: Exception) {
        // Parse errors are swallowed without logging, unlike the session parser.
        null
    }
}

/** optString, except that a JSON null also gives the fallback, not the text "null". */
private fun JSONObject.optText(key: String, fallback: String): String =
    if (isNull(key)) fallback else optString(key, fallback)
