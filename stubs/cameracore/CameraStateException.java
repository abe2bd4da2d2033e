package cameracore;

/** Stand-in for CameraX's exception for a camera operation that can't run in the camera's state. */
public class CameraStateException extends Exception {
    public CameraStateException(String message) {
        super(message);
    }
}
