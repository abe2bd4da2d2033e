package app.camera;

import device.DeviceSession;
import kotlinx.coroutines.Deferred;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters sent to one camera's capture session: each change sends all parameters set so
 * far as the session's repeating request.
 */
public final class RequestSession
{
    public final DeviceSession camera;
    private final Map<Object, Object> parameters = new HashMap<>();

    public RequestSession(final DeviceSession camera) {
        this.camera = camera;
    }

    /** The deferred completes with the sequence id of the request that applied the parameters. */
    public synchronized Deferred setParameters(final Map values, final ParameterPriority priority, final RequestOptions options) {
        parameters.putAll(values);
        return camera.setRepeatingRequest(new HashMap<>(parameters));
    }
}
