package events;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for a second bundled copy of Media3's ListenerSet holder: its release mark, recorded event flags and iteration-finished mark. */
public class ListenerEntry {
    public final Object listener;
    public final Set<Integer> flags = new HashSet<>();
    public boolean released;
    public boolean needsIterationFinishedEvent;

    public ListenerEntry(Object listener) {
        this.listener = listener;
    }
}
