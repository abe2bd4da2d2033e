package activityresult;

/** Stand-in for the androidx activity-result registry's entry of a registered key: its callback. */
public class CallbackHolder {
    public final ResultCallback callback;

    public CallbackHolder(ResultCallback callback) {
        this.callback = callback;
    }
}
