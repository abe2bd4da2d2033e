package camerasession;

import android.hardware.camera2.CameraCaptureSession;

import capture.CaptureListener;

/** Stand-in for the camera library's CaptureListener that carries a camera2 capture callback for the capture events. */
public class CaptureCallbackWrapper extends CaptureListener {
    public final CameraCaptureSession.CaptureCallback callback;

    public CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback) {
        this.callback = callback;
    }
}
