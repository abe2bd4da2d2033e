package com.garteto.garteto_mobile;

import telecom.ConnectionSetup;

import android.content.Context;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Self-managed telecom connection for one incoming call session. Telecom callbacks become app
 * actions through IncomingCallService; nothing in this class answers or ends the call directly.
 */
public final class SelfManagedConnection extends Connection {
    private final Context appContext;
    private final NativeIncomingCallSession session;

    public SelfManagedConnection(Context context, NativeIncomingCallSession nativeIncomingCallSession) {
        this.appContext = context;
        this.session = nativeIncomingCallSession;
        // The address and display name are set between setInitializing and setInitialized.
        // setRinging comes last, so telecom sees a fully described ringing call.
        setInitializing();
        // The caller display name is used as the scheme-specific part of a "tel" URI.
        setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, nativeIncomingCallSession.getCallerDisplayName(), null), TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(nativeIncomingCallSession.getCallerDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        ConnectionSetup.disableAudioProcessing(this);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD);
        setAudioModeIsVoip(true);
        setInitialized();
        setRinging();
    }

    /**
     * May run inside a synchronized registry method. clearConnection locks the same object, and
     * the lock is reentrant, so this does not deadlock.
     */
    public final void disconnectWithCause(int i, String str) {
        // setDisconnected is skipped when the state is already STATE_DISCONNECTED. destroy and
        // unregistering still run, so a repeated call still releases the connection.
        if (getState() != STATE_DISCONNECTED) {
            setDisconnected(new DisconnectCause(i));
        }
        destroy();
        SelfManagedCallRegistry.INSTANCE.clearConnection(this);
        Log.i("garteto_call_stack", "connection disconnected source=" + str + " cause=" + i + " key=" + this.session.getStableKey());
    }

    public final void markActive(String str) {
        // Does nothing once the state is STATE_DISCONNECTED, so a late activate or unhold cannot
        // revive an ended connection.
        if (getState() == STATE_DISCONNECTED) {
            return;
        }
        setActive();
        Log.i("garteto_call_stack", "connection active source=" + str + " key=" + this.session.getStableKey());
    }

    @Override
    public void onAbort() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.DECLINE_CALL", "telecom_abort");
    }

    @Override
    public void onAnswer() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.ACCEPT_CALL", "telecom_answer");
    }

    @Override
    public void onAnswer(int i) {
        // The video-state argument is ignored; both answer forms dispatch the same accept action.
        onAnswer();
    }

    @Override
    public void onDisconnect() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.HANGUP_CALL", "telecom_disconnect");
    }

    @Override
    public void onHold() {
        if (getState() != STATE_DISCONNECTED) {
            setOnHold();
            Log.i("garteto_call_stack", "connection hold key=" + this.session.getStableKey());
        }
    }

    @Override
    public void onReject() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.DECLINE_CALL", "telecom_reject");
    }

    @Override
    public void onReject(int i) {
        // The reply-message form is handled like a plain reject; the message is dropped.
        onReject();
    }

    @Override
    public void onShowIncomingCallUi() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.REFRESH_INCOMING_CALL_UI", "telecom_show_ui");
    }

    @Override
    public void onSilence() {
        IncomingCallRingtonePlayer.INSTANCE.stop();
    }

    @Override
    public void onStateChanged(int i) {
        super.onStateChanged(i);
        Log.i("garteto_call_stack", "connection state=" + Connection.stateToString(i) + " key=" + this.session.getStableKey());
    }

    @Override
    public void onUnhold() {
        markActive("telecom_unhold");
    }
}
