package cameracore;

/** Stand-in for CameraX's surface request, as the preview keeps it while its surface is in use. */
public class PendingSurface {
}
