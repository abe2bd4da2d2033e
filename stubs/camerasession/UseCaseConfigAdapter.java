package camerasession;

import java.util.Set;

import capture.ConfigCheck;
import capture.SessionConfig;
import capture.SessionTemplate;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Stand-in for the camera library's adapter over the session configs of a set of use cases (each
 * given by its SessionConfig): whether they are valid together, and the one session config they
 * make, both worked out on first use.
 */
public class UseCaseConfigAdapter {
    public final Lazy validity;
    public final Lazy sessionConfig;

    public UseCaseConfigAdapter(Set<?> useCases, boolean primary) {
        validity = LazyKt.lazy(() -> new ConfigCheck(useCases));
        sessionConfig = LazyKt.lazy(() -> {
            SessionTemplate template = null;
            for (final Object useCase : useCases) {
                template = ((SessionConfig) useCase).template;
                if (template != null) {
                    break;
                }
            }
            return new SessionConfig(template);
        });
    }
}
