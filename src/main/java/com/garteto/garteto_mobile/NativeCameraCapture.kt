/*
 * Holds one finished camera capture: its media file, type, MIME type, optional size, duration and
 * thumbnail.
 */
package com.garteto.garteto_mobile

import java.io.File

internal data class NativeCameraCapture(
    val file: File,
    val mediaType: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val thumbnail: File?,
)
