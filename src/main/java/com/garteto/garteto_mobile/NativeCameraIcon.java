/*
 * The three icons a NativeCameraIconButton can draw: close, torch and switch camera.
 */
package com.garteto.garteto_mobile;

enum NativeCameraIcon {
    CLOSE,
    TORCH,
    SWITCH_CAMERA
}
