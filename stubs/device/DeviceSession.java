package device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Deferred;

/**
 * Stand-in for the camera device's capture session (a device that can't be had): it runs one
 * repeating request; a new one replaces it at once (the device's next frame) and its deferred
 * completes with the request's sequence id.
 */
public class DeviceSession {
    public volatile Map<Object, Object> repeating = Collections.emptyMap();
    private int sequenceId;

    public synchronized Deferred<Integer> setRepeatingRequest(Map<?, ?> parameters) {
        repeating = new HashMap<>(parameters);
        return CompletableDeferredKt.CompletableDeferred(++sequenceId);
    }
}
