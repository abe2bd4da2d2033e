package app.camera;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import device.CameraProperties;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the 3A state of one camera (flash, torch, template, AE and AF overrides) and sends it to the
 * camera's request session: each update starts a CaptureRequestCoroutine for a new request id, and
 * only the latest id sends its parameters.
 */
public final class CaptureController
{
    public final CoroutineExecutorHolder threading;
    public final CameraProperties properties;
    public final Object lock = new Object();
    public final List<CompletableDeferred<Unit>> pendingJobs = new ArrayList<>();
    // null while the camera is not active.
    public volatile RequestSession session;
    public long requestId;
    // FLASH_MODE_OFF
    public int flashMode = 2;
    public int templateType = CameraDevice.TEMPLATE_PREVIEW;
    public boolean torchEnabled;
    public Integer aeModeOverride;
    public Integer afModeOverride;

    public CaptureController(final CoroutineExecutorHolder threading, final CameraProperties properties) {
        this.threading = threading;
        this.properties = properties;
    }

    /**
     * Sends the current state under a new request id. The job returned completes once parameters
     * sent after it are applied, or fails with the controller.
     */
    public Deferred<Unit> update() {
        final CompletableDeferred<Unit> job = CompletableDeferredKt.CompletableDeferred((Job) null);
        final Ref.LongRef id = new Ref.LongRef();
        synchronized (lock) {
            pendingJobs.add(job);
            id.element = ++requestId;
        }
        BuildersKt.launch(threading.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CaptureRequestCoroutine(null, this, id));
        return job;
    }

    /**
     * The torch needs AE ON; otherwise the override wins, and the flash mode picks the rest
     * (on: always flash, auto: auto flash, off: ON).
     */
    public int computeAeMode(final int flashMode, final boolean torchEnabled, final Integer aeModeOverride) {
        if (torchEnabled) {
            return CaptureRequest.CONTROL_AE_MODE_ON;
        }
        if (aeModeOverride != null) {
            return aeModeOverride;
        }
        switch (flashMode) {
            case 0:
                return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
            case 1:
                return CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
            default:
                return CaptureRequest.CONTROL_AE_MODE_ON;
        }
    }

    /** Fails every pending job with the cause. */
    public void fail(final Throwable cause) {
        final List<CompletableDeferred<Unit>> jobs;
        synchronized (lock) {
            jobs = new ArrayList<>(pendingJobs);
            pendingJobs.clear();
        }
        for (final CompletableDeferred<Unit> job : jobs) {
            job.completeExceptionally(cause);
        }
    }
}
