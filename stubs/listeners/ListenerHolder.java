package listeners;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Media3's ListenerSet holder of one listener: its release mark, recorded event flags and iteration-finished mark. */
public class ListenerHolder {
    public final Object listener;
    public final Set<Integer> flags = new HashSet<>();
    public boolean released;
    public boolean needsIterationFinishedEvent;

    public ListenerHolder(Object listener) {
        this.listener = listener;
    }
}
