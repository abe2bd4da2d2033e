package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the MiPush SDK's PushMessageReceiver: parses what the stand-in MiPushServer sends
 * into the five callbacks a subclass overrides.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable command = intent.getSerializableExtra(MiPushServer.KEY_COMMAND);
        Serializable message = intent.getSerializableExtra(MiPushServer.KEY_MESSAGE);
        if (command instanceof MiPushCommandMessage) {
            MiPushCommandMessage result = (MiPushCommandMessage) command;
            if ("register".equals(result.getCommand())) {
                onReceiveRegisterResult(context, result);
            } else {
                onCommandResult(context, result);
            }
        } else if (message instanceof MiPushMessage) {
            MiPushMessage pushMessage = (MiPushMessage) message;
            if (MiPushServer.ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
                onNotificationMessageArrived(context, pushMessage);
            } else if (pushMessage.passThrough) {
                onReceivePassThroughMessage(context, pushMessage);
            } else {
                onNotificationMessageClicked(context, pushMessage);
            }
        }
    }

    /**
     * All five callbacks are abstract here, so a subclass must override every one; in the MiPush
     * SDK they have empty default bodies.
     */
    public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);

    public abstract void onNotificationMessageArrived(Context context, MiPushMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
