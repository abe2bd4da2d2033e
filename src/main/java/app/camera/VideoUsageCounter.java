package app.camera;

import android.util.Log;

import atomic.AtomicIntRef;
import logging.Logger;

public final class VideoUsageCounter implements UseCaseTracker
{
    public final AtomicIntRef videoUsage;

    public VideoUsageCounter() {
        this.videoUsage = new AtomicIntRef(0);
    }

    @Override
    public final void attach(final RequestSession session) {
    }

    @Override
    public final void reset() {
        this.videoUsage.value = 0;
        // The reset is logged only when debug logging is on for the CXCP tag.
        if (Logger.isDebugEnabled("CXCP")) {
            Log.d("CXCP", "reset: videoUsage = 0");
        }
    }
}
