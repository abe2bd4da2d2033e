/*
 * Creates the app's notification channels and hosts the Flutter UI, connecting Dart method and
 * event channels to native services. ensureGarteToNotificationChannels runs first in onCreate. It
 * deletes retired channel ids and creates each current channel only if it is not already
 * registered. configureFlutterEngine binds every name in METHOD_CHANNELS, by list position, to a
 * handler mode, and the companion's @JvmStatic handlers each answer the methods of one channel
 * name. Launch intents and new intents are checked for notification payloads, action envelopes and
 * floating-window actions, which are queued for Dart or emitted as events. Camera capture spans
 * two steps: handleCaptureMedia parks the Dart result in pendingCaptureResult, and
 * onActivityResult answers it.
 */
package com.garteto.garteto_mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.OutputStream
import java.net.URLConnection
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import logging.CallLogger

/**
 * Most ids carry a version suffix. Android keeps a channel's importance, sound and vibration as
 * first created, so changed settings only take effect under a new id, and the older ids are
 * deleted in ensureGarteToNotificationChannels.
 */
const val GARTETO_CHANNEL_ID_MESSAGE = "garteto_message_v2"
const val GARTETO_CHANNEL_ID_REMIND_URGENT = "garteto_remind_urgent"
const val GARTETO_CHANNEL_ID_CALL_INCOMING = "garteto_call_incoming_v2"
const val GARTETO_CHANNEL_ID_CALL_ONGOING = "garteto_call_ongoing_v2"
const val GARTETO_CHANNEL_ID_SCREEN_SHARE = "garteto_screen_share_v1"

/**
 * Repeated calls create nothing new, because ensureChannel returns early for any id already
 * registered. It does nothing below API 26 and logs rather than throws when anything fails.
 */
