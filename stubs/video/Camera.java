package video;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the CameraX camera the capture screen drives (one lens, its torch, zoom and
 * recorder): a plain device with no sensor. A picture is a solid JPEG, lighter while the torch is
 * on; a recording is a file holding only an MP4 header, timed by the clock, and its thumbnail a
 * solid JPEG.
 */
public final class Camera {
    private static final byte[] MP4_HEADER = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

    public final boolean front;
    public final float minZoomRatio = 1f;
    public final float maxZoomRatio;
    public final int frameRate = 30;
    public final int pictureWidth;
    public final int pictureHeight;
    private boolean torchEnabled;
    private float zoomRatio = 1f;
    private VideoQuality recordingQuality;
    private long recordingStartedAt;

    public Camera(boolean front) {
        this.front = front;
        this.maxZoomRatio = front ? 2f : 4f;
        this.pictureWidth = front ? 1280 : 1600;
        this.pictureHeight = front ? 960 : 1200;
    }

    public List<VideoQuality> getSupportedQualities() {
        return front
                ? Arrays.asList(VideoQuality.SD, VideoQuality.HD, VideoQuality.FHD)
                : Arrays.asList(VideoQuality.SD, VideoQuality.HD, VideoQuality.FHD, VideoQuality.UHD);
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public void enableTorch(boolean enabled) {
        torchEnabled = enabled;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(float ratio) {
        zoomRatio = ratio;
    }

    public void takePicture(File file) throws IOException {
        writeJpeg(file, pictureWidth, pictureHeight);
    }

    public void startRecording(File file, VideoQuality quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(MP4_HEADER);
        }
        recordingQuality = quality;
        recordingStartedAt = SystemClock.elapsedRealtime();
    }

    /** Ends the recording, writes its thumbnail and answers its duration in milliseconds. */
    public long stopRecording(File thumbnail) throws IOException {
        long durationMs = SystemClock.elapsedRealtime() - recordingStartedAt;
        writeJpeg(thumbnail, recordingQuality.width / 4, recordingQuality.height / 4);
        return durationMs;
    }

    private void writeJpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(torchEnabled ? 0xFFE0E0E0 : 0xFF404040);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        bitmap.recycle();
    }
}
