package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import scopes.ScopeHolder;

/** Stand-in for kotlinx-coroutines' builders as the camera library calls them; both hand on to kotlinx-coroutines-core. */
public final class Coroutines {
    private Coroutines() {
    }

    /** launch(scope, context, block); bit 1 of defaults leaves the context out, and the start is the default one. */
    public static Job launch(CoroutineScope scope, CoroutineContext context, Function2 block, int defaults) {
        return BuildersKt.launch(scope, (defaults & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, CoroutineStart.DEFAULT, block);
    }

    /** CoroutineScope(context): a scope over the context, with a job of its own when the context has none. */
    public static ScopeHolder newScope(CoroutineContext context) {
        return new ScopeHolder(CoroutineScopeKt.CoroutineScope(context).getCoroutineContext());
    }
}
