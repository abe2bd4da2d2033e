/*
 * Completion callback for a request session's deferred. It either relaunches the request on the
 * owner's scope or settles the PendingRequest's result with the deferred's outcome. The argument
 * is the completion cause, which is null on success.
 */
package app.camera;

import kotlin.Unit;
import cameracore.CameraAccessError;
import kotlinx.coroutines.CompletableDeferred;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CancellationException;

public final class CompletionHandler implements Function1
{
    public final SessionManager owner;
    public final Deferred deferred;
    public final PendingRequest continuation;
    public final RequestSession request;

    public CompletionHandler(final SessionManager owner, final Deferred deferred, final PendingRequest continuation, final RequestSession request) {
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
            // The pending result is left open here; the retry block receives it together with the
            // original request.
            BuildersKt.launch(owner.threading.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RetryRequestBlock(owner, this.request, pending, null));
        }
        else {
            final CompletableDeferred d = pending.result;
            final Deferred deferred = this.deferred;
            Intrinsics.checkNotNullParameter(deferred, "<this>");
            // A null cause means the deferred finished normally, so getCompleted returns its value
            // without throwing.
            if (t != null) {
                if (t instanceof CancellationException) {
                    // Cancellation is passed on as cancellation, not as a failure, so waiters on
                    // the pending result see it cancelled with the same exception.
                    d.cancel((CancellationException)t);
                }
                else {
                    d.completeExceptionally(t);
                }
            }
            else {
                d.complete(deferred.getCompleted());
            }
        }
        return Unit.INSTANCE;
    }
}
