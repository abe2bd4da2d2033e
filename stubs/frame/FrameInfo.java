package frame;

/** Stand-in for the camera library's info of one captured frame, which capture events carry. */
public class FrameInfo {
}
