/*
 * Tests TaskRunnable kinds, each chosen by its last constructor argument, that work with
 * observers, Flutter results, a task dispatcher, WebRTC capture state, app initialization and
 * preview surface release. Each test builds the collaborators, runs one TaskRunnable inline and
 * checks what changed or what reached the shared got list. App initialization completes a
 * TaskSource whose task is read with a five-second limit, and a failed task is unwrapped from its
 * ExecutionException so the cause can be checked.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import appinit.AppInitializer;
import appinit.InitializeAppResult;
import appinit.OptionsMessage;
import bridge.ResultForwarder;
import cameracore.ObservableSource;
import cameracore.ObservedTarget;
import cameracore.PendingSurface;
import cameracore.SourceObserver;
import com.cloudwebrtc.webrtc.GetUserMediaImpl;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;
import completer.SurfaceCompleter;
import dispatch.TaskCallback;
import dispatch.TaskDispatcher;
import dispatch.TaskRequest;
import handles.TaskHandle;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import lifecycle.PendingCompleter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceTextureHelper;
import preview.TextureViewPreview;
import taskapi.TaskSource;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableJobsTest {
    private final List<Object> got = new ArrayList<>();

    /** Flutter's result and event sink: both record the errors they get. */
    private class Recorder implements MethodChannel.Result, EventChannel.EventSink {
        @Override public void success(Object value) { got.add(value); }
        @Override public void error(String code, String message, Object details) { got.add(code + " " + message + " " + details); }
        @Override public void notImplemented() {}
    }

    @Test
    public void addedObserverHearsLaterChangesOnItsExecutor() {
        ObservableSource source = new ObservableSource();
        List<Runnable> queued = new ArrayList<>();
        // Kind 2 registers the observer with an executor that only queues, so a later change is
        // delivered only when the queued runnable is run.
        new TaskRunnable(source, new ObservedTarget(), (Executor) queued::add, (SourceObserver) got::add, 2).run();
        source.setValue("open");
        // Nothing arrives while the delivery is still queued.
        assertTrue(got.isEmpty());
        queued.get(0).run();
        assertEquals(List.of("open"), got);
    }

    @Test
    public void errorsReachTheFlutterResult() {
        // Kinds 3, 9, 42, 6 and 7 each forward an error to their wrapped recorder; null details
        // arrive as the text null, and the integer 1 as "1".
        new TaskRunnable(new Recorder(), "c3", "m3", "d3", 3).run();
        new TaskRunnable(new ResultForwarder(new Recorder()), "c9", "m9", null, 9).run();
        new TaskRunnable(new ResultForwarder(new Recorder()), "cx", "mx", 1, 42).run();
        new TaskRunnable(new AnyThreadResult(new Recorder()), "c6", "m6", "d6", 6).run();
        new TaskRunnable(new AnyThreadSink(new Recorder()), "c7", "m7", "d7", 7).run();
        assertEquals(List.of("c3 m3 d3", "c9 m9 null", "cx mx 1", "c6 m6 d6", "c7 m7 d7"), got);
    }

    @Test
    public void dispatcherHandsTheKeysOutcomeToTheCallback() {
        TaskHandle handle = new TaskHandle();
        TaskCallback callback = (h, outcome) -> got.add((h == handle) + " " + outcome);
        // Kind 4 asks the dispatcher for key k and hands the callback the same handle plus the
        // outcome "k done".
        new TaskRunnable(new TaskRequest("k"), new TaskDispatcher(key -> key + " done"), callback, handle, 4).run();
        assertEquals(List.of("true k done"), got);
    }

    @Test
    public void capturerAndSurfaceHelperAreKeptUnderTheTrackId() {
        GetUserMediaImpl media = new GetUserMediaImpl();
        GetUserMediaImpl.VideoCapturerInfoEx info = new GetUserMediaImpl.VideoCapturerInfoEx();
        SurfaceTextureHelper helper = new SurfaceTextureHelper();
        // Kind 5 stores the capturer info and surface helper in the media object's maps under the
        // track id.
        new TaskRunnable(media, "track1", info, helper, 5).run();
        assertSame(info, media.videoCapturers.get("track1"));
        assertSame(helper, media.surfaceTextureHelpers.get("track1"));
    }

    /**
     * Project id and auth domain are fixed; only the key and application id vary between tests.
     */
    private static OptionsMessage options(String apiKey, String applicationId) {
        OptionsMessage options = new OptionsMessage();
        options.apiKey = apiKey;
        options.applicationId = applicationId;
        options.projectId = "p1";
        options.authDomain = "auth.example";
        return options;
    }

    /**
     * Runs kind 8 with a new TaskSource and returns it so the caller can read its task.
     */
    private static TaskSource initialize(OptionsMessage options, String name) {
        TaskSource completion = new TaskSource();
        new TaskRunnable(new AppInitializer(RuntimeEnvironment.getApplication()), options, name, completion, 8).run();
        return completion;
    }

    /**
     * Waits up to five seconds; a failed task surfaces as ExecutionException, whose cause is
     * returned, while a success ends the test with an AssertionError.
     */
    private static Throwable failure(TaskSource completion) throws Exception {
        try {
            completion.task.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("completed without failure");
    }

    @Test
    public void appInitializationCompletesWithTheAppsResult() throws Exception {
        InitializeAppResult result = (InitializeAppResult) initialize(options("key", "1:2:android:3"), "main").task.get(5, TimeUnit.SECONDS);
        assertEquals("main", result.name);
        assertEquals("key", result.options.apiKey);
        assertEquals("p1", result.options.projectId);
        assertEquals("auth.example", AppInitializer.customAuthDomains.get("main"));
        // A second initialization under the same name is expected to fail with
        // IllegalStateException.
        assertTrue(failure(initialize(options("key", "1:2:android:3"), "main")) instanceof IllegalStateException);
    }

    @Test
    public void blankKeyOrApplicationIdFailsTheTask() throws Exception {
        // An empty key and a null application id each fail with their own message, and the failed
        // initialization records no auth domain for its name.
        assertEquals("ApiKey must be set.", failure(initialize(options("", "1:2:android:3"), "a")).getMessage());
        assertEquals("ApplicationId must be set.", failure(initialize(options("key", null), "b")).getMessage());
        assertFalse(AppInitializer.customAuthDomains.containsKey("a"));
    }

    @Test
    public void surfaceReleaseClearsOnlyThisRequestsFields() {
        TextureViewPreview preview = new TextureViewPreview();
        PendingCompleter pending = new PendingCompleter();
        SurfaceCompleter completer = new SurfaceCompleter();
        PendingSurface request = new PendingSurface();
        preview.pendingRelease = pending;
        preview.surfaceCompleter = completer;
        preview.surfaceRequest = request;
        // A Surface over a real texture lets the test check that it becomes invalid after release.
        Surface surface = new Surface(new SurfaceTexture(0));
        // Kind 10 releases the surface and, because the completer and request match the preview's
        // current ones, clears all three fields and completes the pending release.
        new TaskRunnable(preview, surface, completer, request, 10).run();
        assertTrue(pending.isDone());
        assertFalse(surface.isValid());
        assertNull(preview.pendingRelease);
        assertNull(preview.surfaceCompleter);
        assertNull(preview.surfaceRequest);

        SurfaceCompleter newer = new SurfaceCompleter();
        PendingSurface newerRequest = new PendingSurface();
        preview.surfaceCompleter = newer;
        preview.surfaceRequest = newerRequest;
        // Running again with the old completer and request leaves the newer fields in place, since
        // they no longer match.
        new TaskRunnable(preview, new Surface(new SurfaceTexture(0)), completer, request, 10).run();
        assertSame(newer, preview.surfaceCompleter);
        assertSame(newerRequest, preview.surfaceRequest);
    }
}
