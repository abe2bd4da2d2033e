package cameracore;

/** Stand-in for the camera library's holder of the dispatcher its events are handed to. */
public class DispatchHolder {
    public final Object dispatcher;

    public DispatchHolder(Object dispatcher) {
        this.dispatcher = dispatcher;
    }
}
