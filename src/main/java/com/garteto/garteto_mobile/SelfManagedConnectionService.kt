/*
 * Serves Android Telecom's requests for self-managed calls and supports incoming calls only. For
 * an incoming request, it takes the current session from SelfManagedCallRegistry and wraps it in a
 * SelfManagedConnection. It registers that connection with the registry before handing it to
 * Telecom. Without a session, and for every outgoing request, it returns a connection that has
 * failed with ERROR. A failed incoming creation stops the call stack, and focus loss is reported
 * back via connectionServiceFocusReleased.
 */
package com.garteto.garteto_mobile

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.util.Log
import logging.CallLogger

class SelfManagedConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle,
        request: ConnectionRequest
    ): Connection {
        // A session must already be set in the registry when Telecom calls back; otherwise the
        // call fails at once.
        val session = SelfManagedCallRegistry.INSTANCE.currentSession()
        if (session == null) {
            Log.w("garteto_call_stack", "onCreateIncomingConnection without active session")
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        }
        val connection = SelfManagedConnection(applicationContext, session)
        // The registry gets the connection before Telecom starts driving it.
        SelfManagedCallRegistry.INSTANCE.attachConnection(connection)
        Log.i("garteto_call_stack", "onCreateIncomingConnection key=" + session.stableKey)
        return connection
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle,
        request: ConnectionRequest
    ): Connection {
        // Only incoming calls are supported.
        Log.w("garteto_call_stack", "outgoing connection not implemented")
        return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle,
        request: ConnectionRequest
    ) {
        Log.w("garteto_call_stack", "onCreateOutgoingConnectionFailed")
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle,
        request: ConnectionRequest
    ) {
        Log.w("garteto_call_stack", "onCreateIncomingConnectionFailed")
        // Telecom could not create the incoming call, so the stack started for it is torn down
        // with a reason tag.
        IncomingCallService.stopStack(applicationContext, reason = "incoming_connection_failed")
    }

    override fun onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost()
        // Any error from the release call is only logged, so this callback still returns normally.
        try {
            connectionServiceFocusReleased()
        } catch (t: Throwable) {
            CallLogger.log("connectionServiceFocusReleased failed: ", t.message, "garteto_call_stack")
        }
    }
}
