/*
 * Keeps an ongoing call visible as a small draggable window drawn over other apps, backed by a
 * foreground service that shows an ongoing notification and holds a partial wake lock. Callers use
 * the companion's enter() to pass call state as intent extras, update() to push changes into the
 * running instance held in a static reference, and exit() to send a STOP intent. onStartCommand
 * copies the extras into the current* fields, promotes the service to foreground, then inflates
 * and adds the window, whose content updateContent and updatePreviewContent derive from those
 * fields. Button presses leave as action strings through CallFloatingEventBridge, while a plain
 * tap on the preview relaunches the app and tears the overlay down.
 */
package com.garteto.garteto_mobile

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.cloudwebrtc.webrtc.OverlayVideoView

class CallFloatingService : Service() {
  companion object {
    private const val TAG = "garteto_call_floating"
    private const val CHANNEL_ID = "garteto_call_ongoing_v2"
    private const val NOTIFICATION_ID = 9001

    const val EXTRA_EVENT_ACTION = "call_floating_event_action"
    const val EXTRA_RESTORE_LOCATION = "call_floating_restore_location"

    /**
     * The single running service, set in onCreate and cleared in onDestroy; isRunning() and
     * update() read it, so update() does nothing while no service exists.
     */
    private var instance: CallFloatingService? = null

    fun canDrawOverlays(context: Context): Boolean =
        Settings.canDrawOverlays(context)

    /**
     * Returns false without starting anything when overlay permission is missing; true only means
     * the start was requested, since the window can still fail to attach later. The extra keys
     * written here must match the ones read in onStartCommand.
     */
    fun enter(
      context: Context,
      title: String,
      statusText: String,
      modeLabel: String,
      restoreLocation: String,
      micEnabled: Boolean = true,
      displayName: String? = null,
      avatarB64: String? = null,
      isHost: Boolean = false,
      isVideo: Boolean = false,
      isMeeting: Boolean = false,
      previewTrackId: String? = null,
      previewMirror: Boolean = false,
      previewSnapshotB64: String? = null
    ): Boolean {
      if (!canDrawOverlays(context)) {
        Log.w(TAG, "enter: no overlay permission")
        return false
      }
      val intent = Intent(context, CallFloatingService::class.java).apply {
        putExtra("title", title)
        putExtra("status_text", statusText)
        putExtra("mode_label", modeLabel)
        putExtra("restore_location", restoreLocation)
        putExtra("mic_enabled", micEnabled)
        putExtra("display_name", displayName)
        putExtra("avatar_b64", avatarB64)
        putExtra("is_host", isHost)
        putExtra("is_video", isVideo)
        putExtra("is_meeting", isMeeting)
        putExtra("preview_track_id", previewTrackId)
        putExtra("preview_mirror", previewMirror)
        putExtra("preview_snapshot_b64", previewSnapshotB64)
      }
      // From Android O on, a service started this way must call startForeground soon after, which
      // onStartCommand does before building the window.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
      return true
    }

    /**
     * Sends the STOP action, which onStartCommand routes to stopFloating; if no service was
     * running, this starts one only to tear it down.
     */
    fun exit(context: Context) {
      val intent = Intent(context, CallFloatingService::class.java).apply {
        action = "STOP"
      }
      context.startService(intent)
    }

    fun isRunning(): Boolean = instance != null

    /**
     * Static forwarders that let code outside the class reach the private click handlers with an
     * explicit service instance.
     */
    @JvmStatic
    fun onHangupClicked(service: CallFloatingService, view: View) = service.onHangupClicked(view)

    @JvmStatic
    fun onMicToggleClicked(service: CallFloatingService, view: View) = service.onMicToggleClicked(view)

    /**
     * Changes only name, preview track, mirror, avatar and the four text/mic values. The host,
     * video, meeting, snapshot and restore-location state set by enter() stays as it was. The
     * display name is trimmed and null becomes empty, so later emptiness checks work on that
     * value.
     */
    fun update(
      title: String,
      statusText: String,
      modeLabel: String,
      micEnabled: Boolean,
      displayName: String? = null,
      previewTrackId: String? = null,
      previewMirror: Boolean = false,
      avatarB64: String? = null
    ) {
      instance?.let {
        it.currentDisplayName = displayName?.trim().orEmpty()
        it.currentPreviewTrackId = previewTrackId
        it.currentPreviewMirror = previewMirror
        it.currentAvatarB64 = avatarB64
        it.updateContent(title, statusText, modeLabel, micEnabled)
      }
    }
  }

