package com.cloudwebrtc.webrtc;

import org.webrtc.SurfaceTextureHelper;

import java.util.HashMap;

/** Stand-in for flutter_webrtc's GetUserMediaImpl: the video capturers and surface helpers it keeps by track id. */
public class GetUserMediaImpl {
    public final HashMap<String, VideoCapturerInfoEx> videoCapturers = new HashMap<>();
    public final HashMap<String, SurfaceTextureHelper> surfaceTextureHelpers = new HashMap<>();

    /** Keeps a started capturer and its surface helper under the track id. */
    public static void keepCapturer(GetUserMediaImpl impl, String trackId, VideoCapturerInfoEx info, SurfaceTextureHelper helper) {
        impl.videoCapturers.put(trackId, info);
        impl.surfaceTextureHelpers.put(trackId, helper);
    }

    /** Stand-in for the capturer info flutter_webrtc keeps per video track. */
    public static class VideoCapturerInfoEx {
    }
}
