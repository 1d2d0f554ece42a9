/*
 * Answers Telecom's requests for incoming and outgoing calls: each request's extras become a
 * CallConnection, which is stored in connections under its callId and returned. Call events reach
 * Flutter through dispatchToFlutter, which drops ended or rejected calls from the map and holds
 * events in pendingEvents while no channel is bound. A failed connection attempt that has a
 * call_id is reported as call.ended. onDestroy disconnects and destroys every stored connection,
 * then empties the map. All of this state sits in the companion object, so every service instance
 * shares it.
 */
package app.selderia

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.TelecomManager
import android.util.Log

import callbacks.ServiceAction

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import platform.CallConnection

/**
 * Telecom connection service that creates the incoming and outgoing call
 * connections and reports call events to Flutter over a [MethodChannel].
 */
class CallConnectionService : ConnectionService() {

    companion object {
        /**
         * Volatile so a channel set on one thread is seen by dispatchToFlutter running on another.
         */
        @Volatile
        @JvmField
        var methodChannel: MethodChannel? = null

        /** callId → live Connection. */
        @JvmField
        val connections = ConcurrentHashMap<String, Connection>()

        /**
         * Events (method, callId) kept while [methodChannel] is not bound yet.
         * Bounded at 32 entries; the oldest events are dropped first.
         */
        @JvmField
        val pendingEvents = ConcurrentLinkedQueue<Pair<String, String>>()

        /**
         * Sends a call event to Flutter over [methodChannel], or buffers it in
         * [pendingEvents] while the channel is not bound. Ended and rejected
         * calls are removed from [connections].
         */
        @JvmStatic
        fun dispatchToFlutter(method: String, callId: String) {
            // The entry is removed before the channel check, so an end event that gets buffered
            // still frees the map slot.
            if (method == "call.ended" || method == "call.rejected") {
                connections.remove(callId)
            }
            val ch = methodChannel
            if (ch == null) {
                Log.w("CallConnectionSvc", "dispatchToFlutter[$method]: channel not yet bound — buffering for replay")
                // Oldest events are polled until fewer than 32 remain, so with 32 queued one is
                // dropped and the new add brings the size back to 32.
                while (pendingEvents.size >= 32) pendingEvents.poll()
                pendingEvents.add(method to callId)
                Log.i("CallConnectionSvc", "buffered pending Telecom event=$method callId=$callId (queue=${pendingEvents.size})")
                return
            }
            // Flutter receives the callId as the only entry of an argument map.
            ch.invokeMethod(method, mapOf("callId" to callId))
        }
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: android.telecom.PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val extras = request?.extras
        // A missing request or call_id gives a fallback id: call- followed by the current epoch
        // millis in base 36.
        val callId = extras?.getString("app.selderia.call_id") ?: "call-${System.currentTimeMillis().toString(36)}"
        val callerName = extras?.getString("app.selderia.caller_name") ?: "Unknown"
        // getBoolean yields false when the key is absent, and a null request also falls back to
        // false.
        val withVideo = extras?.getBoolean("app.selderia.has_video") ?: false

        android.util.Log.i(
            "CallConnectionSvc",
            "onCreateIncomingConnection: callId=$callId caller=$callerName video=$withVideo",
        )

        val connection = CallConnection(
            applicationContext, callId, callerName,
            ServiceAction(this, 6),
        )
        // The address uses the selderia scheme with the caller name as its scheme-specific part.
        connection.setAddress(
            android.net.Uri.fromParts("selderia", callerName, null),
            TelecomManager.PRESENTATION_ALLOWED,
        )
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
        if (withVideo) {
            connection.videoState = android.telecom.VideoProfile.STATE_BIDIRECTIONAL
        }
        // An incoming connection starts ringing before it is stored and handed to Telecom.
        connection.setRinging()
        // A repeated callId replaces the earlier map entry.
        connections[callId] = connection
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: android.telecom.PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        val callId = request?.extras?.getString("app.selderia.call_id")
        android.util.Log.w("CallConnectionSvc", "onCreateIncomingConnectionFailed: callId=$callId")
        // Without a call_id nothing is sent, because no id exists to report.
        if (callId != null) dispatchToFlutter("call.ended", callId)
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: android.telecom.PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val extras = request?.extras
        val callId = extras?.getString("app.selderia.call_id") ?: "call-${System.currentTimeMillis().toString(36)}"
        val callerName = extras?.getString("app.selderia.caller_name") ?: "Unknown"
        val withVideo = extras?.getBoolean("app.selderia.has_video") ?: false

        android.util.Log.i(
            "CallConnectionSvc",
            "onCreateOutgoingConnection: callId=$callId callee=$callerName video=$withVideo",
        )

        val connection = CallConnection(
            applicationContext, callId, callerName,
            ServiceAction(this, 7),
        )
        connection.setAddress(
            android.net.Uri.fromParts("selderia", callerName, null),
            TelecomManager.PRESENTATION_ALLOWED,
        )
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
        if (withVideo) {
            connection.videoState = android.telecom.VideoProfile.STATE_BIDIRECTIONAL
        }
        // Outgoing connections start in the dialing state instead of ringing.
        connection.setDialing()

        // These three calls run only on the outgoing path, after dialing is set and before the
        // connection is stored.
        connection.ensureCommunicationMode()
        connection.setAudioRouteSafely()
        connection.startForegroundService()

        connections[callId] = connection
        return connection
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: android.telecom.PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        val callId = request?.extras?.getString("app.selderia.call_id")
        android.util.Log.w("CallConnectionSvc", "onCreateOutgoingConnectionFailed: callId=$callId")
        if (callId != null) dispatchToFlutter("call.ended", callId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnect and release every connection still in flight.
        for ((_, value) in connections) {
            // The cast holds because both create methods store only CallConnection instances.
            val c = value as CallConnection
            // Each connection has its own try, so one failing cleanup does not stop the rest.
            try {
                c.setDisconnected(android.telecom.DisconnectCause(android.telecom.DisconnectCause.ERROR))
                c.destroy()
            } catch (e: Throwable) {
                android.util.Log.w("CallConnectionSvc", "onDestroy: cleanup failed for ${c.callId}: ${e.message}")
            }
        }
        // Cleared after the loop so no disconnected connection stays registered for later events.
        connections.clear()
    }
}
