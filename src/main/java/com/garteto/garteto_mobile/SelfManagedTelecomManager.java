/*
 * Connects incoming calls to the platform telecom service through a self-managed phone account.
 * ensureRegistered builds a handle pointing at SelfManagedConnectionService and registers the
 * account on every call. reportIncomingCall first asks SelfManagedCallRegistry whether the session
 * was already reported, then registers the account and calls addNewIncomingCall with the session's
 * extras. It marks the session as reported only after that call returns. Failures are logged or
 * return quietly, so callers never receive an error.
 */
package com.garteto.garteto_mobile;

import logging.CallLogger;

import android.content.ComponentName;
import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public final class SelfManagedTelecomManager {
    public static final SelfManagedTelecomManager INSTANCE = new SelfManagedTelecomManager();
    private static final String PHONE_ACCOUNT_ID = "garteto_self_managed_voice";

    private SelfManagedTelecomManager() {
    }

    private final PhoneAccountHandle phoneAccountHandle(Context context) {
        // The handle is rebuilt on each call; the same component and account ID give an equal
        // handle, so every call addresses the same account.
        return new PhoneAccountHandle(new ComponentName(context, SelfManagedConnectionService.class), PHONE_ACCOUNT_ID);
    }

    public final PhoneAccountHandle ensureRegistered(Context context) {
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        if (telecomManager == null) {
            return null;
        }
        PhoneAccountHandle phoneAccountHandle = phoneAccountHandle(context);
        try {
            // Registration runs on every call; registering an existing handle again updates that
            // account rather than adding a second one.
            telecomManager.registerPhoneAccount(new PhoneAccount.Builder(phoneAccountHandle, context.getString(AppResources.string.app_name)).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setShortDescription("QP-One 通话").build());
            Log.i("garteto_call_stack", "register self-managed phone account id=garteto_self_managed_voice");
            return phoneAccountHandle;
        } catch (Throwable th) {
            CallLogger.log("ensureRegistered failed: ", th.getMessage(), "garteto_call_stack");
            return null;
        }
    }

    public final void reportIncomingCall(Context context, NativeIncomingCallSession nativeIncomingCallSession) {
        SelfManagedCallRegistry selfManagedCallRegistry = SelfManagedCallRegistry.INSTANCE;
        // This check runs before any system call, so a duplicate report makes no telecom request
        // at all.
        if (selfManagedCallRegistry.wasTelecomReported(nativeIncomingCallSession)) {
            Log.i("garteto_call_stack", "skip duplicate addNewIncomingCall key=" + nativeIncomingCallSession.getStableKey());
            return;
        }
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        if (telecomManager == null) {
            return;
        }
        PhoneAccountHandle accountHandle = ensureRegistered(context);
        if (accountHandle == null) {
            return;
        }
        try {
            telecomManager.addNewIncomingCall(accountHandle, nativeIncomingCallSession.toTelecomExtras());
            // The session is marked only after addNewIncomingCall returns, so a report that throws
            // leaves the key unset and can be retried.
            selfManagedCallRegistry.markTelecomReported(nativeIncomingCallSession);
            Log.i("garteto_call_stack", "addNewIncomingCall key=" + nativeIncomingCallSession.getStableKey());
        } catch (Throwable th) {
            Log.w("garteto_call_stack", "addNewIncomingCall failed key=" + nativeIncomingCallSession.getStableKey() + " err=" + th.getMessage());
        }
    }
}
