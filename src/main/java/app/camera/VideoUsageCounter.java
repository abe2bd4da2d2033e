/*
 * Tracks video usage as an atomic integer. Attaching a session changes nothing, and reset sets the
 * count back to zero.
 */
package app.camera;

import android.util.Log;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;
import logging.Logger;

public final class VideoUsageCounter implements UseCaseTracker
{
    public final AtomicInt videoUsage;

    public VideoUsageCounter() {
        this.videoUsage = AtomicFU.atomic(0);
    }

    @Override
    public final void attach(final RequestSession session) {
    }

    @Override
    public final void reset() {
        this.videoUsage.setValue(0);
        // The reset is logged only when debug logging is on for the CXCP tag.
        if (Logger.isDebugEnabled("CXCP")) {
            Log.d("CXCP", "reset: videoUsage = 0");
        }
    }
}
