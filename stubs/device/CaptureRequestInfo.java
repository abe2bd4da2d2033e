package device;

/** Stand-in for the camera library's metadata of one capture request, which capture events carry. */
public class CaptureRequestInfo {
}
