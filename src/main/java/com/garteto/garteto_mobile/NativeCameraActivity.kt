package com.garteto.garteto_mobile

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.util.Locale
import video.Camera

/**
 * The capture screen behind channel `garteto/native_camera`, built in code over the camera device.
 * EXTRA_MODE "video" records a video, anything else takes a photo. The capture kept with OK is the
 * result, one extra per NativeCameraCapture field; captureFromResult reads it back.
 */
class NativeCameraActivity : Activity() {
    private lateinit var mode: NativeCameraMode
    private lateinit var camera: Camera
    private var qualities: List<NativeCameraVideoQuality> = emptyList()
    private var qualityIndex = 0
    private var recordingFile: File? = null
    private var capture: NativeCameraCapture? = null

    private lateinit var preview: TextView
    private lateinit var torchButton: NativeCameraIconButton
    private lateinit var switchButton: NativeCameraIconButton
    private lateinit var shutter: NativeCameraShutterButton
    private lateinit var zoomLabel: TextView
    private lateinit var qualityLabel: TextView
    private lateinit var review: FrameLayout
    private lateinit var photoView: ImageView
    private lateinit var videoView: VideoView
    private lateinit var playButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = if (intent.getStringExtra(EXTRA_MODE) == "video") NativeCameraMode.VIDEO else NativeCameraMode.PHOTO
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        preview = word("")
        preview.setBackgroundColor(Color.DKGRAY)
        root.addView(preview, FrameLayout.LayoutParams(MATCH, MATCH))

