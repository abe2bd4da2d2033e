package device;

/** Stand-in for the camera library's properties of one camera: its metadata. */
public class CameraProperties {
    public final CameraInfo metadata;

    public CameraProperties(CameraInfo metadata) {
        this.metadata = metadata;
    }
}
