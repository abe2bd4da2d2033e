package capture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for CameraX's validating session-config builder: session configs are valid together when they ask for at most one capture template. */
public class ConfigCheck {
    private final Set<Integer> templates = new HashSet<>();

    public ConfigCheck(Collection<?> configs) {
        for (final Object config : configs) {
            final SessionTemplate template = ((SessionConfig) config).template;
            if (template != null) {
                templates.add(template.templateId);
            }
        }
    }

    public boolean isValid() {
        return templates.size() <= 1;
    }
}
