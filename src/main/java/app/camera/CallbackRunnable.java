/*
 * Defers one of three CaptureEventHandler callbacks for a CaptureRequestInfo until an executor
 * runs it. Type 0 calls onAborted, type 1 calls onSequenceCompleted, and any other value calls
 * onSequenceAborted; owner and item are passed on unchanged.
 */
package app.camera;

import device.CaptureEventHandler;
import device.CaptureRequestInfo;

public final class CallbackRunnable implements Runnable {
    public final int type;
    public final CaptureEventHandler owner;
    public final CaptureRequestInfo item;

    public CallbackRunnable(final CaptureEventHandler owner, final CaptureRequestInfo item, final int type) {
        this.type = type;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                owner.onAborted(item);
                return;
            }
            case 1: {
                owner.onSequenceCompleted(item);
                return;
            }
            default: {
                owner.onSequenceAborted(item);
                return;
            }
        }
    }
}
