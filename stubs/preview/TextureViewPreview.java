package preview;

import cameracore.PendingSurface;
import completer.SurfaceCompleter;
import lifecycle.PendingCompleter;

/** Stand-in for CameraX's TextureView preview: the release completer, surface completer and surface request it holds. */
public class TextureViewPreview {
    public PendingCompleter pendingRelease;
    public SurfaceCompleter surfaceCompleter;
    public PendingSurface surfaceRequest;
}
