package capture;

/** Stand-in for a CameraX session config: the capture template it asks for (null when none). */
public class SessionConfig {
    public final SessionTemplate template;

    public SessionConfig(SessionTemplate template) {
        this.template = template;
    }
}
