package telecom

import android.telecom.DisconnectCause

import app.selderia.CallConnectionService

import platform.CallConnection

/** Ends a call that Flutter reports as over. */
object CallEndHandler {

    /** Disconnects and releases the call's connection; false when no connection has [callId]. */
    @JvmStatic
    fun endCall(callId: String): Boolean {
        val connection = CallConnectionService.connections.remove(callId) as? CallConnection ?: return false
        connection.release(DisconnectCause.REMOTE)
        return true
    }
}
