/*
 * Holds the executors and coroutine scope used for background work. These are a SequentialExecutor
 * built on the given background executor, and a scope derived from the given context.
 */
package app.camera;

import android.os.Handler;
import android.os.Looper;

import callbacks.HandlerCallback;
import coroutines.Coroutines;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.JobImpl;
import executors.SequentialExecutor;
import kotlin.jvm.internal.Intrinsics;
import scopes.ScopeHolder;

import java.util.concurrent.Executor;

public final class CoroutineExecutorHolder
{
    public final ScopeHolder context;
    public final Executor backgroundExecutor;
    public final SequentialExecutor mainExecutor;
    /**
     * Scope whose job is a fresh JobImpl with no parent, replacing any job in the given context,
     * so cancelling it does not cancel that context's job.
     */
    public final ScopeHolder scope;
    public final ThreadLocal threadLocal;
    public final HandlerCallback handlerCallback;

    public CoroutineExecutorHolder(final ScopeHolder context, final Executor backgroundExecutor, final CoroutineExceptionHandler exceptionHandler) {
        // Fails fast with an exception naming the parameter when backgroundExecutor is null.
        Intrinsics.checkNotNullParameter(backgroundExecutor, "backgroundExecutor");
        this.context = context;
        this.backgroundExecutor = backgroundExecutor;
        new Handler(Looper.getMainLooper());
        this.mainExecutor = new SequentialExecutor(backgroundExecutor);
        this.threadLocal = new ThreadLocal<>();
        // HandlerCallback is wrapped into the scope's CoroutineExceptionHandler, so uncaught
        // exceptions from coroutines launched in scope are passed to it.
        this.handlerCallback = new HandlerCallback(1, this);
        final CoroutineExceptionHandler handlerElement = CoroutineExceptionHandlerKt.CoroutineExceptionHandler(this.handlerCallback);
        // The scope is the given context plus its own JobImpl and the exception handler built
        // above.
        this.scope = Coroutines.newScope(context.coroutineContext.plus(new JobImpl(null)).plus(handlerElement));
    }
}
