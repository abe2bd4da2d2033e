package app.camera;

import kotlin.Unit;
import kotlin.ResultKt;
import camerasession.UseCaseConfigAdapter;
import capture.ConfigCheck;
import capture.SessionConfig;
import capture.SessionTemplate;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import java.util.Set;

/**
 * Works out the capture template for the given use cases and pushes it to the controller only when
 * it differs from the current one.
 */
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
    public final Object invoke(final Object o, final Object o2) {
        // Each call builds a fresh instance from the same ids and controller before running the
        // body.
        return ((ResultUpdateCoroutine)this.create((CoroutineScope)o, (Continuation)o2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Object o, final Continuation continuation) {
        return new ResultUpdateCoroutine(continuation, this.ids, this.controller);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons coroutine_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        // An empty id set leaves the controller's template untouched.
        if (!this.ids.isEmpty()) {
            final Set set = this.ids;
            int changed = 1;
            final UseCaseConfigAdapter adapter = new UseCaseConfigAdapter(set, true);
            final boolean valid = ((ConfigCheck) adapter.validity.getValue()).isValid();
            Integer templateId = null;
            final SessionConfig sessionConfig;
            // An invalid configuration gives no session config, which forces the fallback template
            // below.
            if (valid) {
                sessionConfig = (SessionConfig) adapter.sessionConfig.getValue();
            }
            else {
                sessionConfig = null;
            }
            // The template falls back to 1 when the config is invalid, has no template, or its id
            // is -1. For example, id 3 gives 3, and id -1 gives 1.
            int intValue;
            if (sessionConfig != null) {
                final SessionTemplate template = sessionConfig.template;
                if (template != null) {
                    final int c = template.templateId;
                    final Integer value = c;
                    // -1 means no template was set
                    if (c != -1) {
                        templateId = value;
                    }
                    if (templateId != null) {
                        intValue = templateId;
                    }
                    else {
                        intValue = 1;
                    }
                }
                else {
                    intValue = 1;
                }
            }
            else {
                intValue = 1;
            }
            CaptureController controller;
            // Compare and set happen under the lock. update() runs outside it, and only on a real
            // change, so an unchanged template triggers no update.
            synchronized (this.controller.lock) {
                controller = this.controller;
                if (controller.templateType != intValue) {
                    controller.templateType = intValue;
                }
                else {
                    changed = 0;
                }
            }
            if (changed != 0) {
                controller.update();
            }
        }
        return Unit.INSTANCE;
    }
}
