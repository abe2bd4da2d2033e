package app.camera;

import device.DeviceSession;
import kotlinx.coroutines.Deferred;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters sent to one camera's capture session: they are kept per priority, and each change
 * sends all of them as the session's repeating request.
 */
public final class RequestSession
{
    public final DeviceSession camera;
    private final Map<ParameterPriority, Map<Object, Object>> parameters = new EnumMap<>(ParameterPriority.class);

    public RequestSession(final DeviceSession camera) {
        this.camera = camera;
    }

    /** The deferred completes with the sequence id of the request that applied the parameters. */
    public synchronized Deferred setParameters(final Map values, final ParameterPriority priority, final RequestOptions options) {
        parameters.computeIfAbsent(priority, p -> new HashMap<>()).putAll(values);
        final Map<Object, Object> request = new HashMap<>();
        for (final Map<Object, Object> set : parameters.values()) {
            request.putAll(set);
        }
        return camera.setRepeatingRequest(request);
    }
}
