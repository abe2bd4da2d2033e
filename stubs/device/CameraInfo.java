package device;

import android.hardware.camera2.CameraCharacteristics;

/** Stand-in for the camera library's metadata of one camera: the CameraCharacteristics the camera reports. */
public class CameraInfo {
    public final CameraCharacteristics characteristics;

    public CameraInfo(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }
}
