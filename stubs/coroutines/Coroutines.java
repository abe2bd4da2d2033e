package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;

import scopes.ScopeHolder;

/** Stand-in for kotlinx-coroutines' CoroutineScope(context) as the camera library holds its scope; hands on to kotlinx-coroutines-core. */
public final class Coroutines {
    private Coroutines() {
    }

    /** CoroutineScope(context): a scope over the context, with a job of its own when the context has none. */
    public static ScopeHolder newScope(CoroutineContext context) {
        return new ScopeHolder(CoroutineScopeKt.CoroutineScope(context).getCoroutineContext());
    }
}
