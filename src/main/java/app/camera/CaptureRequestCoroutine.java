package app.camera;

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
import kotlinx.coroutines.CoroutineScope;
import device.CameraInfo;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * Sends AE, AF and AWB modes for the request id held in params to the controller's session.
 */
public final class CaptureRequestCoroutine extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final CaptureController controller;
    public final Ref.LongRef params;

    public CaptureRequestCoroutine(final Continuation continuation, final CaptureController controller, final Ref.LongRef params) {
        super(2, continuation);
        this.controller = controller;
        this.params = params;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        return ((CaptureRequestCoroutine)this.create((CoroutineScope)o, (Continuation)o2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Object o, final Continuation continuation) {
        return new CaptureRequestCoroutine(continuation, this.controller, this.params);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons coroutine_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        final CaptureController controller = this.controller;
        final long a = this.params.element;
        final int enabled = 1;
        final Integer one = 1;
        final RequestSession session = controller.session;
        // With no session, the controller is failed and no parameters are sent.
        if (session == null) {
            controller.fail(new CameraStateException("Camera is not active."));
        }
        else {
            int current;
            synchronized (controller.lock) {
                // The id is read under the lock so that a request started concurrently is seen
                // consistently.
                current = a == controller.requestId ? 1 : 0;
            }
            // Only the latest request gets its parameters applied.
            if (current != 0) {
                int flashMode;
                int templateType;
                boolean torchEnabled;
                Integer aeModeOverride;
                Integer afModeOverride;
                // All five fields are read in one lock so they form a single consistent snapshot.
                synchronized (controller.lock) {
                    flashMode = controller.flashMode;
                    templateType = controller.templateType;
                    torchEnabled = controller.torchEnabled;
                    aeModeOverride = controller.aeModeOverride;
                    afModeOverride = controller.afModeOverride;
                }
                final int aeMode = controller.computeAeMode(flashMode, torchEnabled, aeModeOverride);
                int afMode = 4;
                int intValue;
                // AF priority: the override wins, template 3 asks for mode 3, and anything else
                // asks for 4.
                if (afModeOverride != null) {
                    intValue = afModeOverride;
                }
                else if (templateType != 1 && templateType == 3) {
                    intValue = 3;
                }
                else {
                    intValue = 4;
                }
                final CaptureRequest.Key<Integer> aeKey = CaptureRequest.CONTROL_AE_MODE;
                final Integer aeValue = ControlModes.resolveAeMode(controller.properties.metadata, aeMode);
                final Pair f2 = new Pair(aeKey, aeValue);
                final CaptureRequest.Key<Integer> afKey = CaptureRequest.CONTROL_AF_MODE;
                final CameraInfo b3 = controller.properties.metadata;
                Intrinsics.checkNotNullParameter(b3, "<this>");
                // Unsupported modes fall back to 4, then 1, then 0. For example, wanting 3 with
                // only {0, 1} supported gives 1.
                if (ControlModes.afModes(b3).contains(intValue)) {
                    afMode = intValue;
                }
                else if (!ControlModes.afModes(b3).contains(4)) {
                    afMode = ControlModes.afModes(b3).contains(one) ? 1 : 0;
                }
                final Integer afValue = afMode;
                final Pair f3 = new Pair(afKey, afValue);
                final CaptureRequest.Key<Integer> awbKey = CaptureRequest.CONTROL_AWB_MODE;
                final CameraInfo b4 = controller.properties.metadata;
                Intrinsics.checkNotNullParameter(b4, "<this>");
                // AWB is 1 when the camera lists it, otherwise 0.
                final int awbMode = !ControlModes.awbModes(b4).contains(one) && !ControlModes.awbModes(b4).contains(one) ? 0 : enabled;
                final Pair[] pairs = new Pair[3];
                pairs[0] = f2;
                pairs[1] = f3;
                final Integer awbValue = awbMode;
                pairs[2] = new Pair(awbKey, awbValue);
                // The map always holds exactly the three keys AE, AF and AWB.
                final Map build = MapsKt.mapOf(pairs);
                try {
                    final Deferred deferred = session.setParameters(build, ParameterPriority.DEFAULT, RequestOptions.defaults);
                    List jobs;
                    synchronized (controller.lock) {
                        // Pending jobs are read under the lock and handed to the handler, which
                        // runs when the parameters are applied.
                        jobs = CollectionsKt.toList(controller.pendingJobs);
                    }
                    final JobsCompletionHandler handler = new JobsCompletionHandler(0, jobs, controller);
                    ((JobSupport) deferred).invokeOnCompletion(handler);
                }
                catch (Exception ex) {
                    // A failure from setParameters fails the controller rather than propagating
                    // out of the coroutine.
                    controller.fail(ex);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
