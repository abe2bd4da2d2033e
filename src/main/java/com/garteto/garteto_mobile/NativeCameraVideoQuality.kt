/*
 * Pairs a VideoQuality with a label, rank and frame rate; displayLabel joins label and fps, so
 * 720p and 30 give "720p · 30".
 */
package com.garteto.garteto_mobile

import video.VideoQuality

internal data class NativeCameraVideoQuality(
    val quality: VideoQuality,
    val label: String,
    val rank: Int,
    val fps: Int,
) {
    val displayLabel: String
        get() = "$label · $fps"
}
