package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Aliyun push server, in process: it sends messages and notifications to this
 * device's app as the broadcasts its MessageReceiver declares in the manifest, and vendor-channel
 * notifications that open the popup activity the sender names. Each send answers the message id.
 */
public final class PushServer {
    static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    static final String ACTION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    static final String ACTION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";
    static final String CHANNEL_ID = "aliyun_push";
    public static final int OPEN_APP = 1;
    public static final int OPEN_ACTIVITY = 2;
    public static final int OPEN_URL = 3;
    public static final int NO_ACTION = 4;

    private static volatile String appKey;

    private PushServer() {
    }

    /** Called by the device's CloudPushService when it registers. */
    public static void register(String registeringAppKey) {
        appKey = registeringAppKey;
    }

    /** A data message: reaches MessageReceiver.onMessage. */
    public static String sendMessage(Context context, String title, String content) {
        String messageId = newMessageId();
        context.sendBroadcast(new Intent(ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra("messageId", messageId)
                .putExtra("title", title)
                .putExtra("content", content)
                .putExtra("appId", appKey)
                .putExtra("traceInfo", messageId + "@" + System.currentTimeMillis()));
        return messageId;
    }

    /**
     * A notification: the receiver shows it unless showNotificationNow says no, or the sender asks
     * for in-app delivery only.
     */
    public static String sendNotification(Context context, String title, String summary,
            Map<String, String> extras, int openType, String openActivity, String openUrl, boolean inApp) {
        String messageId = newMessageId();
        context.sendBroadcast(new Intent(ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra("messageId", messageId)
                .putExtra("title", title)
                .putExtra("summary", summary)
                .putExtra("extraMap", new JSONObject(extras).toString())
                .putExtra("openType", openType)
                .putExtra("openActivity", openActivity)
                .putExtra("openUrl", openUrl)
                .putExtra("inApp", inApp));
        return messageId;
    }

    /**
     * A notification sent through a vendor channel: the vendor's system shows it, and a tap opens
     * the popup activity with the push in its intent.
     */
    public static String sendVendorNotification(Context context, String popupActivity, String title,
            String summary, Map<String, String> extras) {
        String messageId = newMessageId();
        Intent open = new Intent()
                .setClassName(context, popupActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", title)
                .putExtra("summary", summary)
                .putExtra("extraMap", new JSONObject(extras).toString());
        int id = messageId.hashCode();
        Notification notification = new Notification.Builder(context, channel(context))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        context.getSystemService(NotificationManager.class).notify(id, notification);
        return messageId;
    }

    static String channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        return CHANNEL_ID;
    }

    static Map<String, String> parseExtras(String json) throws JSONException {
        Map<String, String> extras = new LinkedHashMap<>();
        if (json != null) {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, object.getString(key));
            }
        }
        return extras;
    }

    private static String newMessageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
