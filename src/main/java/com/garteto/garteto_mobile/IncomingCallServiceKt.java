/*
 * Gathers the intent action names and extra keys used by the incoming-call flow, along with a
 * helper that writes a call session into an intent. The actions cover starting a call, accepting,
 * declining, hanging up, resuming, and opening, refreshing or dismissing the call UI. The extras
 * carry the session's notification id, channel id, title, body and payload.
 */
package com.garteto.garteto_mobile;

import android.content.Intent;

public final class IncomingCallServiceKt {
    /**
     * Each action string is prefixed with the app's package name, which keeps it distinct from
     * other apps' actions.
     */
    static final String ACTION_ACCEPT = "com.garteto.garteto_mobile.action.ACCEPT_CALL";
    static final String ACTION_DECLINE = "com.garteto.garteto_mobile.action.DECLINE_CALL";
    static final String ACTION_DISMISS_FOREGROUND_UI = "com.garteto.garteto_mobile.action.DISMISS_FOREGROUND_CALL_UI";
    static final String ACTION_HANGUP = "com.garteto.garteto_mobile.action.HANGUP_CALL";
    static final String ACTION_OPEN_INCOMING_UI = "com.garteto.garteto_mobile.action.OPEN_INCOMING_CALL_UI";
    static final String ACTION_REFRESH_INCOMING_UI = "com.garteto.garteto_mobile.action.REFRESH_INCOMING_CALL_UI";
    static final String ACTION_RESUME = "com.garteto.garteto_mobile.action.RESUME_CALL";
    static final String ACTION_START_INCOMING = "com.garteto.garteto_mobile.action.START_INCOMING_CALL";
    static final String CALL_STACK_TAG = "garteto_call_stack";
    private static final String EXTRA_CALL_BODY = "incoming_call_body";
    private static final String EXTRA_CALL_CHANNEL_ID = "incoming_call_channel_id";
    /**
     * Unlike the other extra keys, the dismiss-reason key is package-visible and putCallExtras
     * never writes it, so other classes set and read it directly.
     */
    static final String EXTRA_CALL_DISMISS_REASON = "incoming_call_dismiss_reason";
    private static final String EXTRA_CALL_NOTIFICATION_ID = "incoming_call_notification_id";
    private static final String EXTRA_CALL_PAYLOAD = "incoming_call_payload";
    private static final String EXTRA_CALL_TITLE = "incoming_call_title";

    /**
     * Writes the five session fields under the private keys and returns the same intent for
     * chaining. The caller's intent is modified in place, and any existing values under these keys
     * are overwritten.
     */
    static final Intent putCallExtras(Intent intent, NativeIncomingCallSession session) {
        intent.putExtra(EXTRA_CALL_NOTIFICATION_ID, session.getNotificationId());
        intent.putExtra(EXTRA_CALL_CHANNEL_ID, session.getChannelId());
        intent.putExtra(EXTRA_CALL_TITLE, session.getTitle());
        intent.putExtra(EXTRA_CALL_BODY, session.getBody());
        intent.putExtra(EXTRA_CALL_PAYLOAD, session.getPayload());
        return intent;
    }
}
