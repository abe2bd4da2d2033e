/*
 * Routes Flutter method-channel calls for passkeys to a platform credential source. handle
 * dispatches on the method name: authenticate wraps the caller's JSON options in a get request,
 * and register wraps them in a create request. Both look up a provider with
 * SourceLocator.bestAvailable and give it a callback bound to the channel Result, plus an executor
 * that posts the callback onto the main looper. Bad arguments and thrown exceptions are answered
 * directly on the Result. As a result, no path returns without either replying or handing the
 * Result to a callback.
 */
package com.garteto.garteto_mobile;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import credentials.CreatePublicKeyRequest;
import credentials.CredentialCallback;
import credentials.CredentialSource;
import credentials.GetRequest;
import credentials.PublicKeyOption;
import credentials.SourceLocator;

import errors.CreateProviderConfigFailure;
import errors.GetProviderConfigFailure;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

public final class PasskeyBridge {
    /**
     * Single shared instance; the class holds no mutable state, so callers can use it from any
     * activity.
     */
    public static final PasskeyBridge INSTANCE = new PasskeyBridge();
    private static final String TAG = "garteto_passkey";
    // Delivers credential callbacks on the main thread.
    private static final Executor mainExecutor = PasskeyBridge::postOnMainThread;

    private PasskeyBridge() {
    }

    private final void authenticate(Activity activity, MethodCall call, MethodChannel.Result result) {
        // options is the raw JSON request string. A null, empty or whitespace-only value, for
        // example "  ", is rejected as invalid_args before any provider work starts.
        String options = call.argument("options");
        if (options == null || StringsKt.isBlank(options)) {
            result.error("invalid_args", "missing options", null);
            return;
        }
        try {
            // The get request carries exactly one public-key option, which holds the options JSON
            // unchanged.
            GetRequest request = new GetRequest(CollectionsKt.listOf(new PublicKeyOption(options)));
            Log.i(TAG, "getCredentialAsync begin");
            CredentialCallback callback = new AuthenticateCallback(result);
            // If no provider is found, the failure is sent through the same callback instead of
            // directly on the Result. This gives Flutter the usual type:message error format with
            // code passkey_failed.
            CredentialSource provider = SourceLocator.bestAvailable(new SourceLocator(activity, 0));
            if (provider == null) {
                callback.onError(new GetProviderConfigFailure("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION"));
            } else {
                provider.onGetCredential(activity, request, null, mainExecutor, callback);
            }
        } catch (Throwable t) {
            Log.w(TAG, "getCredentialAsync threw: " + t.getMessage(), t);
            result.error("passkey_failed", t.getMessage(), null);
        }
    }

    /**
     * A new Handler on the main looper is created for each runnable. The main looper runs the
     * runnable, so callbacks reach the Result on the main thread whatever thread the provider
     * calls from.
     */
    private static final void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Follows the same validation, provider lookup and error handling as authenticate. The
     * difference is that the options JSON goes directly into a create request, and
     * RegisterCallback produces the reply.
     */
    private final void register(Activity activity, MethodCall call, MethodChannel.Result result) {
        String options = call.argument("options");
        if (options == null || StringsKt.isBlank(options)) {
            result.error("invalid_args", "missing options", null);
            return;
        }
        try {
            Log.i(TAG, "createCredentialAsync begin");
            CreatePublicKeyRequest request = new CreatePublicKeyRequest(options);
            CredentialCallback callback = new RegisterCallback(result);
            CredentialSource provider = SourceLocator.bestAvailable(new SourceLocator(activity, 0));
            if (provider == null) {
                callback.onError(new CreateProviderConfigFailure("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", "androidx.credentials.TYPE_CREATE_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION"));
            } else {
                provider.onCreateCredential(activity, request, null, mainExecutor, callback);
            }
        } catch (Throwable t) {
            Log.w(TAG, "createCredentialAsync threw: " + t.getMessage(), t);
            result.error("passkey_failed", t.getMessage(), null);
        }
    }

    /**
     * A null or unknown method answers notImplemented.
     */
    public final void handle(Activity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A switch on a null String throws NullPointerException, so the null check must come
        // before the switch.
        if (method != null) {
            switch (method) {
                case "authenticate":
                    authenticate(activity, call, result);
                    return;
                case "isAvailable":
                    // Answers true without asking SourceLocator for a provider, so a true reply
                    // does not mean authenticate or register will find one.
                    result.success(Boolean.TRUE);
                    return;
                case "register":
                    register(activity, call, result);
                    return;
            }
        }
        result.notImplemented();
    }
}
