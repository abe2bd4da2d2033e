/*
 * Receives Aliyun push SDK callbacks and hands each one to AliyunPushBridge, so all handling lives
 * there. Data messages, displayed notifications and notifications that arrive in the foreground or
 * are withheld from display are forwarded, along with opens. The in-app and without-show callbacks
 * share one bridge handler, and clicks with or without an action share handleNotificationOpened.
 * Before the SDK draws a notification it calls showNotificationNow, which the bridge can veto.
 * hookNotificationBuild sets the app's small status-bar icon on builders from either notification
 * API.
 */
package com.garteto.garteto_mobile;

import android.app.Notification;
import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.notification.NotificationConfigure;
import com.alibaba.sdk.android.push.notification.PushData;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public final class AliyunPushReceiver extends MessageReceiver {
    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Unlike the notification callbacks, the data-message path passes the message id, app id
        // and trace info as separate arguments.
        AliyunPushBridge.INSTANCE.handleDataMessage(
                context,
                cPushMessage.getTitle(),
                cPushMessage.getContent(),
                cPushMessage.getMessageId(),
                cPushMessage.getAppId(),
                cPushMessage.getTraceInfo());
    }

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        AliyunPushBridge.INSTANCE.handleNotification(context, title, summary, extraMap);
    }

    @Override
    public void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        AliyunPushBridge.INSTANCE.handleNotificationReceivedInApp(
                context,
                title,
                summary,
                extraMap,
                openType,
                openActivity,
                openUrl);
    }

    @Override
    public void onNotificationReceivedWithoutShow(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        // Notifications the SDK received but did not display are handled the same way as ones
        // received while the app is in front.
        AliyunPushBridge.INSTANCE.handleNotificationReceivedInApp(
                context,
                title,
                summary,
                extraMap,
                openType,
                openActivity,
                openUrl);
    }

    @Override
    public void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        // A click with no configured action is routed like a normal open, and the extras arrive as
        // a single string rather than a map.
        AliyunPushBridge.INSTANCE.handleNotificationOpened(context, title, summary, extraMap);
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
    }

    @Override
    public boolean showNotificationNow(Context context, Map<String, String> extraMap) {
        // A false from the bridge suppresses the SDK's own notification. Otherwise the superclass
        // makes the decision.
        if (!AliyunPushBridge.INSTANCE.shouldShowSystemNotificationNow(context, extraMap)) {
            return false;
        }
        return super.showNotificationNow(context, extraMap);
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        AliyunPushBridge.INSTANCE.handleNotificationOpened(context, title, summary, extraMap);
    }

    @Override
    public NotificationConfigure hookNotificationBuild() {
        return new NotificationConfigure() {
            @Override
            public void configBuilder(Notification.Builder builder, PushData pushData) {
                // Both builder overloads set the same icon, so it applies whichever builder type
                // the SDK uses.
                builder.setSmallIcon(AppResources.drawable.ic_stat_garteto);
            }

            @Override
            public void configBuilder(NotificationCompat.Builder builder, PushData pushData) {
                builder.setSmallIcon(AppResources.drawable.ic_stat_garteto);
            }

            @Override
            public void configNotification(Notification notification, PushData pushData) {
            }
        };
    }
}
