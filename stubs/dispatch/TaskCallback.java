package dispatch;

import handles.TaskHandle;

/** Stand-in for a library task callback: gets the outcome of a dispatched task with its handle. */
public interface TaskCallback {
    void onOutcome(TaskHandle handle, Object outcome);
}
