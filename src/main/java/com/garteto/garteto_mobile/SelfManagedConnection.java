/*
 * Represents one incoming call to the platform telecom framework as a self-managed, VoIP-mode
 * connection bound to a NativeIncomingCallSession. The constructor moves it through initializing
 * and initialized to ringing. Answer, reject, abort, disconnect and show-UI events from telecom
 * are forwarded as intent actions to IncomingCallService, while hold, unhold and silence are
 * handled here. The registry drives it the other way through markActive and disconnectWithCause,
 * and disconnectWithCause removes it from SelfManagedCallRegistry.
 */
package com.garteto.garteto_mobile;

import telecom.ConnectionSetup;

import android.content.Context;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.util.Log;

public final class SelfManagedConnection extends Connection {
    private final Context appContext;
    private final NativeIncomingCallSession session;

    public SelfManagedConnection(Context context, NativeIncomingCallSession session) {
        this.appContext = context;
        this.session = session;
        setInitializing();
        // The caller display name is used as the tel: address as well as the display name, so
        // telecom has no real number for this call.
        setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, session.getCallerDisplayName(), null), TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(session.getCallerDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        ConnectionSetup.markSelfManaged(this);
        // Hold is advertised so telecom can put this call on hold; onHold and onUnhold handle
        // those requests.
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD);
        setAudioModeIsVoip(true);
        setInitialized();
        // The connection stays ringing until markActive or disconnectWithCause is called.
        setRinging();
    }

    public final void disconnectWithCause(int cause, String source) {
        // setDisconnected is skipped when the state is already STATE_DISCONNECTED. destroy and
        // unregistering still run, so a repeated call still releases the connection.
        if (getState() != STATE_DISCONNECTED) {
            setDisconnected(new DisconnectCause(cause));
        }
        // destroy releases the connection from telecom; it runs even when the state is already
        // disconnected.
        destroy();
        SelfManagedCallRegistry.INSTANCE.clearConnection(this);
        Log.i("garteto_call_stack", "connection disconnected source=" + source + " cause=" + cause + " key=" + this.session.getStableKey());
    }

    public final void markActive(String source) {
        // Does nothing once the state is STATE_DISCONNECTED, so a late activate or unhold cannot
        // revive an ended connection.
        if (getState() == STATE_DISCONNECTED) {
            return;
        }
        setActive();
        Log.i("garteto_call_stack", "connection active source=" + source + " key=" + this.session.getStableKey());
    }

    @Override
    public void onAbort() {
        // An abort is treated the same as a decline and is tagged telecom_abort as its source.
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.DECLINE_CALL", "telecom_abort");
    }

    @Override
    public void onAnswer() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.ACCEPT_CALL", "telecom_answer");
    }

    @Override
    public void onAnswer(int videoState) {
        // The requested video state is ignored, and the call is answered the same way as an audio
        // answer.
        onAnswer();
    }

    @Override
    public void onDisconnect() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.HANGUP_CALL", "telecom_disconnect");
    }

    @Override
    public void onHold() {
        // Hold is ignored once the state is STATE_DISCONNECTED, the same guard that markActive
        // uses.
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
    public void onReject(int rejectReason) {
        // The reject-reason form is handled like a plain reject; the reason is dropped.
        onReject();
    }

    @Override
    public void onShowIncomingCallUi() {
        IncomingCallService.Companion.dispatchAction$app_release(this.appContext, this.session, "com.garteto.garteto_mobile.action.REFRESH_INCOMING_CALL_UI", "telecom_show_ui");
    }

    @Override
    public void onSilence() {
        // Silencing only stops the ringtone; the connection stays in the ringing state.
        IncomingCallRingtonePlayer.INSTANCE.stop();
    }

    @Override
    public void onStateChanged(int state) {
        // The base implementation runs first; this override only adds a log line with the readable
        // state name.
        super.onStateChanged(state);
        Log.i("garteto_call_stack", "connection state=" + Connection.stateToString(state) + " key=" + this.session.getStableKey());
    }

    @Override
    public void onUnhold() {
        // Unholding goes through markActive, with telecom_unhold logged as the source.
        markActive("telecom_unhold");
    }
}