fun ensureGarteToNotificationChannels(context: Context) {
    fun ensureChannel(
        manager: NotificationManager,
        context: Context,
        channelId: String,
        channelName: String,
        channelDescription: String,
        importance: Int,
        lockscreenVisibility: Int,
        usage: Int?,
        vibrationPattern: LongArray?,
        soundResName: String? = null,
        withSound: Boolean = true,
        withVibration: Boolean = true
    ) {
        // An existing channel is only logged and left unchanged, even when the arguments differ,
        // because the system keeps the settings it was created with.
        val existing = manager.getNotificationChannel(channelId)
        if (existing != null) {
            Log.i(
                "garteto_push",
                "reuseChannel id=$channelId importance=${existing.importance} sound=${existing.sound} vibrate=${existing.shouldVibrate()} lock=${existing.lockscreenVisibility}"
            )
            return
        }

        // Sound needs both the flag and an audio usage, and vibration needs a non-empty pattern.
        // The ongoing-call and screen-share channels pass a null usage, a null pattern and false
        // flags, so they get neither.
        val playSound = withSound && usage != null
        val playVibration = withVibration && vibrationPattern != null && vibrationPattern.isNotEmpty()
        // A named raw resource wins. Otherwise the default system sound is chosen by usage:
        // USAGE_ALARM for urgent reminders gives the default alarm sound, and USAGE_NOTIFICATION
        // for messages gives the default notification sound.
        val soundUri = if (!playSound) null else {
            if (soundResName != null) {
                Uri.parse("android.resource://${context.packageName}/raw/$soundResName")
            } else {
                RingtoneManager.getDefaultUri(
                    when (usage) {
                        AudioAttributes.USAGE_ALARM -> RingtoneManager.TYPE_ALARM
                        AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> RingtoneManager.TYPE_RINGTONE
                        else -> RingtoneManager.TYPE_NOTIFICATION
                    }
                )
            }
        }

        val channel = NotificationChannel(channelId, channelName, importance).apply {
            description = channelDescription
            this.lockscreenVisibility = lockscreenVisibility
            setShowBadge(true)
            enableVibration(playVibration)
            if (playVibration) {
                this.vibrationPattern = vibrationPattern
            } else {
                // Without vibration, the pattern is set to a single 0 ms entry rather than left
                // unset.
                this.vibrationPattern = longArrayOf(0L)
            }
            if (playSound) {
                // usage is non-null in this branch, because playSound is false whenever usage is
                // null.
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(usage!!)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            } else {
                // The sound is cleared explicitly because a new channel otherwise plays the
                // default notification sound.
                setSound(null, null)
            }
        }
        manager.createNotificationChannel(channel)
    }

    // Notification channels exist only from API 26, so earlier versions return here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    try {
        // A missing service, or one of another type, ends the call quietly.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // These retired ids are removed from the app's notification settings. Each deletion has
        // its own try, so one failure skips neither the other deletions nor the channel creation
        // below.
        listOf(
            "garteto_message",
            "garteto_remind",
            "garteto_remind_v2",
            "garteto_call_incoming_v1",
            "garteto_call_ongoing_v1"
        ).forEach { oldId ->
            try {
                if (manager.getNotificationChannel(oldId) != null) {
                    manager.deleteNotificationChannel(oldId)
                }
            } catch (e: Exception) {
            }
        }

        // Message channel: default importance, private on the lock screen, the notification sound,
        // and a short double buzz (wait 0 ms, 150 on, 100 off, 150 on).
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_MESSAGE,
            "消息通知",
            "普通消息通知",
            IMPORTANCE_DEFAULT,
            Notification.VISIBILITY_PRIVATE,
            AudioAttributes.USAGE_NOTIFICATION,
            longArrayOf(0L, 150L, 100L, 150L)
        )
        // Urgent reminders use high importance and the alarm usage, so they play the default alarm
        // sound.
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_REMIND_URGENT,
            "催促通知",
            "催促/紧急提醒通知",
            IMPORTANCE_HIGH,
            Notification.VISIBILITY_PRIVATE,
            AudioAttributes.USAGE_ALARM,
            longArrayOf(0L, 250L, 250L, 250L)
        )
        // Incoming calls are public on the lock screen and play the bundled raw resource
        // garteto_call_incoming with ringtone usage.
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_CALL_INCOMING,
            "通话来电",
            "语音和视频来电通知",
            IMPORTANCE_HIGH,
            Notification.VISIBILITY_PUBLIC,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
            longArrayOf(0L, 400L, 250L, 400L),
            "garteto_call_incoming"
        )
        // The ongoing-call and screen-share channels are silent and never vibrate, and screen
        // share also has low importance.
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_CALL_ONGOING,
            "通话进行中",
            "当前进行中的通话控制通知",
            IMPORTANCE_DEFAULT,
            Notification.VISIBILITY_PRIVATE,
            null,
            null,
            withSound = false,
            withVibration = false
        )
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_SCREEN_SHARE,
            "屏幕共享",
            "屏幕共享采集状态",
            IMPORTANCE_LOW,
            Notification.VISIBILITY_PRIVATE,
            null,
            null,
            withSound = false,
            withVibration = false
        )
    } catch (e: Exception) {
        // A failure is only logged, so onCreate still goes on to handle the launch intent.
        CallLogger.log("ensureNotificationChannels failed: ", e.message, "garteto_push")
    }
}

/**
 * The Flutter host activity. configureFlutterEngine makes one method channel for each mode of
 * MainActivityMethodCallHandler, in the order of its modes, and the two call event channels.
 */