  /**
   * Window objects below exist only while the overlay is shown; removeFloatingView nulls the
   * window manager, view and renderer.
   */
  private var windowManager: WindowManager? = null
  private var floatingView: View? = null
  private var layoutParams: WindowManager.LayoutParams? = null
  private var avatarView: ImageView? = null
  private var previewRenderer: OverlayVideoView? = null
  private var previewSnapshotView: ImageView? = null
  private var fallbackNameView: TextView? = null
  private var durationView: TextView? = null
  private var micToggleView: ImageView? = null
  private var hangupButton: View? = null
  private var hangupLabel: TextView? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Last known call state, written by onStartCommand, update() and the mic toggle, and read by
   * every content helper so the window can be rebuilt from it.
   */
  private var currentTitle = ""
  private var currentStatusText = ""
  private var currentModeLabel = ""
  private var currentDisplayName = ""
  private var currentRestoreLocation = ""
  private var currentMicEnabled = true
  private var currentAvatarB64: String? = null
  private var currentIsHost = false
  private var currentIsVideo = false
  private var currentIsMeeting = false
  private var currentPreviewTrackId: String? = null
  private var currentPreviewMirror = false
  private var currentPreviewSnapshotB64: String? = null
  /**
   * Touch-down screen position and window offset, captured at ACTION_DOWN so each move is applied
   * relative to where the drag began.
   */
  private var dragStartRawX = 0f
  private var dragStartRawY = 0f
  private var dragStartWindowX = 0
  private var dragStartWindowY = 0
  /**
   * Set only after movement exceeds the touch slop; decides whether ACTION_UP means a drag end or
   * a tap.
   */
  private var draggingFloating = false

  // Phone call and microphone always; camera only for video calls.
  private fun foregroundServiceTypeMask(): Int {
    // Read while building the notification, so currentIsVideo must already be set from the intent.
    var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
    if (currentIsVideo) {
      type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }
    return type
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Set before any intent arrives, so update() can reach the service as soon as it is created.
    instance = this
    acquireWakeLock()
    Log.i(TAG, "onCreate")
  }

  override fun onDestroy() {
    // Runs after stopFloating too; removeFloatingView then finds nulls, and the wake lock check
    // skips an already released lock.
    super.onDestroy()
    removeFloatingView()
    releaseWakeLock()
    instance = null
    Log.i(TAG, "onDestroy")
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A sticky service restarted by the system gets a null intent and no call state, so it stops
    // instead of showing an empty window.
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }

    if (intent.action == "STOP") {
      stopFloating()
      return START_NOT_STICKY
    }

    // Missing string extras become empty strings and booleans take the same defaults as enter();
    // nullable values such as the avatar stay null.
    currentTitle = intent.getStringExtra("title").orEmpty()
    currentStatusText = intent.getStringExtra("status_text").orEmpty()
    currentModeLabel = intent.getStringExtra("mode_label").orEmpty()
    currentDisplayName = intent.getStringExtra("display_name").orEmpty().trim()
    currentRestoreLocation = intent.getStringExtra("restore_location").orEmpty()
    currentMicEnabled = intent.getBooleanExtra("mic_enabled", true)
    currentAvatarB64 = intent.getStringExtra("avatar_b64")
    currentIsHost = intent.getBooleanExtra("is_host", false)
    currentIsVideo = intent.getBooleanExtra("is_video", false)
    currentIsMeeting = intent.getBooleanExtra("is_meeting", false)
    currentPreviewTrackId = intent.getStringExtra("preview_track_id")
    currentPreviewMirror = intent.getBooleanExtra("preview_mirror", false)
    currentPreviewSnapshotB64 = intent.getStringExtra("preview_snapshot_b64")

