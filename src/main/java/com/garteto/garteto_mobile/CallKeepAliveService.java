/*
 * A foreground service that keeps the process alive during a call. It shows an ongoing,
 * low-priority call notification and holds a partial wake lock until it is destroyed.
 * Companion.sync starts or updates it with a title, status, mode label and which of microphone,
 * camera and screen capture are active; Companion.stop sends a STOP action. On Android 10 and
 * later it first enters the foreground as a phone-call service, then re-enters with the capture
 * types added. The static isRunning flag tells startForegroundNotification whether that first step
 * has already succeeded.
 */
package com.garteto.garteto_mobile;

import androidx.core.app.NotificationCompat;

import logging.CallLogger;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import kotlin.text.StringsKt;

public final class CallKeepAliveService extends Service {
    private static final String TAG = "garteto_call_keepalive";
    private static final String CHANNEL_ID = "garteto_call_ongoing_v2";
    private static final int NOTIFICATION_ID = 9002;
    private static final String ACTION_STOP = "STOP";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_STATUS_TEXT = "status_text";
    private static final String EXTRA_MODE_LABEL = "mode_label";
    private static final String EXTRA_CAPTURE_AUDIO = "capture_audio";
    private static final String EXTRA_CAPTURE_VIDEO = "capture_video";
    private static final String EXTRA_CAPTURE_SCREEN = "capture_screen";

    /**
     * Static and volatile so the value is seen across instances and threads. It is set after the
     * first successful startForeground and cleared in onDestroy.
     */
    private static volatile boolean isRunning;

    public static final Companion Companion = new Companion();

    private PowerManager.WakeLock wakeLock;
    private String currentTitle = "";
    private String currentStatusText = "";
    private String currentModeLabel = "";
    private boolean currentCaptureAudio;
    private boolean currentCaptureVideo;
    private boolean currentCaptureScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        // The call channel must exist before a notification is posted on it.
        MainActivityKt.ensureGarteToNotificationChannels(this);
        // Going foreground here, before any extras are read, posts the default title and text with
        // every capture flag off. onStartCommand then updates the notification.
        startForegroundNotification();
        acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes the next instance bootstrap as PHONE_CALL again.
        isRunning = false;
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a restarted sticky service with a null intent. Without call
        // details the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = intent.getStringExtra(EXTRA_TITLE);
        currentTitle = title == null ? "" : title;
        String statusText = intent.getStringExtra(EXTRA_STATUS_TEXT);
        currentStatusText = statusText == null ? "" : statusText;
        String modeLabel = intent.getStringExtra(EXTRA_MODE_LABEL);
        currentModeLabel = modeLabel == null ? "" : modeLabel;
        // When the extras are absent, audio capture defaults to on and video and screen capture
        // default to off.
        currentCaptureAudio = intent.getBooleanExtra(EXTRA_CAPTURE_AUDIO, true);
        currentCaptureVideo = intent.getBooleanExtra(EXTRA_CAPTURE_VIDEO, false);
        currentCaptureScreen = intent.getBooleanExtra(EXTRA_CAPTURE_SCREEN, false);
        startForegroundNotification();
        // START_STICKY asks the system to recreate the service if it is killed. That restart
        // arrives with a null intent and stops the service above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Always includes PHONE_CALL and adds one type for each active capture. For example, audio
     * plus screen gives PHONE_CALL|MICROPHONE|MEDIA_PROJECTION.
     */
    private int foregroundServiceTypeMask() {
        int foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
        if (currentCaptureAudio) {
            foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (currentCaptureVideo) {
            foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        if (currentCaptureScreen) {
            foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        }
        return foregroundType;
    }

    private void startForegroundNotification() {
        // Tapping the notification opens the app's launcher activity. Recent Android versions
        // require an explicit mutability flag, hence FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // A blank title falls back to a fixed default title.
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(
                StringsKt.isBlank(currentTitle) ? "QP-One" : currentTitle);
        // The fixed base text is joined to the mode label and status with " · ", skipping blank
        // parts. For example, mode "Video" with a blank status gives the base text plus " ·
        // Video".
        StringBuilder text = new StringBuilder("通话进行中");
        if (!StringsKt.isBlank(currentModeLabel)) {
            text.append(" · ");
            text.append(currentModeLabel);
        }
        if (!StringsKt.isBlank(currentStatusText)) {
            text.append(" · ");
            text.append(currentStatusText);
        }
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text.toString());
        // The small icon is set directly on the underlying notification, using a platform call
        // icon.
        builder.mNotification.icon = android.R.drawable.ic_menu_call;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.mContentIntent = pendingIntent;
        builder.mPriority = Notification.PRIORITY_LOW;
        builder.mCategory = Notification.CATEGORY_CALL;
        Notification notification = builder.build();
        // Before Android 10, startForeground takes no type, so a single call is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification);
            isRunning = true;
            return;
        }
        int foregroundType = foregroundServiceTypeMask();
        boolean wasRunning = isRunning;
        if (!isRunning) {
            // 先以 PHONE_CALL 类型启动前台服务，再追加采集类型
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                isRunning = true;
            } catch (Exception e) {
                Log.e(TAG, "startForeground PHONE_CALL bootstrap failed: " + e.getMessage());
                stopSelf();
                return;
            }
        }
        // A running service always takes the new notification and types; a fresh one upgrades only
        // when capture types were requested. If it fails, the service keeps its earlier type.
        if (wasRunning || foregroundType != ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL) {
            try {
                startForeground(NOTIFICATION_ID, notification, foregroundType);
            } catch (Exception e) {
                CallLogger.log("startForeground upgrade to capture types failed: ", e.getMessage(), TAG);
            }
        }
    }

    private void acquireWakeLock() {
        // A lock that is already held is kept, so repeated calls never take a second one.
        PowerManager.WakeLock current = this.wakeLock;
        if (current != null && current.isHeld()) {
            return;
        }
        Object service = getSystemService(Context.POWER_SERVICE);
        PowerManager powerManager = service instanceof PowerManager ? (PowerManager) service : null;
        if (powerManager == null) {
            return;
        }
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garteto:call_keepalive");
        // Turning off reference counting means the single release() in releaseWakeLock frees the
        // lock.
        lock.setReferenceCounted(false);
        // Acquired with no timeout, so it stays held until onDestroy releases it.
        lock.acquire();
        this.wakeLock = lock;
    }

    private void releaseWakeLock() {
        PowerManager.WakeLock current = this.wakeLock;
        if (current != null && current.isHeld()) {
            current.release();
        }
        this.wakeLock = null;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Every call is delivered to onStartCommand, which replaces all six fields, so callers
         * pass the full current state each time.
         */
        public final void sync(
                Context context,
                String title,
                String statusText,
                String modeLabel,
                boolean captureAudio,
                boolean captureVideo,
                boolean captureScreen) {
            Intent intent = new Intent(context, CallKeepAliveService.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_STATUS_TEXT, statusText);
            intent.putExtra(EXTRA_MODE_LABEL, modeLabel);
            intent.putExtra(EXTRA_CAPTURE_AUDIO, captureAudio);
            intent.putExtra(EXTRA_CAPTURE_VIDEO, captureVideo);
            intent.putExtra(EXTRA_CAPTURE_SCREEN, captureScreen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8, startForegroundService obliges the service to call
                // startForeground promptly, which onCreate does.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        public final void stop(Context context) {
            Intent intent = new Intent(context, CallKeepAliveService.class);
            intent.setAction(ACTION_STOP);
            // If the service is not running, this creates it, so onCreate posts the notification
            // and takes the wake lock before STOP removes them.
            context.startService(intent);
        }
    }
}
