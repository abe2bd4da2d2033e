/*
 * Carries a capture-progress event so it can be posted to an executor. When run, it hands the same
 * session, request and partial result to the camera2 callback held by a CaptureCallbackWrapper.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import camerasession.CaptureCallbackWrapper;
import capture.CaptureListener;

public final class CaptureProgressRunnable implements Runnable {
    public final int type;
    public final CaptureListener target;
    public final CameraCaptureSession session;
    public final CaptureRequest request;
    public final CaptureResult result;

    public CaptureProgressRunnable(final CaptureCallbackWrapper target, final CameraCaptureSession session, final CaptureRequest request, final CaptureResult result, final int type) {
        this.type = type;
        // Stored as a CaptureListener but cast back to CaptureCallbackWrapper in run, so the
        // constructor's parameter type is what keeps that cast from failing.
        this.target = target;
        this.session = session;
        this.request = request;
        this.result = result;
    }

    @Override
    public final void run() {
        // Both branches make the same call, so the type value does not change the outcome.
        switch (this.type) {
            case 0: {
                ((CaptureCallbackWrapper)target).callback.onCaptureProgressed(session, request, result);
                return;
            }
            default: {
                ((CaptureCallbackWrapper)target).callback.onCaptureProgressed(session, request, result);
                return;
            }
        }
    }
}
