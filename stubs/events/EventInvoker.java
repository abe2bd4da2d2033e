package events;

/** Stand-in for a second bundled copy of Media3's ListenerSet.Event: what one listener is told. */
public interface EventInvoker {
    void invoke(Object listener);
}