    // Foreground promotion comes first to meet the startForegroundService deadline; the event is
    // emitted after showFloatingView returns, whether or not the window was added.
    startForegroundNotification()
    showFloatingView()
    CallFloatingEventBridge.emit(true, "entered")
    // A repeated enter() while running rebuilds the window with the new state, because
    // showFloatingView removes the old one first.
    return START_STICKY
  }

  private fun acquireWakeLock() {
    // Non-reference-counted, so one release() frees it however many times acquire() was reached.
    if (wakeLock?.isHeld == true) return
    val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    wakeLock =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garteto:call_floating").apply {
          setReferenceCounted(false)
          acquire()
        }
  }

  private fun releaseWakeLock() {
    if (wakeLock?.isHeld == true) {
      wakeLock?.release()
    }
    wakeLock = null
  }

  private fun startForegroundNotification() {
    // The tap target relaunches the app's launcher activity; FLAG_IMMUTABLE is required for
    // PendingIntents on Android 12 and later.
    val pi =
        PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    val builder =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(currentTitle)
            .setContentText("通话进行中 · $currentModeLabel")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)

    val notification = builder.build()

    // The three-argument startForeground with a type mask exists only from Android Q on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, foregroundServiceTypeMask())
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  @Suppress("DEPRECATION")
  private fun showFloatingView() {
    // A window from an earlier enter() is removed and its renderer released, so one stays.
    removeFloatingView()
    // Re-fetched on each show because removeFloatingView clears it.
    windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    floatingView =
        inflater.inflate(R.layout.call_floating_view, null).apply {
          avatarView = findViewById(R.id.call_floating_avatar)
          // Clip the avatar to a circle.
          avatarView?.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
              outline.setOval(0, 0, view.width, view.height)
            }
          }
          avatarView?.clipToOutline = true
          fallbackNameView = findViewById(R.id.call_floating_fallback_name)
          previewRenderer = findViewById(R.id.call_floating_video_renderer)
          previewSnapshotView = findViewById(R.id.call_floating_preview_snapshot)
          durationView = findViewById(R.id.call_floating_duration)
          micToggleView = findViewById(R.id.call_floating_mic_toggle)
          hangupButton = findViewById(R.id.call_floating_hangup_btn)
          hangupLabel = findViewById(R.id.call_floating_hangup_label)
        }

    // Fills the views from current state before the window is attached, and attaches the preview
    // track if one is set.
    updateContent(currentTitle, currentStatusText, currentModeLabel, currentMicEnabled)
    // The listener gets this service and an integer code; the hangup button gets 0, the mic toggle
    // 1.
    hangupButton?.setOnClickListener(CallFloatingClickListener(this, 0))
    micToggleView?.setOnClickListener(CallFloatingClickListener(this, 1))

    val windowType =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
          WindowManager.LayoutParams.TYPE_PHONE
        }

    // Not focusable and not touch-modal, so keys and touches outside the 120x182 dp window reach
    // the apps behind it.
    layoutParams =
        WindowManager.LayoutParams(
                dp(120),
                dp(182),
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT
            )
            .apply {
              // Top-start gravity makes x and y pixel offsets from the top-left corner, matching
              // the clamping in updateFloatingPosition.
              gravity = Gravity.TOP or Gravity.START
              // Places the window 16 dp from the right edge; for example, 1080 px wide at density
              // 3 gives 1080 - 360 - 48 = 672. The result never goes below 0 on narrow screens.
              x = (resources.displayMetrics.widthPixels - dp(120) - dp(16)).coerceAtLeast(0)
              y = dp(260)
            }

    // Must follow the layoutParams assignment, because the touch handler reads the window offset
    // from it.
    installDragGesture()

    try {
      windowManager?.addView(floatingView, layoutParams)
      Log.i(TAG, "floating view added")
    } catch (e: Exception) {
      Log.e(TAG, "addView failed: ${e.message}")
      // If the window cannot be added, the whole service is stopped rather than left running
      // without a window.
      stopFloating()
    }
  }

  private fun onMicToggleClicked(view: View) {
    // The icon flips at once; a later update() call passes micEnabled explicitly and overwrites
    // this local value.
    currentMicEnabled = !currentMicEnabled
    updateMicToggle()
    CallFloatingEventBridge.emit(true, "toggle_mic_requested")
  }

  private fun onHangupClicked(view: View) {
    // Only emits an event; nothing in this class removes the window on hangup, so that waits for
    // exit() or a STOP intent.
    dispatchCallAction()
  }

  private fun updateContent(
    title: String,
    statusText: String,
    modeLabel: String,
    micEnabled: Boolean
  ) {
    currentTitle = title
    currentStatusText = statusText
    currentModeLabel = modeLabel
    currentMicEnabled = micEnabled
    updatePreviewContent()
    // Shows the status text unless it is blank; for example, status "" with mode label "video"
    // shows "video".
    durationView?.text =
        when {
          statusText.isNotBlank() -> statusText
          else -> modeLabel
        }
    updateMicToggle()
    updateButtonLabel()
  }

  /**
   * For meetings and video calls the order is: live track, then image avatar or generated initial,
   * then snapshot (video only), then name text, then the plain circle. Voice calls skip the track
   * and snapshot steps. Since a non-empty display name always yields an initial unless drawing
   * throws, the name text usually comes from the title or mode label.
   */
  private fun updatePreviewContent() {
    if (currentIsMeeting || currentIsVideo) {
      if (attachPreviewTrack()) {
        previewRenderer?.visibility = View.VISIBLE
        previewSnapshotView?.visibility = View.GONE
        avatarView?.visibility = View.GONE
        fallbackNameView?.visibility = View.GONE
      } else {
        // Unbinding on failure keeps a partly bound track from staying attached to a hidden
        // renderer.
        detachPreviewTrack()
        previewRenderer?.visibility = View.GONE
        when {
          applyAvatar() || applyGeneratedInitialAvatar() -> {
            previewSnapshotView?.visibility = View.GONE
            avatarView?.visibility = View.VISIBLE
            fallbackNameView?.visibility = View.GONE
          }
          currentIsVideo && applyPreviewSnapshot() -> {
            previewSnapshotView?.visibility = View.VISIBLE
            avatarView?.visibility = View.GONE
            fallbackNameView?.visibility = View.GONE
          }
          else -> {
            previewSnapshotView?.visibility = View.GONE
            avatarView?.visibility = View.GONE
            // With no label text at all, the avatar view is shown again with the colored circle,
            // so the window is never blank.
            if (!applyNameFallback()) {
              fallbackNameView?.visibility = View.GONE
              avatarView?.visibility = View.VISIBLE
              setDefaultAvatar()
            }
          }
        }
      }
      return
    }

    detachPreviewTrack()
    previewRenderer?.visibility = View.GONE
    previewSnapshotView?.visibility = View.GONE
    if (applyAvatar() || applyGeneratedInitialAvatar()) {
      avatarView?.visibility = View.VISIBLE
      fallbackNameView?.visibility = View.GONE
      return
    }

    avatarView?.visibility = View.GONE
    if (applyNameFallback()) {
      return
    }

    fallbackNameView?.visibility = View.GONE
    avatarView?.visibility = View.VISIBLE
    setDefaultAvatar()
  }

  private fun attachPreviewTrack(): Boolean {
    // A whitespace-only id counts as no track.
    val trackId = currentPreviewTrackId?.trim().orEmpty()
    if (trackId.isEmpty()) return false
    val renderer = previewRenderer ?: return false
    return try {
      // The renderer's boolean result decides whether the live view is used; a thrown error is
      // treated as false after unbinding.
      renderer.bindTrack(trackId, currentPreviewMirror)
    } catch (e: Exception) {
      Log.w(TAG, "attachPreviewTrack failed: ${e.message}")
      renderer.unbindTrack()
      false
    }
  }

  private fun detachPreviewTrack() {
    previewRenderer?.unbindTrack()
  }

  private fun updateMicToggle() {
    micToggleView?.setImageResource(
        if (currentMicEnabled) R.drawable.ic_mic_line else R.drawable.ic_mic_off_line
    )
  }

  private fun updateButtonLabel() {
    if (currentIsMeeting) {
      // In meetings the label depends on whether this user is host, matching the end versus leave
      // action sent by dispatchCallAction.
      hangupLabel?.text = if (currentIsHost) "结束" else "离开"
    } else {
      hangupLabel?.text = "挂断"
    }
  }

  private fun applyAvatar(): Boolean {
    val b64 = currentAvatarB64
    // Returns false for missing data, a Base64 decode error (caught below), or bytes that
    // BitmapFactory cannot decode, which it reports as null.
    if (b64.isNullOrEmpty()) return false
    return try {
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      if (bitmap != null) {
        avatarView?.setImageBitmap(bitmap)
        return true
      }
      false
    } catch (e: Exception) {
      Log.w(TAG, "Failed to decode avatar: ${e.message}")
      false
    }
  }

  private fun setDefaultAvatar() {
    val drawable = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(Color.parseColor("#3D5AFE"))
    }
    avatarView?.setImageDrawable(drawable)
  }

  private fun applyGeneratedInitialAvatar(): Boolean {
    val name = currentDisplayName.trim()
    if (name.isEmpty()) return false
    return try {
      // Uses the avatar view's layout width if it is a fixed positive size; MATCH_PARENT and
      // WRAP_CONTENT are negative, so they fall back to 90 dp.
      val size =
          avatarView?.layoutParams?.width?.takeIf { it > 0 } ?: dp(90)
      val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)

      val backgroundPaint =
          Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D9E2EC")
            style = Paint.Style.FILL
          }
      val textPaint =
          Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#344054")
            textAlign = Paint.Align.CENTER
            // The text height is 42% of the bitmap; for a 270 px avatar that is about 113 px.
            textSize = size * 0.42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
          }

      val radius = size / 2f
      canvas.drawCircle(radius, radius, radius, backgroundPaint)
      val initial = name.substring(0, 1)
      // Centres the glyph vertically: ascent is negative, so with radius 135, ascent -105 and
      // descent 28 the baseline is 135 + 38.5 = 173.5.
      val baseY = radius - ((textPaint.descent() + textPaint.ascent()) / 2f)
      canvas.drawText(initial, radius, baseY, textPaint)
      avatarView?.setImageBitmap(bitmap)
      true
    } catch (e: Exception) {
      Log.w(TAG, "Failed to generate initial avatar: ${e.message}")
      false
    }
  }

  private fun applyNameFallback(): Boolean {
    // Takes the first non-blank of display name, title and mode label; false only when all three
    // are blank.
    val label =
        currentDisplayName.trim()
            .ifEmpty { currentTitle.trim() }
            .ifEmpty { currentModeLabel.trim() }
    if (label.isEmpty()) return false
    fallbackNameView?.text = label
    fallbackNameView?.visibility = View.VISIBLE
    return true
  }

  private fun applyPreviewSnapshot(): Boolean {
    // Only a null value is rejected here; any other value goes to decoding, and failures return
    // false.
    val b64 = currentPreviewSnapshotB64 ?: return false
    return try {
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      if (bitmap != null) {
        previewSnapshotView?.setImageBitmap(bitmap)
        return true
      }
      false
    } catch (e: Exception) {
      Log.w(TAG, "Failed to decode preview snapshot: ${e.message}")
      false
    }
  }

  // Dragging the preview moves the window; a tap without dragging restores the app.
  private fun installDragGesture() {
    // Returns without a drag handler if the layout has no preview container.
    val previewView = floatingView?.findViewById<View>(R.id.call_floating_preview) ?: return
    val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
    previewView.setOnTouchListener { _, event ->
      if (event == null) return@setOnTouchListener false
      // Touches within the mic or hangup bounds are not consumed, so the drag and tap logic
      // ignores them. Those bounds are the views' positions in their parent, compared with
      // coordinates relative to the preview view.
      if (isPointInsideView(micToggleView, event.x, event.y) ||
          isPointInsideView(hangupButton, event.x, event.y)) {
        return@setOnTouchListener false
      }
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          dragStartRawX = event.rawX
          dragStartRawY = event.rawY
          dragStartWindowX = layoutParams?.x ?: 0
          dragStartWindowY = layoutParams?.y ?: 0
          draggingFloating = false
          Log.d(TAG, "preview_touch_down x=${event.rawX} y=${event.rawY}")
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - dragStartRawX
          val dy = event.rawY - dragStartRawY
          // Raw screen coordinates are used because the window itself moves under the finger; with
          // a slop of 24 px, a 10 px move stays a tap and a 30 px move starts a drag.
          if (!draggingFloating && (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop)) {
            draggingFloating = true
            Log.d(TAG, "preview_drag_start dx=$dx dy=$dy")
          }
          if (draggingFloating) {
            // The window follows the total finger offset from touch-down, not the step since the
            // last event, so rounding does not build up.
            updateFloatingPosition(
                dragStartWindowX + dx.toInt(),
                dragStartWindowY + dy.toInt()
            )
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          // A release without dragging counts as a tap: the app is brought forward with the
          // restore location, then the overlay and service are stopped.
          if (!draggingFloating) {
            Log.d(TAG, "preview_restore_requested")
            bringHostAppToFront("restore_requested", currentRestoreLocation)
            stopFloating()
          } else {
            Log.d(TAG, "preview_drag_end")
          }
          draggingFloating = false
          true
        }
        MotionEvent.ACTION_CANCEL -> {
          draggingFloating = false
          Log.d(TAG, "preview_touch_cancel")
          true
        }
        else -> false
      }
    }
  }

  private fun updateFloatingPosition(x: Int, y: Int) {
    val params = layoutParams ?: return
    val manager = windowManager ?: return
    val metrics = resources.displayMetrics
    // Keeps the whole window on screen; for a 1080 px screen and a 360 px window, x is clamped to
    // 0..720, so 800 becomes 720 and -20 becomes 0.
    val maxX = (metrics.widthPixels - params.width).coerceAtLeast(0)
    val maxY = (metrics.heightPixels - params.height).coerceAtLeast(0)
    params.x = x.coerceIn(0, maxX)
    params.y = y.coerceIn(0, maxY)
    try {
      manager.updateViewLayout(floatingView, params)
      Log.d(TAG, "floating_moved x=${params.x} y=${params.y}")
    } catch (e: Exception) {
      Log.w(TAG, "updateViewLayout failed: ${e.message}")
    }
  }

  private fun isPointInsideView(view: View?, x: Float, y: Float): Boolean {
    if (view == null) return false
    // left, top, right and bottom are offsets within the view's parent.
    val left = view.left.toFloat()
    val top = view.top.toFloat()
    val right = view.right.toFloat()
    val bottom = view.bottom.toFloat()
    return x >= left && x <= right && y >= top && y <= bottom
  }

  private fun bringHostAppToFront(action: String, restoreLocation: String?) {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return
    // NEW_TASK is needed to start an activity from a service; CLEAR_TOP and SINGLE_TOP reuse an
    // existing launcher activity instead of stacking a new one.
    launchIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
    launchIntent.putExtra(EXTRA_EVENT_ACTION, action)
    // The restore location is attached only when non-blank; the action extra is always sent.
    if (!restoreLocation.isNullOrBlank()) {
      launchIntent.putExtra(EXTRA_RESTORE_LOCATION, restoreLocation)
    }
    try {
      startActivity(launchIntent)
    } catch (e: Exception) {
      Log.w(TAG, "bringHostAppToFront failed: ${e.message}")
    }
  }

  private fun dispatchCallAction() {
    // Host of a meeting ends it, other meeting members leave, and one-to-one calls hang up.
    val action = when {
      currentIsMeeting && currentIsHost -> "end_requested"
      currentIsMeeting -> "leave_requested"
      else -> "hangup_requested"
    }
    CallFloatingEventBridge.emit(true, action)
  }

  /**
   * applyDimension returns a float that toInt truncates; 120 dp at density 2.75 gives 330 px.
   */
  private fun dp(value: Int): Int =
      TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              value.toFloat(),
              resources.displayMetrics
          )
          .toInt()

  private fun removeFloatingView() {
    // The track is unbound before the renderer is released, and the renderer reference is dropped
    // so a rebuilt window binds a fresh one.
    detachPreviewTrack()
    previewRenderer?.release()
    previewRenderer = null
    try {
      floatingView?.let { windowManager?.removeView(it) }
    } catch (e: Exception) {
      Log.w(TAG, "removeView failed: ${e.message}")
    }
    floatingView = null
    windowManager = null
  }

  private fun stopFloating() {
    removeFloatingView()
    // Drops foreground state and its notification before stopSelf, which then leads to onDestroy
    // releasing the wake lock and clearing the instance.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }
}
