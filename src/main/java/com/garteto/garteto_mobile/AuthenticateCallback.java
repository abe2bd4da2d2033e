/*
 * Turns the outcome of a passkey sign-in into a Flutter MethodChannel reply.
 * PasskeyBridge.authenticate creates it around the pending Result, and the credential source calls
 * back through the untyped CredentialCallback methods, which cast and forward to the typed
 * overloads. Failures become channel errors with the code cancelled, no_credential or
 * passkey_failed; a public-key credential is returned as its response JSON string.
 */
package com.garteto.garteto_mobile;

import credentials.CredentialCallback;
import credentials.GetResponse;
import credentials.PublicKeyResult;

import errors.GetCancelledFailure;
import errors.GetCredentialFailure;
import errors.NoCredentialFailure;

import identity.AccountCredential;

import io.flutter.plugin.common.MethodChannel;

import util.TextUtil;

import android.util.Log;

public final class AuthenticateCallback implements CredentialCallback {
    final MethodChannel.Result result;

    public AuthenticateCallback(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void onError(Object error) {
        // The cast throws ClassCastException if the source passes anything other than a
        // GetCredentialFailure.
        onError((GetCredentialFailure) error);
    }

    @Override
    public void onResult(Object response) {
        onResult((GetResponse) response);
    }

    public void onError(GetCredentialFailure e) {
        Log.w("garteto_passkey", "getCredential onError type=" + e.getType() + " msg=" + e.getMessage());
        // Checked in order: cancellation first, then the no-credential case, and any other failure
        // type falls through to passkey_failed.
        String code = e instanceof GetCancelledFailure ? "cancelled" : e instanceof NoCredentialFailure ? "no_credential" : "passkey_failed";
        this.result.error(code, TextUtil.concat(e.getType(), ":", e.getMessage()), null);
    }

    public void onResult(GetResponse response) {
        Log.i("garteto_passkey", "getCredential onResult");
        AccountCredential credential = response.credential;
        // instanceof is false for null, so a missing credential also takes the
        // unexpected_credential_type error branch.
        if (credential instanceof PublicKeyResult) {
            this.result.success(((PublicKeyResult) credential).responseJson);
        } else {
            this.result.error("passkey_failed", "unexpected_credential_type", null);
        }
    }
}
