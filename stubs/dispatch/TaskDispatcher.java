package dispatch;

import handles.TaskHandle;

import java.util.function.Function;

/** Stand-in for a library task dispatcher: runs the work for a key and hands its outcome to the callback. */
public class TaskDispatcher {
    private final Function<String, Object> work;

    public TaskDispatcher(Function<String, Object> work) {
        this.work = work;
    }

    public void dispatch(String key, TaskCallback callback, TaskHandle handle) {
        callback.onOutcome(handle, work.apply(key));
    }
}
