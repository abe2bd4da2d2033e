package listeners;

/** Stand-in for Media3's ListenerSet.Event: what one listener is told. */
public interface ListenerEvent {
    void invoke(Object listener);
}
