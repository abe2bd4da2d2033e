package video;

/** Stand-in for CameraX's video Quality: one recording quality, with the frame size it records at. */
public final class VideoQuality {
    public static final VideoQuality SD = new VideoQuality(640, 480);
    public static final VideoQuality HD = new VideoQuality(1280, 720);
    public static final VideoQuality FHD = new VideoQuality(1920, 1080);
    public static final VideoQuality UHD = new VideoQuality(3840, 2160);

    public final int width;
    public final int height;

    private VideoQuality(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