class MainActivity : FlutterActivity() {
    /**
     * Holds the Dart result of the capture call in flight. handleCaptureMedia sets it, and
     * onActivityResult answers it and clears it.
     */
    private var pendingCaptureResult: MethodChannel.Result? = null
    /**
     * Holds the restore location from the last enterPip call. It is sent with every
     * picture-in-picture change event until the next enterPip replaces it, possibly with null.
     */
    private var pipRestoreLocation: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each name's index is passed as the handler's mode, so the list order and those modes
        // must agree.
        val channels = METHOD_CHANNELS.mapIndexed { mode, name ->
            MethodChannel(messenger, name).apply {
                setMethodCallHandler(MainActivityMethodCallHandler(this@MainActivity, mode))
            }
        }
        // These are fixed indices: 0 is garteto/aliyun_push and 9 is garteto/notify. Inserting or
        // reordering METHOD_CHANNELS entries changes which channel these bridges receive.
        AliyunPushBridge.attachMethodChannel(channels[0])
        NotifyMethodBridge.INSTANCE.attach(channels[9])
        EventChannel(messenger, "garteto/call_pip_events").setStreamHandler(CallPipEventBridge)
        EventChannel(messenger, "garteto/call_floating_events").setStreamHandler(
            object : EventChannel.StreamHandler {
                // Events are posted to the main looper because Flutter requires EventSink calls on
                // the platform thread.
                private val mainHandler = Handler(Looper.getMainLooper())

                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Events are dropped if the sink is null, and detach in onCancel stops further
                    // delivery.
                    CallFloatingEventBridge.attach { event -> mainHandler.post { events?.success(event) } }
                }

                override fun onCancel(arguments: Any?) {
                    CallFloatingEventBridge.detach()
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are created before the launch intent is handled.
        ensureGarteToNotificationChannels(this)
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The foreground flag is true between onResume and onPause and false otherwise.
        AliyunPushBridge.setHostActivityForeground(true)
    }

    override fun onPause() {
        super.onPause()
        AliyunPushBridge.setHostActivityForeground(false)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Sends the new mode, "entered" or "exited", and the restore location stored by the last
        // enterPip call.
        CallPipEventBridge.emit(
            isInPictureInPictureMode,
            if (isInPictureInPictureMode) "entered" else "exited",
            pipRestoreLocation
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the capture request code is handled, and a result with no pending Dart call is
        // ignored.
        if (requestCode != REQUEST_CAPTURE_MEDIA) return
        val result = pendingCaptureResult ?: return
        // The field is cleared before answering, so the Result is answered once and a later
        // capture starts fresh.
        pendingCaptureResult = null
        // A null from captureFromResult reaches Dart as null; otherwise Dart gets the map built by
        // toChannelMap.
        result.success(NativeCameraActivity.captureFromResult(data)?.toChannelMap())
    }

    /**
     * Runs for both the starting intent and every new one, so cold and warm launches read the same
     * extras.
     */
    private fun handleLaunchIntent(intent: Intent?) {
        if (intent == null) return
        XiaomiPushBridge.INSTANCE.captureActivityIntent(this, intent)
        // Blank payloads are ignored, and the rest are queued under KEY_TAPS until Dart calls
        // drainTapPayloads.
        val payload = intent.getStringExtra(EXTRA_NOTIFY_PAYLOAD)?.trim().orEmpty()
        if (payload.isNotEmpty()) {
            NotifyPayloadStore.append(this, NotifyPayloadStore.KEY_TAPS, payload)
        }
        val envelope = intent.getStringExtra(EXTRA_NOTIFY_ACTION_ENVELOPE)?.trim().orEmpty()
        // An envelope is stored under KEY_ACTIONS only when native dispatch returns false. Dart
        // later drains it with drainActionPayloads, limited by ACTION_MAX_AGE_MS.
        if (envelope.isNotEmpty() && !NotifyMethodBridge.INSTANCE.dispatchNativeActionEnvelope(envelope)) {
            NotifyPayloadStore.append(this, NotifyPayloadStore.KEY_ACTIONS, envelope)
        }
        val floatingAction = intent.getStringExtra(CallFloatingService.EXTRA_EVENT_ACTION)
        // navigateChat sends this extra with the action navigate_chat and the route as restore
        // location. Such a request therefore comes back through here and goes out on the floating
        // events channel with false as the first argument.
        if (!floatingAction.isNullOrBlank()) {
            CallFloatingEventBridge.emit(
                false,
                floatingAction,
                intent.getStringExtra(CallFloatingService.EXTRA_RESTORE_LOCATION)
            )
        }
    }

    companion object {
        /**
         * onActivityResult matches this request code to pair a result with handleCaptureMedia.
         */
        private const val REQUEST_CAPTURE_MEDIA = 7301

        /**
         * A name's position is its handler mode, and configureFlutterEngine also reads positions 0
         * and 9 directly.
         */
        val METHOD_CHANNELS = listOf(
            "garteto/aliyun_push",
            "garteto/save_to_downloads",
            "garteto/native_camera",
            "garteto/save_image",
            "garteto/call_pip",
            "garteto/navigate_chat",
            "garteto/screen_share",
            "garteto/device_uid",
            "garteto/passkey",
            "garteto/notify",
            "garteto/xiaomi_push"
        )

        // Typed, so that the name reads the Java static field and not the nested class.
        private val keepAlive: CallKeepAliveService.Companion = CallKeepAliveService.Companion
        private val screenShare: ScreenShareProjectionService.Companion = ScreenShareProjectionService.Companion

        /**
         * Trims the argument. A null, empty or whitespace-only value answers invalid_args and
         * returns null, so the caller must return at once; for example, a route of two spaces
         * trims to an empty string and fails.
         */
        private fun MethodCall.requiredString(key: String, result: MethodChannel.Result): String? {
            val value = argument<String>(key)?.trim()
            if (value.isNullOrEmpty()) {
                result.error("invalid_args", "$key is required", null)
                return null
            }
            return value
        }

        /** For a channel of one method: any other method answers notImplemented. */
        private fun MethodCall.isOnly(name: String, result: MethodChannel.Result): Boolean =
            (method == name).also { if (!it) result.notImplemented() }

        /**
         * Missing or blank values become null, so callers can fall back with ?:.
         */
        private fun MethodCall.optionalString(key: String): String? =
            argument<String>(key)?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * A missing key yields the given default.
         */
        private fun MethodCall.flag(key: String, default: Boolean): Boolean =
            argument<Boolean>(key) ?: default

        /** Inserts a new item into a MediaStore collection, writes it, and answers its content uri. */
        private fun MainActivity.insertMedia(collection: Uri, values: ContentValues, write: (OutputStream) -> Unit): String {
            // A failed insert throws, and every caller catches it and answers save_failed. use
            // closes the output stream once write returns or throws.
            val uri = contentResolver.insert(collection, values) ?: throw IllegalStateException("MediaStore insert failed")
            contentResolver.openOutputStream(uri)!!.use(write)
            return uri.toString()
        }

        /**
         * The key names form the capture result sent over the channel; null fields, including an
         * absent thumbnail, go through as null.
         */
        private fun NativeCameraCapture.toChannelMap(): Map<String, Any?> = mapOf(
            "path" to file.absolutePath,
            "mediaType" to mediaType,
            "mimeType" to mimeType,
            "width" to width,
            "height" to height,
            "durationMs" to durationMs,
            "thumbnailPath" to thumbnail?.absolutePath
        )

        @JvmStatic
        fun handleAliyunPush(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // appKey and appSecret are passed as given, possibly null, and initialize answers null
            // once ensureInitialized returns.
            when (call.method) {
                "initialize" -> {
                    AliyunPushBridge.ensureInitialized(
                        activity,
                        call.argument<String>("appKey"),
                        call.argument<String>("appSecret")
                    )
                    result.success(null)
                }
                "getToken" -> result.success(AliyunPushBridge.getToken(activity))
                "getNotificationEnabled" -> result.success(AliyunPushBridge.getNotificationEnabled(activity))
                "getTokenDiagnostics" -> result.success(AliyunPushBridge.getTokenDiagnostics(activity))
                "drainMessages" -> result.success(AliyunPushBridge.drainMessages(activity))
                "drainOpenedMessages" -> result.success(AliyunPushBridge.drainOpenedMessages(activity))
                "popInitialMessage" -> result.success(AliyunPushBridge.popInitialMessage(activity))
                "setForegroundSystemNotificationEnabled" -> {
                    // enabled must be passed explicitly; if it is missing, the call answers
                    // invalid_args instead of falling back to a default.
                    val enabled = call.argument<Boolean>("enabled")
                    if (enabled == null) {
                        result.error("invalid_args", "enabled is required", null)
                        return
                    }
                    AliyunPushBridge.setForegroundSystemNotificationEnabled(activity, enabled)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleXiaomiPush(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            val bridge = XiaomiPushBridge.INSTANCE
            // Same method names as handleAliyunPush except setForegroundSystemNotificationEnabled,
            // and here initialize reads no arguments.
            when (call.method) {
                "initialize" -> {
                    bridge.ensureInitialized(activity)
                    result.success(null)
                }
                "getToken" -> result.success(bridge.getToken(activity))
                "getNotificationEnabled" -> result.success(bridge.getNotificationEnabled(activity))
                "getTokenDiagnostics" -> result.success(bridge.getTokenDiagnostics(activity))
                "drainMessages" -> result.success(bridge.drainMessages(activity))
                "drainOpenedMessages" -> result.success(bridge.drainOpenedMessages(activity))
                "popInitialMessage" -> result.success(bridge.popInitialMessage(activity))
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleSaveToDownloads(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (!call.isOnly("saveToDownloads", result)) return
            val path = call.requiredString("path", result) ?: return
            val source = File(path)
            // A missing or unreadable source is rejected before anything is inserted.
            if (!source.canRead()) {
                result.error("invalid_args", "cannot read $path", null)
                return
            }
            // The name defaults to the source file's name. The MIME type falls back from the
            // argument, to a guess from that name, to application/octet-stream; for example,
            // photo.png with no mimeType gives image/png.
            val fileName = call.optionalString("fileName") ?: source.name
            val mimeType = call.optionalString("mimeType")
                ?: URLConnection.guessContentTypeFromName(fileName)
                ?: "application/octet-stream"
            try {
                // From API 29 the file goes through MediaStore Downloads and Dart gets a content
                // uri. Earlier versions copy into the public Downloads directory and answer an
                // absolute path, so callers must accept both forms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    result.success(
                        activity.insertMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) { out ->
                            source.inputStream().use { it.copyTo(out) }
                        }
                    )
                } else {
                    @Suppress("DEPRECATION")
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // mkdirs creates the Downloads directory when it is absent.
                    val target = File(dir.apply { mkdirs() }, fileName)
                    // overwrite = true replaces an existing file with the same name.
                    source.copyTo(target, overwrite = true)
                    result.success(target.absolutePath)
                }
            } catch (e: Exception) {
                result.error("save_failed", e.message, null)
            }
        }

        @JvmStatic
        fun handleSaveImage(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (!call.isOnly("saveImage", result)) return
            val bytes = call.argument<ByteArray>("bytes")
            // Both null and zero-length byte arrays are rejected.
            if (bytes == null || bytes.isEmpty()) {
                result.error("invalid_args", "bytes is required", null)
                return
            }
            // The default name uses the current time in milliseconds plus .jpg. The MIME type is
            // guessed from the final name and falls back to image/jpeg.
            val fileName = call.optionalString("fileName") ?: "garteto_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName) ?: "image/jpeg")
                // The RELATIVE_PATH column exists only from API 29, so earlier versions leave
                // placement to MediaStore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            try {
                // Answers the content uri of the inserted image.
                result.success(activity.insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) { it.write(bytes) })
            } catch (e: Exception) {
                result.error("save_failed", e.message, null)
            }
        }

        @JvmStatic
        fun handleCaptureMedia(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (!call.isOnly("capture", result)) return
            val mode = call.requiredString("mode", result) ?: return
            if (mode != "photo" && mode != "video") {
                result.error("invalid_args", "mode must be photo or video", null)
                return
            }
            // A capture still pending is first answered with null, so its Dart caller is not left
            // waiting once the field is replaced.
            activity.pendingCaptureResult?.success(null)
            activity.pendingCaptureResult = result
            // The answer comes later from onActivityResult, not from this call.
            @Suppress("DEPRECATION")
            activity.startActivityForResult(
                Intent(activity, NativeCameraActivity::class.java).putExtra(NativeCameraActivity.EXTRA_MODE, mode),
                REQUEST_CAPTURE_MEDIA
            )
        }

        @JvmStatic
        fun handleCallPip(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "canDrawOverlays" -> result.success(CallFloatingService.canDrawOverlays(activity))
                "enterFloating" -> {
                    // Only restoreLocation is required. Missing strings become empty, micEnabled
                    // defaults to true and the other flags to false, and Dart receives whatever
                    // CallFloatingService.enter returns.
                    val restoreLocation = call.requiredString("restoreLocation", result) ?: return
                    result.success(
                        CallFloatingService.enter(
                            activity,
                            call.argument<String>("title").orEmpty(),
                            call.argument<String>("statusText").orEmpty(),
                            call.argument<String>("modeLabel").orEmpty(),
                            restoreLocation,
                            call.flag("micEnabled", true),
                            call.argument<String>("displayName"),
                            call.argument<String>("avatarB64"),
                            call.flag("isHost", false),
                            call.flag("isVideo", false),
                            call.flag("isMeeting", false),
                            call.argument<String>("previewTrackId"),
                            call.flag("previewMirror", false),
                            call.argument<String>("previewSnapshotB64")
                        )
                    )
                }
                "updateFloating" -> {
                    // update takes no activity and no restore location, and uses the same defaults
                    // as enterFloating.
                    CallFloatingService.update(
                        call.argument<String>("title").orEmpty(),
                        call.argument<String>("statusText").orEmpty(),
                        call.argument<String>("modeLabel").orEmpty(),
                        call.flag("micEnabled", true),
                        call.argument<String>("displayName"),
                        call.argument<String>("previewTrackId"),
                        call.flag("previewMirror", false),
                        call.argument<String>("avatarB64")
                    )
                    result.success(null)
                }
                "exitFloating" -> {
                    CallFloatingService.exit(activity)
                    result.success(null)
                }
                "isFloatingRunning" -> result.success(CallFloatingService.isRunning())
                "syncKeepAlive" -> {
                    // Audio capture defaults to on, and video and screen capture to off.
                    keepAlive.sync(
                        activity,
                        call.argument<String>("title").orEmpty(),
                        call.argument<String>("statusText").orEmpty(),
                        call.argument<String>("modeLabel").orEmpty(),
                        call.flag("captureAudio", true),
                        call.flag("captureVideo", false),
                        call.flag("captureScreen", false)
                    )
                    result.success(null)
                }
                "stopKeepAlive" -> {
                    keepAlive.stop(activity)
                    result.success(null)
                }
                "enterPip" -> {
                    // The location is stored before entering, so onPictureInPictureModeChanged
                    // sends it with the entered event; a blank value stores null.
                    activity.pipRestoreLocation = call.optionalString("restoreLocation")
                    result.success(
                        try {
                            // Answers the Boolean from enterPictureInPictureMode; an exception is
                            // logged and answered as false.
                            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                        } catch (e: Exception) {
                            Log.w("garteto_call_pip", "enterPip failed: ${e.message}")
                            false
                        }
                    )
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun navigateChat(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (!call.isOnly("navigateChat", result)) return
            val route = call.requiredString("route", result) ?: return
            // If the package has no launch intent, the call answers false.
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            if (launchIntent == null) {
                result.success(false)
                return
            }
            // With CLEAR_TOP and SINGLE_TOP, a running instance at the top receives the intent
            // through onNewIntent. When the launch activity is MainActivity, that reaches
            // handleLaunchIntent.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launchIntent.putExtra(CallFloatingService.EXTRA_EVENT_ACTION, "navigate_chat")
            launchIntent.putExtra(CallFloatingService.EXTRA_RESTORE_LOCATION, route)
            activity.startActivity(launchIntent)
            result.success(true)
        }

        @JvmStatic
        fun handleScreenShare(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "start" -> {
                    screenShare.start(activity)
                    // start answers true once screenShare.start returns, and stop answers null.
                    result.success(true)
                }
                "stop" -> {
                    screenShare.stop(activity)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleDeviceUid(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (!call.isOnly("getDeviceUid", result)) return
            // Answers the ANDROID_ID value from Settings.Secure as is.
            result.success(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID))
        }

        @JvmStatic
        fun handlePasskey(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // Every passkey call, including unknown methods, is left to PasskeyBridge.
            PasskeyBridge.INSTANCE.handle(activity, call, result)
        }

        @JvmStatic
        fun handleNotify(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // The tap and action queues are the ones filled by handleLaunchIntent. Action payloads
            // are also limited by ACTION_MAX_AGE_MS.
            when (call.method) {
                "drainTapPayloads" -> result.success(NotifyPayloadStore.drain(activity, NotifyPayloadStore.KEY_TAPS))
                "drainDismissedPayloads" ->
                    result.success(NotifyPayloadStore.drain(activity, NotifyPayloadStore.KEY_DISMISSED))
                "drainActionPayloads" -> result.success(
                    NotifyPayloadStore.drain(activity, NotifyPayloadStore.KEY_ACTIONS, NotifyPayloadStore.ACTION_MAX_AGE_MS)
                )
                "clearCallAlert" -> {
                    // A missing notificationId is passed as 0, together with the string
                    // dart_clear.
                    clearCallAlertState(activity, "dart_clear", call.argument<Int>("notificationId") ?: 0)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
