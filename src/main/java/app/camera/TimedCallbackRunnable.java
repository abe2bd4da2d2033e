/*
 * Defers a timed capture callback on a CaptureEventHandler until an executor runs it. Type 0
 * reports the request as started and any other type reports a lost buffer, both with the stored
 * item, timestamp and frame info.
 */
package app.camera;

import device.CaptureEventHandler;
import device.CaptureRequestInfo;
import frame.FrameInfo;

public final class TimedCallbackRunnable implements Runnable {
    public final int type;
    public final CaptureEventHandler owner;
    public final CaptureRequestInfo item;
    /**
     * Passed through to the handler as given; run does no checking or conversion.
     */
    public final long timestamp;
    public final FrameInfo result;

    public TimedCallbackRunnable(final CaptureEventHandler owner, final CaptureRequestInfo item, final long timestamp, final FrameInfo result, final int type) {
        this.type = type;
        this.owner = owner;
        this.item = item;
        this.timestamp = timestamp;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                owner.onStarted(item, timestamp, result);
                return;
            }
            default: {
                owner.onBufferLost(item, timestamp, result);
                return;
            }
        }
    }
}
