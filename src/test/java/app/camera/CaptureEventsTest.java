/*
 * Checks that each small runnable wrapper delivers exactly one capture event to its target when
 * run. A type index given to the shared runnable classes picks which callback fires, so the tests
 * run each index once and compare the ordered list of recorded calls. The three tests cover the
 * device event handler, the camera2 capture callback wrapper, and the listener and dispatcher
 * routes.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import cameracore.DispatchHolder;
import camerasession.CaptureCallbackWrapper;
import capture.CaptureListener;
import device.CaptureEventHandler;
import device.CaptureRequestInfo;
import dispatchers.EventTarget;
import frame.FrameInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTotalCaptureResult;

@RunWith(RobolectricTestRunner.class)
public class CaptureEventsTest {
    /**
     * Every callback appends a list of its event name and arguments here, so a single equality
     * check verifies both order and payload.
     */
    private final List<Object> got = new ArrayList<>();
    private final CaptureRequestInfo request = new CaptureRequestInfo();

    @Test
    public void handlerHearsEachCaptureEvent() {
        FrameInfo frame = new FrameInfo();
        CaptureEventHandler handler = new CaptureEventHandler() {
            @Override public void onAborted(CaptureRequestInfo r) { got.add(List.of("aborted", r)); }
            @Override public void onSequenceCompleted(CaptureRequestInfo r) { got.add(List.of("completed", r)); }
            @Override public void onSequenceAborted(CaptureRequestInfo r) { got.add(List.of("sequence aborted", r)); }
            @Override public void onStarted(CaptureRequestInfo r, long t, FrameInfo f) { got.add(List.of("started", r, t, f)); }
            @Override public void onBufferLost(CaptureRequestInfo r, long t, FrameInfo f) { got.add(List.of("lost", r, t, f)); }
        };
        // Types 0, 1 and 2 select aborted, sequence completed and sequence aborted, in that order,
        // as the expected list below shows.
        for (int type = 0; type < 3; type++) {
            new CallbackRunnable(handler, request, type).run();
        }
        // The timed variant picks started for type 0 and buffer lost for type 1, passing the
        // timestamp and frame through.
        new TimedCallbackRunnable(handler, request, 7L, frame, 0).run();
        new TimedCallbackRunnable(handler, request, 8L, frame, 1).run();
        assertEquals(List.of(List.of("aborted", request), List.of("completed", request), List.of("sequence aborted", request),
                List.of("started", request, 7L, frame), List.of("lost", request, 8L, frame)), got);
    }

    @Test
    public void cameraCallbackHearsProgressCompletionAndFailure() {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        // The failure is built directly so the same object can be matched in the recorded list.
        CaptureFailure failure = new CaptureFailure(null, CaptureFailure.REASON_ERROR, false, 1, 2L, null);
        CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureProgressed(CameraCaptureSession s, CaptureRequest q, CaptureResult r) { got.add(List.of("progressed", r)); }
            @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest q, TotalCaptureResult r) { got.add(List.of("completed", r)); }
            @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest q, CaptureFailure f) { got.add(List.of("failed", f)); }
        });
        // The same result reaches progress through CaptureProgressRunnable and completion through
        // TaskRunnable type 0, while type 1 with a failure reaches onCaptureFailed.
        new CaptureProgressRunnable(wrapper, null, null, result, 0).run();
        new TaskRunnable(wrapper, null, null, result, 0).run();
        new TaskRunnable(wrapper, null, null, failure, 1).run();
        assertEquals(List.of(List.of("progressed", result), List.of("completed", result), List.of("failed", failure)), got);
    }

    @Test
    public void listenerGetsTheWrappedRequestAndDispatcherItsEvent() {
        CaptureListener listener = new CaptureListener() {
            // Unwraps the adapter so the recorded entry can be compared with the original request
            // info.
            @Override public void dispatch(Object result, int id) { got.add(List.of(((RequestInfoAdapter) result).info, id)); }
        };
        new EventDispatchRunnable(listener, RequestInfoAdapter.wrap(request), request, 5).run();
        // This overload sends value 6 and the frame payload through the dispatch holder to its
        // target.
        new EventDispatchRunnable(6, 1, new DispatchHolder((EventTarget) (value, payload) -> got.add(List.of(value, payload))), "frame").run();
        assertEquals(List.of(List.of(request, 5), List.of(6, "frame")), got);
    }
}
