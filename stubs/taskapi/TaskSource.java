package taskapi;

import java.util.concurrent.CompletableFuture;

/** Stand-in for the Play services task completion source: its task completes with a result or an exception. */
public class TaskSource {
    public final CompletableFuture<Object> task = new CompletableFuture<>();

    public void setResult(Object result) {
        task.complete(result);
    }

    public void setException(Exception exception) {
        task.completeExceptionally(exception);
    }
}
