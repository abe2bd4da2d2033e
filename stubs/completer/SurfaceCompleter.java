package completer;

/** Stand-in for the CameraX completer of a preview surface's release, as the preview keeps it. */
public class SurfaceCompleter {
}
