package callbacks;

import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/** Stand-in for the camera library's exception-handler lambda of its executor holder (type 1): logs an uncaught exception of the holder's scope. */
public final class HandlerCallback implements Function2<CoroutineContext, Throwable, Unit> {
    public HandlerCallback(int type, Object owner) {
    }

    @Override
    public Unit invoke(CoroutineContext context, Throwable exception) {
        Log.e("CXCP", "Uncaught exception in " + context, exception);
        return Unit.INSTANCE;
    }
}
