package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MiPush server and the system push service that delivers for it, in process:
 * it sends this device's app the broadcasts its PushMessageReceiver declares in the manifest
 * (the message, or command result, under "key_message" / "key_command"). A notification is also
 * shown; a tap on it reaches the receiver as a click, or, when the sender asks to open the app,
 * starts the app's launch activity with the message under "key_message". Each send answers the
 * message id.
 */
public final class MiPushServer {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String KEY_MESSAGE = "key_message";
    static final String KEY_COMMAND = "key_command";
    private static final String CHANNEL_ID = "mipush";

    private MiPushServer() {
    }

    public static String sendPassThrough(Context context, String content, Map<String, String> extra) {
        MiPushMessage message = new MiPushMessage(newMessageId(), 0, null, null, content, new HashMap<>(extra), true);
        context.sendBroadcast(broadcast(context, ACTION_RECEIVE_MESSAGE).putExtra(KEY_MESSAGE, message));
        return message.getMessageId();
    }

    public static String sendNotification(Context context, String title, String description, String content,
            Map<String, String> extra, boolean openApp) {
        String messageId = newMessageId();
        int notifyId = messageId.hashCode() & 0x7FFFFFFF;
        MiPushMessage message = new MiPushMessage(messageId, notifyId, title, description, content, new HashMap<>(extra), false);
        PendingIntent tap;
        if (openApp) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .putExtra(KEY_MESSAGE, message);
            tap = PendingIntent.getActivity(context, notifyId, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            tap = PendingIntent.getBroadcast(context, notifyId,
                    broadcast(context, ACTION_RECEIVE_MESSAGE).putExtra(KEY_MESSAGE, message),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(notifyId, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
        context.sendBroadcast(broadcast(context, ACTION_MESSAGE_ARRIVED).putExtra(KEY_MESSAGE, message));
        return messageId;
    }

    /** The answer to a command the app sent, such as "register" (result code 0 is success). */
    public static void sendCommandResult(Context context, String command, long resultCode, String reason,
            List<String> arguments) {
        MiPushCommandMessage message = new MiPushCommandMessage(command, resultCode, reason, new ArrayList<>(arguments));
        context.sendBroadcast(broadcast(context, ACTION_RECEIVE_MESSAGE).putExtra(KEY_COMMAND, message));
    }

    private static Intent broadcast(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName());
    }

    private static String newMessageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
