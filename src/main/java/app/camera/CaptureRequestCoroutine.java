/*
 * Suspend block that pushes the current AE, AF and AWB modes to the active request session of a
 * CaptureController. It reads the request id from the shared LongRef when it runs and compares it
 * with the controller's requestId. Only on a match does it snapshot the mode fields under the
 * controller lock, turn them into modes the camera supports, and call setParameters. When that
 * call's deferred completes, a JobsCompletionHandler gets a copy of the controller's pending jobs
 * taken at that moment. Failures, including a missing session, go to controller.fail rather than
 * being thrown.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import kotlin.Pair;
import kotlin.Unit;
import cameracore.CameraStateException;
import kotlin.ResultKt;
import camerautil.ControlModes;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.JobSupport;
import device.CameraInfo;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

public final class CaptureRequestCoroutine extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final CaptureController controller;
    /**
     * Shared holder whose element is read only when invokeSuspend runs, so the value present at
     * that moment is the one compared.
     */
    public final Ref.LongRef params;

    public CaptureRequestCoroutine(final Continuation continuation, final CaptureController controller, final Ref.LongRef params) {
        super(2, continuation);
        this.controller = controller;
        this.params = params;
    }

    @Override
    public final Object invoke(final Object scope, final Object continuation) {
        // Builds a fresh instance for this call and starts it with Unit, so each invocation has
        // its own coroutine state.
        return ((CaptureRequestCoroutine)this.create(scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Object scope, final Continuation continuation) {
        return new CaptureRequestCoroutine(continuation, this.controller, this.params);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        // Rethrows if the resumed result is a failure; coming from invoke it is Unit, which
        // passes.
        ResultKt.throwOnFailure(result);
        final CaptureController controller = this.controller;
        final long id = this.params.element;
        final RequestSession session = controller.session;
        if (session == null) {
            // No parameters are sent and nothing is thrown; the error goes to the controller.
            controller.fail(new CameraStateException("Camera is not active."));
        }
        else {
            boolean current;
            synchronized (controller.lock) {
                current = id == controller.requestId;
            }
            // Only the latest request gets its parameters applied.
            if (current) {
                int flashMode;
                int templateType;
                boolean torchEnabled;
                Integer aeModeOverride;
                Integer afModeOverride;
                synchronized (controller.lock) {
                    // All five fields are copied under one lock so they form a consistent set; the
                    // mode work below then runs without holding it.
                    flashMode = controller.flashMode;
                    templateType = controller.templateType;
                    torchEnabled = controller.torchEnabled;
                    aeModeOverride = controller.aeModeOverride;
                    afModeOverride = controller.afModeOverride;
                }
                final int aeMode = controller.computeAeMode(flashMode, torchEnabled, aeModeOverride);
                // Kept as the result when the wanted mode is unsupported but continuous picture is
                // supported. For example, wanting continuous video on a camera that lists
                // continuous picture gives continuous picture.
                int afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                int wantedAfMode;
                // AF priority: the override wins, the record template asks for continuous video, and
                // anything else asks for continuous picture.
                if (afModeOverride != null) {
                    wantedAfMode = afModeOverride;
                }
                else if (templateType == CameraDevice.TEMPLATE_RECORD) {
                    wantedAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                }
                else {
                    wantedAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                }
                final CaptureRequest.Key<Integer> aeKey = CaptureRequest.CONTROL_AE_MODE;
                // The requested AE mode is passed through resolveAeMode with the camera metadata
                // before it goes into the map.
                final Integer aeValue = ControlModes.resolveAeMode(controller.properties.metadata, aeMode);
                final Pair aePair = new Pair(aeKey, aeValue);
                final CaptureRequest.Key<Integer> afKey = CaptureRequest.CONTROL_AF_MODE;
                final CameraInfo metadata = controller.properties.metadata;
                Intrinsics.checkNotNullParameter(metadata, "<this>");
                // Unsupported modes fall back to continuous picture, then auto, then off. For example,
                // wanting continuous video with only off and auto supported gives auto.
                if (ControlModes.afModes(metadata).contains(wantedAfMode)) {
                    afMode = wantedAfMode;
                }
                else if (!ControlModes.afModes(metadata).contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                    afMode = ControlModes.afModes(metadata).contains(CaptureRequest.CONTROL_AF_MODE_AUTO) ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_OFF;
                }
                final Pair afPair = new Pair(afKey, afMode);
                final CaptureRequest.Key<Integer> awbKey = CaptureRequest.CONTROL_AWB_MODE;
                // AWB is auto when the camera lists it, otherwise off.
                final int awbMode = ControlModes.awbModes(metadata).contains(CaptureRequest.CONTROL_AWB_MODE_AUTO) ? CaptureRequest.CONTROL_AWB_MODE_AUTO : CaptureRequest.CONTROL_AWB_MODE_OFF;
                final Pair[] pairs = new Pair[3];
                pairs[0] = aePair;
                pairs[1] = afPair;
                pairs[2] = new Pair(awbKey, awbMode);
                final Map parameters = MapsKt.mapOf(pairs);
                try {
                    final Deferred deferred = session.setParameters(parameters, ParameterPriority.DEFAULT, RequestOptions.defaults);
                    List jobs;
                    synchronized (controller.lock) {
                        // Copied under the lock so jobs added or removed later do not change the
                        // list the handler sees.
                        jobs = CollectionsKt.toList(controller.pendingJobs);
                    }
                    final JobsCompletionHandler handler = new JobsCompletionHandler(0, jobs, controller);
                    ((JobSupport) deferred).invokeOnCompletion(handler);
                }
                catch (Exception ex) {
                    // Any exception thrown while sending the parameters or attaching the handler
                    // is reported here instead of escaping the coroutine.
                    controller.fail(ex);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
