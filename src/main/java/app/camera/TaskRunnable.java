/*
 * Packs up to four objects so that a call made on one thread can be replayed later on an executor,
 * with the type choosing what the objects mean and which call is made. The cases cover camera2
 * capture completion and failure, adding an observer to a source, and sending an error to a
 * Flutter method result or similar sinks. They also cover dispatching a task, keeping a video
 * capturer, initializing an app from options, and releasing a preview surface. Each case casts the
 * stored objects to the types it expects, so objects packed for another case fail with a
 * ClassCastException.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.view.Surface;

import appcore.AppInstance;
import appcore.AppOptions;
import appinit.AppInitTask;
import appinit.AppInitializer;
import appinit.InitializeAppResult;
import appinit.OptionsMessage;
import bridge.ResultForwarder;
import cameracore.ObservableSource;
import cameracore.ObservedTarget;
import cameracore.PendingSurface;
import cameracore.SourceObserver;
import camerasession.CaptureCallbackWrapper;
import io.flutter.plugin.common.MethodChannel;
import checks.Checks;
import completer.SurfaceCompleter;
import dispatch.TaskCallback;
import dispatch.TaskDispatcher;
import dispatch.TaskRequest;
import handles.TaskHandle;
import lifecycle.PendingCompleter;
import logging.Logger;
import preview.TextureViewPreview;
import taskapi.TaskSource;
import taskutil.TaskAwait;

import com.cloudwebrtc.webrtc.GetUserMediaImpl;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.HashMap;
import java.util.concurrent.Executor;

import org.webrtc.SurfaceTextureHelper;

// Runs one of several deferred callbacks, selected by type.
public final class TaskRunnable implements Runnable {
    public final int type;
    /**
     * These fields are typed as Object so one class fits every case; their real types are fixed
     * only by the case that reads them.
     */
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(final Object target, final Object first, final Object second, final Object third, final int type) {
        this.type = type;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                final CaptureCallbackWrapper wrapper = (CaptureCallbackWrapper) this.target;
                final CameraCaptureSession cameraCaptureSession = (CameraCaptureSession) this.first;
                final CaptureRequest captureRequest = (CaptureRequest) this.second;
                final TotalCaptureResult totalCaptureResult = (TotalCaptureResult) this.third;
                // Types 0 and 1 unwrap the camera2 callback from the wrapper and pass the session,
                // request and result or failure through unchanged.
                wrapper.callback.onCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
                return;
            }
            case 1: {
                final CaptureCallbackWrapper wrapper = (CaptureCallbackWrapper) this.target;
                final CameraCaptureSession cameraCaptureSession = (CameraCaptureSession) this.first;
                final CaptureRequest captureRequest = (CaptureRequest) this.second;
                final CaptureFailure captureFailure = (CaptureFailure) this.third;
                wrapper.callback.onCaptureFailed(cameraCaptureSession, captureRequest, captureFailure);
                return;
            }
            case 2: {
                final ObservableSource source = (ObservableSource) this.target;
                final ObservedTarget observedTarget = (ObservedTarget) this.first;
                final Executor executor = (Executor) this.second;
                final SourceObserver observer = (SourceObserver) this.third;
                // Arguments are forwarded in stored order: first as the observed target, second as
                // the executor, third as the observer.
                source.addObserver(observedTarget, executor, observer);
                return;
            }
            case 3: {
                final MethodChannel.Result methodResult = (MethodChannel.Result) this.target;
                final String code = (String) this.first;
                final String message = (String) this.second;
                // third is passed as the error details object, which can be of any type.
                methodResult.error(code, message, this.third);
                return;
            }
            case 4: {
                final TaskRequest request = (TaskRequest) this.target;
                final TaskCallback callback = (TaskCallback) this.second;
                final TaskHandle handle = (TaskHandle) this.third;
                ((TaskDispatcher) this.first).dispatch(request.key, callback, handle);
                return;
            }
            case 5: {
                final GetUserMediaImpl getUserMediaImpl = (GetUserMediaImpl) this.target;
                final String trackId = (String) this.first;
                final GetUserMediaImpl.VideoCapturerInfoEx videoCapturerInfoEx = (GetUserMediaImpl.VideoCapturerInfoEx) this.second;
                final SurfaceTextureHelper surfaceTextureHelper = (SurfaceTextureHelper) this.third;
                GetUserMediaImpl.keepCapturer(getUserMediaImpl, trackId, videoCapturerInfoEx, surfaceTextureHelper);
                return;
            }
            case 6: {
                final AnyThreadResult anyThreadResult = (AnyThreadResult) this.target;
                final String code = (String) this.first;
                final String message = (String) this.second;
                // Types 6 and 7 go through static sendError helpers that take the result or sink
                // as their first argument.
                AnyThreadResult.sendError(anyThreadResult, code, message, this.third);
                return;
            }
            case 7: {
                final AnyThreadSink anyThreadSink = (AnyThreadSink) this.target;
                final String code = (String) this.first;
                final String message = (String) this.second;
                AnyThreadSink.sendError(anyThreadSink, code, message, this.third);
                return;
            }
            case 8: {
                final AppInitializer initializer = (AppInitializer) this.target;
                final OptionsMessage options = (OptionsMessage) this.first;
                final String appName = (String) this.second;
                final TaskSource completion = (TaskSource) this.third;
                final HashMap customAuthDomains = AppInitializer.customAuthDomains;
                // getClass throws a NullPointerException when initializer is null, before any
                // option is read.
                initializer.getClass();
                try {
                    final String apiKey = options.apiKey;
                    // If checkNotEmpty throws for a missing api key or application id, the catch
                    // below sets that exception on completion.
                    Checks.checkNotEmpty(apiKey, "ApiKey must be set.");
                    final String applicationId = options.applicationId;
                    Checks.checkNotEmpty(applicationId, "ApplicationId must be set.");
                    final AppOptions appOptions = new AppOptions(applicationId, apiKey, options.databaseUrl, options.trackingId, options.messagingSenderId, options.storageBucket, options.projectId);
                    try {
                        // Looper.prepare throws when the thread already has a looper; the empty
                        // catch lets such a thread carry on.
                        Looper.prepare();
                    }
                    catch (Exception ex) {}
                    final String authDomain = options.authDomain;
                    if (authDomain != null) {
                        // The auth domain is recorded per app name in the shared static map only
                        // when the options carry one.
                        AppInitializer.customAuthDomains.put(appName, authDomain);
                    }
                    final AppInstance app = AppInstance.initialize(initializer.applicationContext, appName, appOptions);
                    final TaskSource end = new TaskSource();
                    // A second step runs on the cached thread pool with the new app and its own
                    // TaskSource, and the awaited result of that task becomes completion's result.
                    FlutterFirebasePlugin.cachedThreadPool.execute(new AppInitTask(initializer, app, end));
                    completion.setResult((InitializeAppResult) TaskAwait.await(end.task));
                }
                catch (Exception ex2) {
                    // Any exception in the steps above, including one from awaiting the init task,
                    // settles completion with that exception instead of propagating.
                    completion.setException(ex2);
                }
                return;
            }
            case 9: {
                final ResultForwarder forwarder = (ResultForwarder) this.target;
                final String code = (String) this.first;
                final String message = (String) this.second;
                forwarder.result.error(code, message, this.third);
                return;
            }
            case 10: {
                final TextureViewPreview preview = (TextureViewPreview) this.target;
                final Surface surface = (Surface) this.first;
                final SurfaceCompleter listener = (SurfaceCompleter) this.second;
                final PendingSurface callback = (PendingSurface) this.third;
                Logger.debug("TextureViewImpl", "Safe to release surface.");
                final PendingCompleter pendingRelease = preview.pendingRelease;
                // Any pending release completer is completed and cleared before the surface itself
                // is released.
                if (pendingRelease != null) {
                    pendingRelease.complete();
                    preview.pendingRelease = null;
                }
                surface.release();
                // The fields are cleared only if they still hold this run's completer and request,
                // so ones set by a newer surface request are kept.
                if (preview.surfaceCompleter == listener) {
                    preview.surfaceCompleter = null;
                }
                if (preview.surfaceRequest == callback) {
                    preview.surfaceRequest = null;
                }
                return;
            }
            default: {
                // Every type above 10 takes this path, which sends the error through the
                // forwarder's result just as type 9 does.
                final ResultForwarder forwarder = (ResultForwarder) this.target;
                final String code = (String) this.first;
                final String message = (String) this.second;
                forwarder.result.error(code, message, this.third);
                return;
            }
        }
    }
}
