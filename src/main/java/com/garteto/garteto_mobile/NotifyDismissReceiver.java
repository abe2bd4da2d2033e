/*
 * Handles a dismissal broadcast by reading its payload string extra. The ringtone is stopped
 * before the empty check, so a dismissal that carries no payload still ends the ringing.
 */
package com.garteto.garteto_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.text.StringsKt;

/**
 * 通知被解除时由广播触发：停止来电铃声，并把非空 payload 追加到 dismissed_payloads。
 */
public final class NotifyDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String extra = intent.getStringExtra("payload");
        // A missing extra counts as empty and whitespace is trimmed, so a blank payload is skipped
        // instead of being stored.
        String payload = StringsKt.trim(extra == null ? "" : extra).toString();
        IncomingCallRingtonePlayer.INSTANCE.stop();
        if (payload.length() == 0) {
            return;
        }
        NotifyPayloadStore.INSTANCE.append(context, "dismissed_payloads", payload);
    }
}
