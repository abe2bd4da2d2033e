package org.webrtc;

/** Stand-in for WebRTC's SurfaceTextureHelper: a capturer's surface helper, only kept and handed on here. */
public class SurfaceTextureHelper {
}
