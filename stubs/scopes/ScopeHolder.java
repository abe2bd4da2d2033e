package scopes;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

/** Stand-in for a kotlinx-coroutines scope as the camera library holds it: a CoroutineScope over the context it holds. */
public class ScopeHolder implements CoroutineScope {
    public final CoroutineContext coroutineContext;

    public ScopeHolder(CoroutineContext coroutineContext) {
        this.coroutineContext = coroutineContext;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return coroutineContext;
    }
}
