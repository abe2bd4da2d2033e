/*
 * Turns a broadcast from a call notification action into a queued JSON record. It normalizes the
 * action to trimmed lowercase and clears the call alert state for the given notification id. It
 * then appends {action, payload} to the action_payloads queue in NotifyPayloadStore, where it can
 * be picked up later.
 */
package com.garteto.garteto_mobile;

import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallActionReceiver extends BroadcastReceiver {
    public static final String EXTRA_ACTION_KEY = "call_action_key";
    public static final String EXTRA_PAYLOAD = "call_action_payload";
    public static final String EXTRA_NOTIFICATION_ID = "call_notification_id";
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        String rawAction = intent.getStringExtra(EXTRA_ACTION_KEY);
        String action = StringsKt.trim(rawAction == null ? "" : rawAction).toString().toLowerCase(Locale.ROOT);
        String rawPayload = intent.getStringExtra(EXTRA_PAYLOAD);
        String payload = StringsKt.trim(rawPayload != null ? rawPayload : "").toString();
        // A missing notification id reads as 0 and is still passed on.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        // Broadcasts without an action or a payload return here, before any alert state is
        // cleared.
        if (action.isEmpty()) {
            return;
        }
        if (payload.isEmpty()) {
            return;
        }
        // The reason string records which action cleared the alert. For example, an ACCEPT action
        // becomes "broadcast_action:accept".
        NotifyDismissReceiverKt.clearCallAlertState(context, "broadcast_action:".concat(action), notificationId);
        String encoded;
        try {
            encoded = new JSONObject()
                    .put("action", action)
                    .put("payload", payload)
                    .toString();
        } catch (JSONException e) {
            // Both keys are literals, so put has no null name to reject. The checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        Log.i("garteto_push", "CallActionReceiver queue action=" + action + " notificationId=" + notificationId);
        NotifyPayloadStore.INSTANCE.append(context, "action_payloads", encoded);
    }

    public static final class Companion {
        private Companion() {}
    }
}
