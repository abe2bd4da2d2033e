package dispatch;

/** Stand-in for a library task request: the key its task is dispatched under. */
public class TaskRequest {
    public final String key;

    public TaskRequest(String key) {
        this.key = key;
    }
}
