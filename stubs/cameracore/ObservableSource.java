package cameracore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Stand-in for CameraX's observable: each observer, added for its target, hears of every later value on its own executor. */
public class ObservableSource {
    private final Map<ObservedTarget, Consumer<Object>> observers = new LinkedHashMap<>();

    public synchronized void addObserver(ObservedTarget target, Executor executor, SourceObserver observer) {
        observers.put(target, value -> executor.execute(() -> observer.onChanged(value)));
    }

    public synchronized void setValue(Object value) {
        for (final Consumer<Object> observer : observers.values()) {
            observer.accept(value);
        }
    }
}
