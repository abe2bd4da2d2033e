/*
 * Routes each broadcast by its action. An opened action goes to onNotificationClickedWithNoAction
 * when openType is NO_ACTION, and otherwise to onNotificationOpened. A removed action goes to
 * onNotificationRemoved, and a broadcast that carries content goes to onMessage. Any other
 * broadcast has its extras parsed as a notification, which is then delivered in-app, shown and
 * reported, or passed on unshown. Any exception along the way, including one thrown by a subclass
 * callback, is only logged as a warning.
 */
package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.notification.NotificationConfigure;
import com.alibaba.sdk.android.push.notification.PushData;

import java.util.Map;

/**
 * Stand-in for the Aliyun push SDK's MessageReceiver: parses what the stand-in PushServer sends,
 * and the taps and dismissals of the notifications it shows, into the callbacks a subclass
 * overrides. A notification is shown (built through hookNotificationBuild) when
 * showNotificationNow allows it; otherwise it is handed over as received without show.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extra = intent.getStringExtra("extraMap");
        int openType = intent.getIntExtra("openType", PushServer.OPEN_APP);
        try {
            if (PushServer.ACTION_OPENED.equals(action)) {
                if (openType == PushServer.NO_ACTION) {
                    onNotificationClickedWithNoAction(context, title, summary, extra);
                } else {
                    onNotificationOpened(context, title, summary, extra);
                }
            } else if (PushServer.ACTION_REMOVED.equals(action)) {
                onNotificationRemoved(context, intent.getStringExtra("messageId"));
            } else if (intent.hasExtra("content")) {
                onMessage(context, new CPushMessage(intent.getStringExtra("messageId"), title,
                        intent.getStringExtra("content"), intent.getStringExtra("appId"),
                        intent.getStringExtra("traceInfo")));
            } else {
                Map<String, String> extraMap = PushServer.parseExtras(extra);
                String openActivity = intent.getStringExtra("openActivity");
                String openUrl = intent.getStringExtra("openUrl");
                if (intent.getBooleanExtra("inApp", false)) {
                    onNotificationReceivedInApp(context, title, summary, extraMap, openType, openActivity, openUrl);
                } else if (showNotificationNow(context, extraMap)) {
                    show(context, intent, title, summary);
                    onNotification(context, title, summary, extraMap);
                } else {
                    onNotificationReceivedWithoutShow(context, title, summary, extraMap, openType, openActivity, openUrl);
                }
            }
        } catch (Exception e) {
            Log.w("AliyunPush", "push handling failed: " + e.getMessage());
        }
    }

    private void show(Context context, Intent push, String title, String summary) {
        int id = push.getStringExtra("messageId").hashCode();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PushServer.channel(context))
                .setContentTitle(title)
                .setContentText(summary)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(event(context, push, PushServer.ACTION_OPENED, id));
        builder.mNotification.deleteIntent = event(context, push, PushServer.ACTION_REMOVED, id);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        PushData pushData = new PushData();
        NotificationConfigure configure = hookNotificationBuild();
        if (configure != null) {
            configure.configBuilder(builder, pushData);
        }
        Notification notification = builder.build();
        if (configure != null) {
            configure.configNotification(notification, pushData);
        }
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }

    private static PendingIntent event(Context context, Intent push, String action, int id) {
        Intent event = new Intent(push).setAction(action);
        return PendingIntent.getBroadcast(context, id, event,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public abstract void onMessage(Context context, CPushMessage message) throws Exception;

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    public abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    public abstract void onNotificationReceivedWithoutShow(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    public abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    public abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    public abstract void onNotificationRemoved(Context context, String messageId);

    public boolean showNotificationNow(Context context, Map<String, String> extraMap) {
        return true;
    }

    public NotificationConfigure hookNotificationBuild() {
        return null;
    }
}
