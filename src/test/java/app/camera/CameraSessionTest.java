/*
 * Tests how the camera session layer retries, fails or cancels a repeating request, how its
 * coroutine scope reports a failure, how the main executor orders tasks, and when a video-usage
 * reset is logged. Three of the tests share one holder built on an unconfined dispatcher and a
 * direct executor, so submitted work runs on the calling thread and results are settled when
 * submit returns. FailingDevice takes one queued error per request and falls back to the normal
 * device once the queue is empty, so a test can script failures before a success.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import cameracore.CameraAccessError;
import device.DeviceSession;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import scopes.ScopeHolder;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {
    /**
     * The unconfined dispatcher plus Runnable::run make every coroutine and executor task run
     * inline, so assertions can read completed results without waiting.
     */
    private final CoroutineExecutorHolder threading = new CoroutineExecutorHolder(new ScopeHolder(Dispatchers.getUnconfined()), Runnable::run, null);

    /** A camera whose next requests end with the given errors. */
    private static class FailingDevice extends DeviceSession {
        /**
         * Errors are used in FIFO order, one per request; an empty queue means the next request
         * goes through.
         */
        final ArrayDeque<Throwable> errors = new ArrayDeque<>();

        @Override public Deferred<Integer> setRepeatingRequest(Map<?, ?> parameters) {
            // poll gives null on an empty queue, which is the cue to fall through to the device's
            // own behaviour.
            Throwable error = errors.poll();
            if (error == null) {
                return super.setRepeatingRequest(parameters);
            }
            // Builds an already-failed Deferred with no parent job, so the failure belongs to this
            // one attempt only.
            CompletableDeferred<Integer> attempt = CompletableDeferredKt.CompletableDeferred((Job) null);
            attempt.completeExceptionally(error);
            return attempt;
        }
    }

    private final FailingDevice device = new FailingDevice();

    /**
     * Queues the given errors, submits a one-entry request through a fresh SessionManager and
     * returns the pending request, whose result is already settled because everything runs inline.
     */
    private PendingRequest submit(Throwable... errors) {
        device.errors.addAll(List.of(errors));
        PendingRequest pending = new PendingRequest(Map.of("key", 1));
        new SessionManager(threading).submit(new RequestSession(device), pending);
        return pending;
    }

    @Test
    public void cameraErrorReasonThreeIsRetriedUntilApplied() {
        // Two reason-3 errors, then success: the third attempt applies the map and the result
        // completes with 1, and the empty queue shows both errors were used up by retries.
        assertEquals(1, submit(new CameraAccessError(3), new CameraAccessError(3)).result.getCompleted());
        assertTrue(device.errors.isEmpty());
        assertEquals(Map.of("key", 1), device.repeating);
    }

    @Test
    public void otherErrorsFailAndCancellationCancelsTheResult() {
        CameraAccessError disconnected = new CameraAccessError(2);
        // Reason 2 is not retried: the result fails with that very error instance.
        assertSame(disconnected, submit(disconnected).result.getCompletionExceptionOrNull());
        // A CancellationException cancels the result instead of failing it.
        assertTrue(submit(new CancellationException("closed")).result.isCancelled());
    }

    @Test
    public void scopeFailureReachesTheHandlerCallbackAndCancelsItsOwnJob() {
        // The launch body throws at once; the scope's handler is expected to log it under the CXCP
        // tag and cancel the scope's own job.
        BuildersKt.launch(threading.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) (scope, continuation) -> { throw new IllegalStateException("boom"); });
        assertEquals("boom", ShadowLog.getLogsForTag("CXCP").get(0).throwable.getMessage());
        assertTrue(threading.scope.coroutineContext.get(Job.Key).isCancelled());
    }

    @Test
    public void mainExecutorRunsTasksInOrderOnTheBackgroundExecutor() throws Exception {
        // A four-thread pool could run tasks in any order by itself, so getting them back in order
        // shows the main executor serializes them.
        ExecutorService background = Executors.newFixedThreadPool(4);
        CoroutineExecutorHolder holder = new CoroutineExecutorHolder(new ScopeHolder(Dispatchers.getUnconfined()), background, null);
        Thread test = Thread.currentThread();
        List<Integer> ran = new ArrayList<>();
        List<Integer> expected = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 50; i++) {
            int task = i;
            expected.add(task);
            // Records -1 for a task that ran on the test thread, so any task run inline would
            // break the equality check below.
            holder.mainExecutor.execute(() -> ran.add(Thread.currentThread() == test ? -1 : task));
        }
        // Queued last, so with in-order execution the latch opens only after all 50 earlier tasks
        // have run.
        holder.mainExecutor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(expected, ran);
        background.shutdown();
    }

    @Test
    public void videoUsageResetIsLoggedOnlyWithCxcpDebugLogging() {
        VideoUsageCounter counter = new VideoUsageCounter();
        counter.videoUsage.setValue(2);
        counter.reset();
        assertEquals(0, counter.videoUsage.getValue());
        // CXCP debug logging is off by default here, so the first reset still zeroes the counter
        // but writes no log.
        assertTrue(ShadowLog.getLogsForTag("CXCP").isEmpty());
        ShadowLog.setLoggable("CXCP", Log.DEBUG);
        counter.reset();
        // With debug level enabled for CXCP, the same reset logs the counter's new value.
        assertEquals("reset: videoUsage = 0", ShadowLog.getLogsForTag("CXCP").get(0).msg);
    }
}
