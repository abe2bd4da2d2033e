package app.camera;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Submits a pending request to the session manager again.
 */
public final class RetryRequestBlock extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final SessionManager owner;
    public final RequestSession request;
    public final PendingRequest pending;

    public RetryRequestBlock(final SessionManager owner, final RequestSession request, final PendingRequest pending, final Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.request = request;
        this.pending = pending;
    }

    @Override
    public final Object invoke(final Object scope, final Object continuation) {
        return ((RetryRequestBlock)this.create(scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Object scope, final Continuation continuation) {
        return new RetryRequestBlock(this.owner, this.request, this.pending, continuation);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        ResultKt.throwOnFailure(result);
        this.owner.submit(this.request, this.pending);
        return Unit.INSTANCE;
    }
}
