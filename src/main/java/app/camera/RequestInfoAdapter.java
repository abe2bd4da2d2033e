package app.camera;

import device.CaptureRequestInfo;

/** Hands a capture request's info to CaptureListener callbacks as their capture result. */
public final class RequestInfoAdapter
{
    public final CaptureRequestInfo info;

    private RequestInfoAdapter(final CaptureRequestInfo info) {
        this.info = info;
    }

    public static RequestInfoAdapter wrap(final CaptureRequestInfo info) {
        return new RequestInfoAdapter(info);
    }
}
