/**
 * Stand-in for flutter_webrtc's OverlayVideoView, the renderer that shows a video track in the
 * floating call window. There is no WebRTC engine here: a plain View that takes any named track
 * until it is released, and mirrors itself while a mirrored track is bound.
 */
package com.cloudwebrtc.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class OverlayVideoView extends View {
    private boolean released;

    public OverlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Answers whether the track is now bound: a released renderer or a blank id binds nothing. */
    public boolean bindTrack(String trackId, boolean mirror) {
        if (released || trackId == null || trackId.trim().isEmpty()) {
            return false;
        }
        setScaleX(mirror ? -1f : 1f);
        return true;
    }

    public void unbindTrack() {
        setScaleX(1f);
    }

    public void release() {
        unbindTrack();
        released = true;
    }
}
