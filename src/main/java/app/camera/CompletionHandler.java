package app.camera;

import basics.UnitValue;
import cameracore.CameraAccessError;
import coroutines.CompletableValue;
import coroutines.Coroutines;
import coroutines.DeferredValue;
import functions.OneArgFunction;
import runtime.NullChecks;

import java.util.concurrent.CancellationException;

/**
 * Runs when a session request finishes. It either relaunches the request or copies the outcome
 * into the pending result.
 */
public final class CompletionHandler implements OneArgFunction
{
    public final SessionManager owner;
    public final DeferredValue deferred;
    public final PendingRequest continuation;
    public final RequestSession request;

    public CompletionHandler(final SessionManager owner, final DeferredValue deferred, final PendingRequest continuation, final RequestSession request) {
        this.owner = owner;
        this.deferred = deferred;
        this.continuation = continuation;
        this.request = request;
    }

    @Override
    public final Object invoke(final Object o) {
        final Throwable t = (Throwable)o;
        final boolean isAccessError = t instanceof CameraAccessError;
        final PendingRequest pending = this.continuation;
        // Reason 3 triggers a retry of the request instead of completing it.
        if (isAccessError && ((CameraAccessError)t).reason == 3) {
            final SessionManager owner = this.owner;
            // The pending result is left open here and is completed by the relaunched attempt.
            Coroutines.launch(owner.threading.scope, null, new RetryRequestBlock(owner, this.request, pending, null), 3);
        }
        else {
            final CompletableValue d = pending.result;
            final DeferredValue deferred = this.deferred;
            NullChecks.checkNotNullParameter(deferred, "<this>");
            if (t != null) {
                // Cancellation is passed on as a cancel. Any other throwable completes the result
                // exceptionally.
                if (t instanceof CancellationException) {
                    d.cancel((CancellationException)t);
                }
                else {
                    d.completeExceptionally(t);
                }
            }
            else {
                // A null throwable means success, so the deferred's completed value becomes the
                // result.
                d.complete(deferred.getCompleted());
            }
        }
        return UnitValue.INSTANCE;
    }
}
