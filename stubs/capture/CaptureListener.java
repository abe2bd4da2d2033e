package capture;

/** Stand-in for CameraX's capture callback base: a listener overrides the events it wants; dispatch hands it a capture's result with its capture config id. */
public abstract class CaptureListener {
    public void dispatch(Object result, int captureConfigId) {
    }
}
