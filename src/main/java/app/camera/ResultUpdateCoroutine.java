/*
 * Suspend block that derives a capture template type from a set of ids and stores it on a
 * CaptureController, calling update only when the stored value changes. A UseCaseConfigAdapter
 * built from the ids supplies validity. When the config is valid, it also supplies the session
 * config whose template id is used.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

import kotlin.Unit;
import kotlin.ResultKt;
import camerasession.UseCaseConfigAdapter;
import capture.ConfigCheck;
import capture.SessionConfig;
import capture.SessionTemplate;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.util.Set;

public final class ResultUpdateCoroutine extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final Set ids;
    public final CaptureController controller;

    public ResultUpdateCoroutine(final Continuation continuation, final Set ids, final CaptureController controller) {
        super(2, continuation);
        this.ids = ids;
        this.controller = controller;
    }

    @Override
    public final Object invoke(final Object scope, final Object continuation) {
        // Each call creates a new instance sharing ids and controller and runs it with Unit.
        return ((ResultUpdateCoroutine)this.create(scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Object scope, final Continuation continuation) {
        return new ResultUpdateCoroutine(continuation, this.ids, this.controller);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        ResultKt.throwOnFailure(result);
        // An empty set leaves the controller untouched, and update is not called.
        if (!this.ids.isEmpty()) {
            // Assumed true and cleared only when the stored template already matches.
            boolean changed = true;
            final UseCaseConfigAdapter adapter = new UseCaseConfigAdapter(this.ids, true);
            final boolean valid = ((ConfigCheck) adapter.validity.getValue()).isValid();
            Integer templateId = null;
            final SessionConfig sessionConfig;
            if (valid) {
                // The session config is read only after validity passes; an invalid config goes
                // down the preview path.
                sessionConfig = (SessionConfig) adapter.sessionConfig.getValue();
            }
            else {
                sessionConfig = null;
            }
            // The template falls back to preview (1) when the config is invalid, has no template,
            // or its id is -1. For example, id 3 gives 3, and id -1 gives 1.
            int templateType;
            if (sessionConfig != null) {
                final SessionTemplate template = sessionConfig.template;
                if (template != null) {
                    final int id = template.templateId;
                    // -1 means no template was set
                    if (id != -1) {
                        templateId = id;
                    }
                    if (templateId != null) {
                        templateType = templateId;
                    }
                    else {
                        templateType = CameraDevice.TEMPLATE_PREVIEW;
                    }
                }
                else {
                    templateType = CameraDevice.TEMPLATE_PREVIEW;
                }
            }
            else {
                templateType = CameraDevice.TEMPLATE_PREVIEW;
            }
            final CaptureController controller = this.controller;
            // Compare and write happen under the lock, so two runs cannot both see the old value
            // and both report a change.
            synchronized (controller.lock) {
                if (controller.templateType != templateType) {
                    controller.templateType = templateType;
                }
                else {
                    changed = false;
                }
            }
            // update runs outside the lock. For example, a stored 1 and a derived 3 writes 3 and
            // calls update; a stored 3 and a derived 3 skips it.
            if (changed) {
                controller.update();
            }
        }
        return Unit.INSTANCE;
    }
}
