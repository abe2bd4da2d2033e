package cameracore;

/** Stand-in for the camera library's camera access error, with the camera's reason code. */
public class CameraAccessError extends Exception {
    public final int reason;

    public CameraAccessError(int reason) {
        this.reason = reason;
    }
}
