/*
 * Forwards MiPush SDK callbacks to the shared XiaomiPushBridge instance and drops any callback
 * whose context or message is null, so the bridge only receives non-null arguments. Pass-through
 * messages and arrived notifications go to the same message-received handler. Clicked
 * notifications go to the opened handler. Registration results and general command results both go
 * to the register-command handler.
 */
package com.garteto.garteto_mobile;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Receives MiPush SDK callbacks and forwards them to
 * [XiaomiPushBridge].
 */
public final class XiaomiPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        if (context == null || message == null) {
            return;
        }
        XiaomiPushBridge.INSTANCE.handleMessageReceived(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage notification) {
        if (context == null || notification == null) {
            return;
        }
        XiaomiPushBridge.INSTANCE.handleMessageReceived(context, notification);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage notification) {
        if (context == null || notification == null) {
            return;
        }
        XiaomiPushBridge.INSTANCE.handleMessageOpened(context, notification);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (context == null || message == null) {
            return;
        }
        XiaomiPushBridge.INSTANCE.handleRegisterCommand(context, message);
    }

    /**
     * Command results share the registration handler, so that handler receives whatever command
     * results the SDK reports here, not only registration.
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        if (context == null || message == null) {
            return;
        }
        XiaomiPushBridge.INSTANCE.handleRegisterCommand(context, message);
    }
}
