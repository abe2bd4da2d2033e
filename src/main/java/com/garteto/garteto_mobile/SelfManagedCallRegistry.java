/*
 * Holds process-wide state for the single incoming call tracked at a time. It covers timing gaps
 * between call logic and the telecom connection: activate or disconnect requests that arrive
 * before a SelfManagedConnection exists are stored and replayed in attachConnection. It also
 * remembers the stable key of the session already reported to telecom, which
 * SelfManagedTelecomManager uses to skip duplicate reports. All state is static and every method
 * is synchronized on INSTANCE, so calls through INSTANCE run one at a time.
 */
package com.garteto.garteto_mobile;

import java.util.Objects;

final class SelfManagedCallRegistry {
    public static final SelfManagedCallRegistry INSTANCE = new SelfManagedCallRegistry();
    private static SelfManagedConnection currentConnection;
    private static NativeIncomingCallSession currentSession;
    private static boolean pendingActivate;
    private static Integer pendingDisconnectCause;
    private static String telecomReportedKey;

    private SelfManagedCallRegistry() {
    }

    public final synchronized void attachConnection(SelfManagedConnection selfManagedConnection) {
        currentConnection = selfManagedConnection;
        Integer cause = pendingDisconnectCause;
        // A stored disconnect cause is replayed in preference to a stored activate, and it is
        // cleared so it fires only once.
        if (cause != null) {
            pendingDisconnectCause = null;
            selfManagedConnection.disconnectWithCause(cause, "pending_disconnect");
        } else if (pendingActivate) {
            pendingActivate = false;
            selfManagedConnection.markActive("pending_activate");
        }
    }

    public final synchronized void beginSession(NativeIncomingCallSession nativeIncomingCallSession) {
        currentSession = nativeIncomingCallSession;
        pendingActivate = false;
        pendingDisconnectCause = null;
        // The reported key survives only when the new session has the same stable key. For
        // example, a session restarted for the same call keeps its duplicate-report guard, while a
        // different call clears it.
        if (!Objects.equals(telecomReportedKey, nativeIncomingCallSession.getStableKey())) {
            telecomReportedKey = null;
        }
    }

    public final synchronized void clearAll() {
        currentSession = null;
        currentConnection = null;
        pendingActivate = false;
        pendingDisconnectCause = null;
        telecomReportedKey = null;
    }

    public final synchronized void clearConnection(SelfManagedConnection selfManagedConnection) {
        // Identity comparison, so a connection that is being torn down cannot clear a newer
        // connection that has already been attached.
        if (currentConnection == selfManagedConnection) {
            currentConnection = null;
        }
    }

    public final synchronized NativeIncomingCallSession currentSession() {
        return currentSession;
    }

    public final synchronized boolean hasDifferentSession(NativeIncomingCallSession session) {
        // False when no session is tracked; otherwise the result comes from
        // NativeIncomingCallSession.matches.
        return currentSession != null && !currentSession.matches(session);
    }

    public final synchronized void markTelecomReported(NativeIncomingCallSession nativeIncomingCallSession) {
        telecomReportedKey = nativeIncomingCallSession.getStableKey();
    }

    public final synchronized void requestActivate(String source) {
        SelfManagedConnection selfManagedConnection = currentConnection;
        if (selfManagedConnection != null) {
            pendingActivate = false;
            selfManagedConnection.markActive(source);
        } else {
            // No connection exists yet, so the request is remembered for attachConnection to
            // replay.
            pendingActivate = true;
        }
    }

    public final synchronized void requestDisconnect(int cause, String source) {
        // Any disconnect request cancels a stored activate.
        pendingActivate = false;
        SelfManagedConnection selfManagedConnection = currentConnection;
        if (selfManagedConnection != null) {
            pendingDisconnectCause = null;
            selfManagedConnection.disconnectWithCause(cause, source);
        } else {
            pendingDisconnectCause = cause;
        }
    }

    public final synchronized boolean wasTelecomReported(NativeIncomingCallSession nativeIncomingCallSession) {
        // Objects.equals treats two nulls as equal, so with no stored key and a session whose
        // stable key is null, this returns true.
        return Objects.equals(telecomReportedKey, nativeIncomingCallSession.getStableKey());
    }
}
