/*
 * Turns the outcome of a passkey registration into a Flutter channel reply. PasskeyBridge.register
 * creates it around the pending Result. The untyped callback methods cast and delegate to the
 * typed overloads. A cancelled creation maps to the cancelled code, any other failure maps to
 * passkey_failed, and a public-key response yields its response JSON.
 */
package com.garteto.garteto_mobile;

import credentials.CreatePublicKeyResponse;
import credentials.CreateResponse;
import credentials.CredentialCallback;

import errors.CreateCancelledFailure;
import errors.CreateCredentialFailure;

import io.flutter.plugin.common.MethodChannel;

import util.TextUtil;

import android.util.Log;

public final class RegisterCallback implements CredentialCallback {
    final MethodChannel.Result result;

    public RegisterCallback(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void onError(Object error) {
        // The cast throws ClassCastException if the source passes anything other than a
        // CreateCredentialFailure.
        onError((CreateCredentialFailure) error);
    }

    @Override
    public void onResult(Object response) {
        onResult((CreateResponse) response);
    }

    public void onError(CreateCredentialFailure e) {
        Log.w("garteto_passkey", "createCredential onError type=" + e.getType() + " msg=" + e.getMessage());
        // Unlike the sign-in callback, this has no no_credential case; every failure other than
        // cancellation shares passkey_failed.
        String code = e instanceof CreateCancelledFailure ? "cancelled" : "passkey_failed";
        this.result.error(code, TextUtil.concat(e.getType(), ":", e.getMessage()), null);
    }

    public void onResult(CreateResponse response) {
        Log.i("garteto_passkey", "createCredential onResult");
        // Any other response type, or null, is reported as unexpected_create_response.
        if (response instanceof CreatePublicKeyResponse) {
            this.result.success(((CreatePublicKeyResponse) response).responseJson);
        } else {
            this.result.error("passkey_failed", "unexpected_create_response", null);
        }
    }
}
