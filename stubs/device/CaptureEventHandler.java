package device;

import frame.FrameInfo;

/** Stand-in for the camera library's request listener: the capture events of a request it hears of. */
public interface CaptureEventHandler {
    void onAborted(CaptureRequestInfo request);

    void onSequenceCompleted(CaptureRequestInfo request);

    void onSequenceAborted(CaptureRequestInfo request);

    void onStarted(CaptureRequestInfo request, long timestamp, FrameInfo frame);

    void onBufferLost(CaptureRequestInfo request, long timestamp, FrameInfo frame);
}
