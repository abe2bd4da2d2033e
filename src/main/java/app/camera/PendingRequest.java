package app.camera;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

import java.util.Map;

/** Parameters waiting to be applied, and the result that completes with the outcome. */
public final class PendingRequest
{
    public final Map parameters;
    public final CompletableDeferred<Object> result = CompletableDeferredKt.CompletableDeferred((Job) null);

    public PendingRequest(final Map parameters) {
        this.parameters = parameters;
    }
}
