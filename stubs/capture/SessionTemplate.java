package capture;

/** Stand-in for the capture template of a CameraX session config; -1 when none was set. */
public class SessionTemplate {
    public final int templateId;

    public SessionTemplate(int templateId) {
        this.templateId = templateId;
    }
}
