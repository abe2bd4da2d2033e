package app.camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CompletableDeferred;

import java.util.List;

/**
 * Runs when sent parameters complete (type 0, the only one): the jobs that were pending then leave
 * the controller's pending jobs and complete, with the failure if there was one.
 */
public final class JobsCompletionHandler implements Function1<Throwable, Unit>
{
    public final int type;
    public final List jobs;
    public final CaptureController controller;

    public JobsCompletionHandler(final int type, final List jobs, final CaptureController controller) {
        this.type = type;
        this.jobs = jobs;
        this.controller = controller;
    }

    @Override
    public Unit invoke(final Throwable cause) {
        synchronized (controller.lock) {
            controller.pendingJobs.removeAll(jobs);
        }
        for (final Object job : jobs) {
            if (cause == null) {
                ((CompletableDeferred) job).complete(Unit.INSTANCE);
            }
            else {
                ((CompletableDeferred) job).completeExceptionally(cause);
            }
        }
        return Unit.INSTANCE;
    }
}
