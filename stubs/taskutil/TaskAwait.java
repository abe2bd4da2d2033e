package taskutil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Stand-in for the Play services Tasks.await: blocks until the task completes and gives its result, or throws its failure. */
public final class TaskAwait {
    private TaskAwait() {
    }

    public static Object await(Future<?> task) throws ExecutionException, InterruptedException {
        return task.get();
    }
}
