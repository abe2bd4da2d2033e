package camerautil;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;

import java.util.ArrayList;
import java.util.List;

import device.CameraInfo;

/** Stand-in for the camera library's control-mode helpers: the AE, AF and AWB modes a camera lists in its CameraCharacteristics. */
public final class ControlModes {
    private ControlModes() {
    }

    /** The wanted AE mode when the camera lists it, else ON when listed, else OFF. */
    public static int resolveAeMode(CameraInfo info, int mode) {
        final List<Integer> modes = modes(info, CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes.contains(mode)) {
            return mode;
        }
        return modes.contains(CameraMetadata.CONTROL_AE_MODE_ON) ? CameraMetadata.CONTROL_AE_MODE_ON : CameraMetadata.CONTROL_AE_MODE_OFF;
    }

    public static List<Integer> afModes(CameraInfo info) {
        return modes(info, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    }

    public static List<Integer> awbModes(CameraInfo info) {
        return modes(info, CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    }

    private static List<Integer> modes(CameraInfo info, CameraCharacteristics.Key<int[]> key) {
        final List<Integer> list = new ArrayList<>();
        final int[] modes = info.characteristics.get(key);
        if (modes != null) {
            for (final int mode : modes) {
                list.add(mode);
            }
        }
        return list;
    }
}
