/*
 * Runs a foreground service of media-projection type while the screen is shared, which Android
 * requires for projection from Q onward. Companion.start makes sure the notification channels
 * exist and starts the service, as a foreground service on O and later. onCreate and every
 * non-stop onStartCommand call startForegroundNow, which posts an ongoing low-priority
 * notification that opens the app's launch activity. Companion.stop sends the STOP action, which
 * removes the notification and stops the service. If startForeground is refused with a
 * SecurityException, the service stops itself.
 */
package com.garteto.garteto_mobile;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

public final class ScreenShareProjectionService extends Service {
    public static final Companion Companion = new Companion();
    private static final String ACTION_STOP = "STOP";
    /**
     * Every startForegroundNow call reuses this ID, so repeated starts replace one notification
     * instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 9004;

    public static final class Companion {

        private Companion() {
        }

        public final void start(Context context) {
            // The notification posted in onCreate uses the "garteto_screen_share_v1" channel, so
            // channels are created before the service starts.
            MainActivityKt.ensureGarteToNotificationChannels(context);
            Intent intent = new Intent(context, ScreenShareProjectionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        public final void stop(Context context) {
            Intent intent = new Intent(context, ScreenShareProjectionService.class);
            intent.setAction(ACTION_STOP);
            // The stop is sent as an action through startService, not through stopService, so
            // onStartCommand can remove the foreground notification before stopping.
            context.startService(intent);
        }
    }

    private final boolean startForegroundNow() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes the same PendingIntent on
        // each call. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "garteto_screen_share_v1");
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("正在共享屏幕");
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength("屏幕内容正在用于当前会议");
        builder.mNotification.icon = android.R.drawable.ic_menu_upload;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.mContentIntent = pendingIntent;
        builder.mPriority = NotificationCompat.PRIORITY_LOW;
        // Shows the notification at once instead of using the deferral that newer Android versions
        // may apply to foreground-service notifications.
        builder.mFgsDeferBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE;
        Notification notification = builder.build();
        try {
            // From Q the service type must be passed and must match a type declared for the
            // service. A mismatch or a missing permission throws the SecurityException caught
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (SecurityException e) {
            Log.e("garteto_screen_share", "mediaProjection foreground service rejected: " + e.getMessage());
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainActivityKt.ensureGarteToNotificationChannels(this);
        // onCreate runs before the first onStartCommand, so the first start calls startForeground
        // twice; the second call only updates the same notification.
        if (!startForegroundNow()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when a sticky service is recreated, is treated as a start,
        // not a stop.
        if (Objects.equals(intent != null ? intent.getAction() : null, ACTION_STOP)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!startForegroundNow()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY asks the system to recreate the service with a null intent if its process
        // is killed.
        return START_STICKY;
    }
}
