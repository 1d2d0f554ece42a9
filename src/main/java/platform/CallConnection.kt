package platform

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

import app.selderia.CallForegroundService

/**
 * One self-managed call. Telecom's answer, reject, disconnect and abort reach Flutter through
 * [onEvent] as (method, callId).
 */
class CallConnection(
    val context: Context,
    val callId: String,
    private val callerName: String,
    private val onEvent: (String, String) -> Unit,
) : Connection() {

    /** Puts the device's audio in communication mode for the call. */
    fun ensureCommunicationMode() {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_IN_COMMUNICATION
        }.onFailure { e -> Log.w("CallConnection", "ensureCommunicationMode failed: ${e.message}") }
    }

    /** Routes audio to the speaker for video calls and to the earpiece otherwise; failures are logged. */
    fun setAudioRouteSafely() {
        val route = if (videoState == android.telecom.VideoProfile.STATE_BIDIRECTIONAL) {
            CallAudioState.ROUTE_SPEAKER
        } else {
            CallAudioState.ROUTE_EARPIECE
        }
        runCatching { setAudioRoute(route) }
            .onFailure { e -> Log.w("CallConnection", "setAudioRoute($route) failed: ${e.message}") }
    }

    /** Enters the call into [CallForegroundService]. */
    fun startForegroundService() {
        val intent = Intent(context, CallForegroundService::class.java)
            .setAction("app.selderia.action.CALL_FGS_START")
            .putExtra("app.selderia.call_id", callId)
            .putExtra("app.selderia.caller_name", callerName)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }.onFailure { e -> Log.w("CallConnection", "startForegroundService failed: ${e.message}") }
    }

    /** Ends the connection with [cause] and takes the call out of the foreground service. */
    fun release(cause: Int) {
        setDisconnected(DisconnectCause(cause))
        destroy()
        CallForegroundService.instance?.handleStop(callId)
    }

    override fun onAnswer() {
        setActive()
        ensureCommunicationMode()
        setAudioRouteSafely()
        startForegroundService()
        onEvent("call.answered", callId)
    }

    override fun onReject() {
        release(DisconnectCause.REJECTED)
        onEvent("call.rejected", callId)
    }

    override fun onDisconnect() {
        release(DisconnectCause.LOCAL)
        onEvent("call.ended", callId)
    }

    override fun onAbort() {
        release(DisconnectCause.CANCELED)
        onEvent("call.ended", callId)
    }
}
