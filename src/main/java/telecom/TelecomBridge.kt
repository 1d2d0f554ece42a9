package telecom

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

import app.selderia.CallConnectionService

/**
 * The app's self-managed Telecom phone account, and incoming calls reported to Telecom on it.
 * Callers check for API 26 first.
 */
object TelecomBridge {

    /** The account's handle, made on first use; it names [CallConnectionService]. */
    @Volatile
    @JvmStatic
    var phoneAccountHandle: PhoneAccountHandle? = null

    private fun handle(context: Context): PhoneAccountHandle =
        phoneAccountHandle ?: PhoneAccountHandle(
            ComponentName(context.applicationContext, CallConnectionService::class.java),
            "selderia.voip.account",
        ).also { phoneAccountHandle = it }

    /** Registers the self-managed account; false when Telecom is missing or refuses. */
    @JvmStatic
    fun registerPhoneAccount(context: Context): Boolean {
        val manager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return false
        return runCatching {
            val account = PhoneAccount.builder(handle(context), "SeldeRia")
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                        PhoneAccount.CAPABILITY_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING,
                )
                .build()
            manager.registerPhoneAccount(account)
        }.onFailure { e ->
            Log.w("TelecomBootstrap", "registerPhoneAccount failed: ${e.message}", e)
        }.isSuccess
    }

    /**
     * Asks Telecom to present an incoming call; [CallConnectionService] gets the call's id, caller
     * and video flag in the request extras. False when Telecom is missing or refuses.
     */
    @JvmStatic
    fun addIncomingCall(context: Context, callId: String, hasVideo: Boolean, callerName: String): Boolean {
        val manager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return false
        return runCatching {
            val extras = Bundle().apply {
                putString("app.selderia.call_id", callId)
                putString("app.selderia.caller_name", callerName)
                putBoolean("app.selderia.has_video", hasVideo)
                if (hasVideo) putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL)
            }
            manager.addNewIncomingCall(handle(context), extras)
            Log.i("TelecomBootstrap", "addNewIncomingCall: callId=$callId caller=$callerName video=$hasVideo")
        }.onFailure { e ->
            Log.w("TelecomBootstrap", "addNewIncomingCall failed: ${e.message}", e)
        }.isSuccess
    }
}
