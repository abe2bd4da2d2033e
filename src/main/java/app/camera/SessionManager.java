package app.camera;

import kotlinx.coroutines.Deferred;

/**
 * Applies pending requests on request sessions: an attempt that ends in a camera error (reason 3)
 * is sent again on the threading's scope, any other outcome goes to the pending request's result.
 */
public final class SessionManager
{
    public final CoroutineExecutorHolder threading;

    public SessionManager(final CoroutineExecutorHolder threading) {
        this.threading = threading;
    }

    public void submit(final RequestSession request, final PendingRequest pending) {
        final Deferred deferred = request.setParameters(pending.parameters, ParameterPriority.DEFAULT, RequestOptions.defaults);
        deferred.invokeOnCompletion(new CompletionHandler(this, deferred, pending, request));
    }
}
