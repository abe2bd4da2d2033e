package results;

/** Stand-in for androidx activity's SynchronousResult: a result known when the launch is asked for. */
public class SynchronousResult {
    public final Object value;

    public SynchronousResult(Object value) {
        this.value = value;
    }
}
