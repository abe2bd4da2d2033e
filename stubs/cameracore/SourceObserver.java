package cameracore;

/** Stand-in for CameraX's Observable.Observer: hears each new value of the source. */
public interface SourceObserver {
    void onChanged(Object value);
}
