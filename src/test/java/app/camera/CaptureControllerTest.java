/*
 * Tests how the capture controller picks auto-exposure, autofocus and auto-white-balance modes
 * from the camera's advertised modes together with flash, torch, template and overrides, and how
 * it sends them as a repeating request. Each controller is built on fake camera characteristics,
 * an inline executor and a fresh device session, and the tests read the last repeating map that
 * session recorded. Further tests cover a stale request id, a missing or failing session, and how
 * the template is derived from the active use cases.
 */
package app.camera;

import static android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;
import capture.SessionConfig;
import capture.SessionTemplate;
import device.CameraInfo;
import device.CameraProperties;
import device.DeviceSession;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import scopes.ScopeHolder;

@RunWith(RobolectricTestRunner.class)
public class CaptureControllerTest {
    private DeviceSession device;

    /**
     * Builds a controller whose characteristics advertise AE modes 0 to 3 plus the given AF and
     * AWB modes, and keeps its device in the field so tests can read what was sent.
     */
    private CaptureController controller(int[] afModes, int... awbModes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1, 2, 3});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, awbModes);
        // The unconfined dispatcher and direct executor let update run to completion before it
        // returns.
        CoroutineExecutorHolder threading = new CoroutineExecutorHolder(new ScopeHolder(Dispatchers.getUnconfined()), Runnable::run, null);
        CaptureController controller = new CaptureController(threading, new CameraProperties(new CameraInfo(characteristics)));
        device = new DeviceSession();
        controller.session = new RequestSession(device);
        return controller;
    }

    @Test
    public void updateSendsAeAfAwbForFlashAndTemplateThenCompletesPendingJobs() throws Exception {
        CaptureController controller = controller(new int[] {0, 1, 3, 4}, 0, 1);
        controller.flashMode = 1;
        // With flash mode 1 and the default template, the expected map is AE 3, AF 4 and AWB 1,
        // and the returned job must already be complete without error.
        Deferred<?> job = controller.update();
        assertEquals(Map.of(CONTROL_AE_MODE, 3, CONTROL_AF_MODE, 4, CONTROL_AWB_MODE, 1), device.repeating);
        assertTrue(job.isCompleted() && job.getCompletionExceptionOrNull() == null);
        assertTrue(controller.pendingJobs.isEmpty());
        // Template 3 with the torch on moves the expected AE to 1 and AF to 3, both of which are
        // advertised.
        controller.templateType = 3;
        controller.torchEnabled = true;
        controller.update();
        assertEquals(Map.of(CONTROL_AE_MODE, 1, CONTROL_AF_MODE, 3, CONTROL_AWB_MODE, 1), device.repeating);
        controller.torchEnabled = false;
        // Overrides take precedence over the flash, torch and template choice: AE 0 and AF 1 are
        // sent exactly as set.
        controller.aeModeOverride = 0;
        controller.afModeOverride = 1;
        controller.update();
        assertEquals(Map.of(CONTROL_AE_MODE, 0, CONTROL_AF_MODE, 1, CONTROL_AWB_MODE, 1), device.repeating);
    }

    /**
     * Builds a controller with the given AF modes and only AWB 0, updates under template 3 and
     * returns the AF and AWB modes that were sent.
     */
    private Object sentAf(int... afModes) {
        CaptureController controller = controller(afModes, 0);
        controller.templateType = 3;
        controller.update();
        return List.of(device.repeating.get(CONTROL_AF_MODE), device.repeating.get(CONTROL_AWB_MODE));
    }

    @Test
    public void afFallsBackFromThreeToFourToOneToZeroAndAwbToZero() {
        // Each case drops the previously preferred AF mode: with 3 missing, 4 is chosen, then 1,
        // then 0 when no AF modes are advertised at all; AWB is 0 in every case, since 0 is the
        // only AWB mode advertised.
        assertEquals(List.of(List.of(3, 0), List.of(4, 0), List.of(1, 0), List.of(0, 0)),
                List.of(sentAf(0, 1, 3, 4), sentAf(0, 1, 4), sentAf(0, 1), sentAf()));
    }

    @Test
    public void staleRequestIdSendsNothing() {
        CaptureController controller = controller(new int[] {4}, 1);
        controller.update();
        controller.flashMode = 1;
        // A fresh LongRef holds 0, which the test expects to count as stale after the first
        // update, so the coroutine sends nothing and AE stays at the earlier 1 despite the flash
        // change.
        Ref.LongRef stale = new Ref.LongRef();
        new CaptureRequestCoroutine(null, controller, stale).invoke(null, null);
        assertEquals(1, device.repeating.get(CONTROL_AE_MODE));
    }

    @Test
    public void noSessionOrFailingSessionFailsTheController() {
        CaptureController controller = controller(new int[] {4}, 1);
        // Without a session, update returns a job that has already failed with the not-active
        // message, instead of throwing.
        controller.session = null;
        assertEquals("Camera is not active.", controller.update().getCompletionExceptionOrNull().getMessage());
        // A session whose request call throws must also fail the returned job, carrying the thrown
        // message.
        controller.session = new RequestSession(new DeviceSession() {
            @Override public Deferred<Integer> setRepeatingRequest(Map<?, ?> parameters) {
                throw new IllegalStateException("Session closed");
            }
        });
        assertEquals("Session closed", controller.update().getCompletionExceptionOrNull().getMessage());
    }

    /**
     * Clears the recorded map, runs the result-update coroutine for the given use cases and
     * reports the chosen template, with " sent" appended when that pass sent a request.
     */
    private String template(CaptureController controller, SessionConfig... useCases) {
        device.repeating = Map.of();
        new ResultUpdateCoroutine(null, Set.of(useCases), controller).invoke(null, null);
        return controller.templateType + (device.repeating.isEmpty() ? "" : " sent");
    }

    private static SessionConfig config(int template) {
        return new SessionConfig(new SessionTemplate(template));
    }

    @Test
    public void templateComesFromTheUseCasesAndOnlyAChangeUpdates() {
        CaptureController c = controller(new int[] {3, 4}, 1);
        // Trace: 3 is new, so it is sent; the same 3 sends nothing; -1 leads to template 1, which
        // is sent; returning to 3 sends; 3 and 1 together yield 1, sent; a config with no template
        // keeps 1 and sends nothing.
        assertEquals(List.of("3 sent", "3", "1 sent", "3 sent", "1 sent", "1"), List.of(template(c, config(3)), template(c, config(3)),
                template(c, config(-1)), template(c, config(3)), template(c, config(3), config(1)), template(c, new SessionConfig(null))));
    }
}