        place(root, NativeCameraIconButton(this, NativeCameraIcon.CLOSE), "关闭", 11, Gravity.TOP or Gravity.START)
        torchButton = place(root, NativeCameraIconButton(this, NativeCameraIcon.TORCH), "手电筒", 1, Gravity.TOP or Gravity.END)
        switchButton = place(root, NativeCameraIconButton(this, NativeCameraIcon.SWITCH_CAMERA), "切换摄像头", 2, Gravity.BOTTOM or Gravity.END)
        shutter = NativeCameraShutterButton(this)
        root.addView(shutter, params(76, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        zoomLabel = word("")
        root.addView(row(word("−") to 9, zoomLabel to 6, word("+") to 8), params(WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 120))
        qualityLabel = word("")
        if (mode == NativeCameraMode.VIDEO) {
            qualityLabel.setOnClickListener(NativeCameraClickListener(this, 10))
            root.addView(qualityLabel, params(WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }

        review = FrameLayout(this)
        review.setBackgroundColor(Color.BLACK)
        review.visibility = View.GONE
        playButton = word("播放")
        if (mode == NativeCameraMode.VIDEO) {
            videoView = VideoView(this)
            videoView.setOnCompletionListener { playButton.text = "播放" }
            review.addView(videoView, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
            review.addView(row(word("重拍") to 5, playButton to 4, word("确定") to 0), params(WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        } else {
            photoView = ImageView(this)
            review.addView(photoView, FrameLayout.LayoutParams(MATCH, MATCH))
            review.addView(row(word("重拍") to 5, word("确定") to 0), params(WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
        root.addView(review, FrameLayout.LayoutParams(MATCH, MATCH))
        setContentView(root)
        openCamera(false)
        showRecording(false)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun params(size: Int, gravity: Int, bottomMargin: Int = 24): FrameLayout.LayoutParams {
        val side = if (size == WRAP) WRAP else dp(size)
        return FrameLayout.LayoutParams(side, side, gravity).apply { setMargins(dp(16), dp(24), dp(16), dp(bottomMargin)) }
    }

    private fun <V : View> place(root: FrameLayout, view: V, description: String, action: Int, gravity: Int): V {
        view.contentDescription = description
        view.setOnClickListener(NativeCameraClickListener(this, action))
        root.addView(view, params(48, gravity))
        return view
    }

    private fun word(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 18f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setPadding(dp(16), dp(8), dp(16), dp(8))
    }

    private fun row(vararg buttons: Pair<TextView, Int>): LinearLayout {
        val row = LinearLayout(this)
        for ((view, action) in buttons) {
            view.setOnClickListener(NativeCameraClickListener(this, action))
            row.addView(view)
        }
        return row
    }

    private fun openCamera(front: Boolean) {
        camera = Camera(front)
        preview.text = if (front) "前置摄像头" else "后置摄像头"
        qualities = camera.supportedQualities
            .map { NativeCameraVideoQuality(it, "${it.height}p", it.height, camera.frameRate) }
            .sortedByDescending { it.rank }
        qualityIndex = 0
        showCameraState()
    }

    private fun showCameraState() {
        torchButton.setActive(camera.isTorchEnabled)
        zoomLabel.text = String.format(Locale.US, "%.1fx", camera.zoomRatio)
        qualityLabel.text = qualities[qualityIndex].displayLabel
    }

    private fun showRecording(recording: Boolean) {
        shutter.setCaptureState(mode, recording)
        shutter.setOnClickListener(NativeCameraClickListener(this, if (recording) 7 else 3))
        val others = if (recording) View.GONE else View.VISIBLE
        switchButton.visibility = others
        qualityLabel.visibility = others
    }

    private fun showReview(capture: NativeCameraCapture) {
        this.capture = capture
        if (mode == NativeCameraMode.VIDEO) {
            videoView.setVideoPath(capture.file.path)
        } else {
            photoView.setImageBitmap(BitmapFactory.decodeFile(capture.file.path))
        }
        review.visibility = View.VISIBLE
    }

    private fun zoomBy(step: Float) {
        camera.zoomRatio = (camera.zoomRatio + step).coerceIn(camera.minZoomRatio, camera.maxZoomRatio)
        showCameraState()
    }

    companion object {
        const val EXTRA_MODE = "mode"
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /** The capture a finished NativeCameraActivity answered, or null when it closed without one. */
        internal fun captureFromResult(data: Intent?): NativeCameraCapture? {
            val extras = data?.extras ?: return null
            @Suppress("DEPRECATION")
            return NativeCameraCapture(
                File(extras.getString("path")!!),
                extras.getString("mediaType")!!,
                extras.getString("mimeType")!!,
                extras.get("width") as Int?,
                extras.get("height") as Int?,
                extras.get("durationMs") as Long?,
                extras.getString("thumbnailPath")?.let { File(it) },
            )
        }

        @JvmStatic
        fun okClick(activity: NativeCameraActivity, view: View) {
            val capture = activity.capture!!
            val data = Intent()
                .putExtra("path", capture.file.path)
                .putExtra("mediaType", capture.mediaType)
                .putExtra("mimeType", capture.mimeType)
                .putExtra("width", capture.width)
                .putExtra("height", capture.height)
                .putExtra("durationMs", capture.durationMs)
                .putExtra("thumbnailPath", capture.thumbnail?.path)
            activity.setResult(RESULT_OK, data)
            activity.finish()
        }

        @JvmStatic
        fun toggleFlashClick(activity: NativeCameraActivity, view: View) {
            activity.camera.enableTorch(!activity.camera.isTorchEnabled)
            activity.showCameraState()
        }

        @JvmStatic
        fun switchCameraClick(activity: NativeCameraActivity, view: View) {
            activity.openCamera(!activity.camera.front)
        }

        @JvmStatic
        fun shutterClick(activity: NativeCameraActivity, view: View) {
            if (activity.mode == NativeCameraMode.PHOTO) {
                val file = File.createTempFile("photo_", ".jpg", activity.cacheDir)
                activity.camera.takePicture(file)
                activity.showReview(
                    NativeCameraCapture(file, "photo", "image/jpeg", activity.camera.pictureWidth, activity.camera.pictureHeight, null, null)
                )
                return
            }
            val file = File.createTempFile("video_", ".mp4", activity.cacheDir)
            activity.camera.startRecording(file, activity.qualities[activity.qualityIndex].quality)
            activity.recordingFile = file
            activity.showRecording(true)
        }

        @JvmStatic
        fun stopRecordingClick(activity: NativeCameraActivity, view: View) {
            val thumbnail = File.createTempFile("thumb_", ".jpg", activity.cacheDir)
            val durationMs = activity.camera.stopRecording(thumbnail)
            val quality = activity.qualities[activity.qualityIndex].quality
            activity.showRecording(false)
            activity.showReview(
                NativeCameraCapture(activity.recordingFile!!, "video", "video/mp4", quality.width, quality.height, durationMs, thumbnail)
            )
        }

        @JvmStatic
        fun toggleReviewPlaybackClick(activity: NativeCameraActivity, view: View) {
            if (activity.videoView.isPlaying) {
                activity.videoView.pause()
                activity.playButton.text = "播放"
            } else {
                activity.videoView.start()
                activity.playButton.text = "暂停"
            }
        }

        @JvmStatic
        fun retakeClick(activity: NativeCameraActivity, view: View) {
            val capture = activity.capture!!
            capture.file.delete()
            capture.thumbnail?.delete()
            activity.capture = null
            if (activity.mode == NativeCameraMode.VIDEO) {
                activity.videoView.stopPlayback()
                activity.playButton.text = "播放"
            }
            activity.review.visibility = View.GONE
        }

        @JvmStatic
        fun animateFloatPress(activity: NativeCameraActivity, view: View) {
            view.animate().scaleX(0.85f).scaleY(0.85f).setDuration(90)
                .withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(90) }
        }

        @JvmStatic
        fun zoomInClick(activity: NativeCameraActivity, view: View) {
            activity.zoomBy(0.5f)
        }

        @JvmStatic
        fun zoomOutClick(activity: NativeCameraActivity, view: View) {
            activity.zoomBy(-0.5f)
        }

        @JvmStatic
        fun cycleVideoQualityClick(activity: NativeCameraActivity, view: View) {
            activity.qualityIndex = (activity.qualityIndex + 1) % activity.qualities.size
            activity.showCameraState()
        }

        @JvmStatic
        fun finishWithNoResultClick(activity: NativeCameraActivity, view: View) {
            activity.setResult(RESULT_CANCELED)
            activity.finish()
        }
    }
}
