package lifecycle;

import java.util.concurrent.CompletableFuture;

/** Stand-in for a CameraX callback-to-future completer: complete() finishes its future. */
public class PendingCompleter extends CompletableFuture<Void> {
    public void complete() {
        complete(null);
    }
}
