/*
 * The two capture modes the shutter button switches between: photo and video.
 */
package com.garteto.garteto_mobile;

enum NativeCameraMode {
    PHOTO,
    VIDEO
}
