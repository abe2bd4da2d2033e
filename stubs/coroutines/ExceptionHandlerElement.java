package coroutines;

import kotlin.Unit;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineExceptionHandler;

/** Stand-in for kotlinx-coroutines' CoroutineExceptionHandler { context, exception -> ... }: hands each uncaught exception to its handler. */
public final class ExceptionHandlerElement extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    private final Function2<? super CoroutineContext, ? super Throwable, Unit> handler;

    public ExceptionHandlerElement(Function2<? super CoroutineContext, ? super Throwable, Unit> handler) {
        super(CoroutineExceptionHandler.Key);
        this.handler = handler;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        handler.invoke(context, exception);
    }
}
