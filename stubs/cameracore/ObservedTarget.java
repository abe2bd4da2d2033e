package cameracore;

/** Stand-in for the CameraX party an observer is added for; a later observer for the same target takes the earlier one's place. */
public class ObservedTarget {
}
