package app.camera;

/** Tracks what a request session's use cases use: attached when the session starts, reset when it ends. */
public interface UseCaseTracker
{
    void attach(RequestSession session);

    void reset();
}
