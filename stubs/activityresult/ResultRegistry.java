package activityresult;

import android.app.Instrumentation;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for androidx activity's ActivityResultRegistry: the request codes, callbacks, launched keys and
 * pending results of its registered keys. dispatchResult hands a result (code and data) to the key's callback
 * once per launch, or keeps it as pending when the key has no callback.
 */
public class ResultRegistry {
    public final Map<Integer, String> requestCodeToKey = new HashMap<>();
    public final Map<String, CallbackHolder> keyToCallback = new HashMap<>();
    public final Set<String> launchedKeys = new HashSet<>();
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    public final Map<String, Object> pendingResults = new HashMap<>();

    public final void dispatchResult(int requestCode, int resultCode, Intent data) {
        final String key = requestCodeToKey.get(requestCode);
        if (key == null) {
            return;
        }
        final Instrumentation.ActivityResult result = new Instrumentation.ActivityResult(resultCode, data);
        final CallbackHolder holder = keyToCallback.get(key);
        if (holder == null || holder.callback == null) {
            parsedPendingResults.remove(key);
            pendingResults.put(key, result);
        } else if (launchedKeys.remove(key)) {
            holder.callback.onResult(result);
        }
    }
}
