/*
 * Serves a Flutter method channel that drives Android's self-managed Telecom calls. Each method
 * name matches one branch, which checks the API level and validates its string arguments. The
 * branch then hands off to TelecomBridge, CallEndHandler or TelecomManager, or to a connection
 * looked up by callId in CallConnectionService.connections. Below API 26 every branch answers
 * early: reportIncomingCall and placeCall return an 'unsupported' error, and the rest return false
 * or 0. Exceptions from setActive, placeCall, setCommunicationDevice and setAudioRoute are caught
 * and logged, and Dart receives success(false) rather than a channel error.
 */
package platform

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.telecom.PhoneAccountHandle
import app.selderia.CallConnectionService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import telecom.CallEndHandler
import telecom.TelecomBridge

/**
 * Holds only the Context used to reach system services and to build the phone account handle. It
 * keeps no per-call state, because live calls are read from CallConnectionService.connections.
 */
class TelecomCallHandler(
    val appContext: Context
) : MethodChannel.MethodCallHandler {

    /**
     * Each branch must reply to result exactly once. The early returns after result.error or
     * result.success keep a branch from replying a second time.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "registerPhoneAccount" -> {
                // Below API 26 this answers false instead of an error, so Dart sees the same value
                // as a failed registration.
                if (!supportsSelfManagedCalls()) {
                    result.success(false)
                    return
                }
                val ok = TelecomBridge.registerPhoneAccount(appContext)
                result.success(ok)
            }
            "reportIncomingCall" -> {
                if (!supportsSelfManagedCalls()) {
                    result.error("unsupported", "Telecom self-managed requires API 26+", null)
                    return
                }
                // argument<String> yields null when the key is absent. Null and empty strings are
                // both rejected as bad_args before any Telecom call is made.
                val callId = call.argument<String>("callId")
                val callerName = call.argument<String>("callerName")
                if (callId.isNullOrEmpty() || callerName.isNullOrEmpty()) {
                    result.error("bad_args", "callId and callerName are required", null)
                    return
                }
                // hasVideo is optional and defaults to false when absent or null.
                val hasVideo = call.argument<Boolean>("hasVideo") ?: false
                val ok = TelecomBridge.addIncomingCall(
                    appContext,
                    callId,
                    hasVideo,
                    callerName
                )
                result.success(ok)
            }
            "markOutgoingConnected" -> {
                if (!supportsSelfManagedCalls()) {
                    result.success(false); return
                }
                val callId = call.argument<String>("callId")
                if (callId.isNullOrEmpty()) {
                    result.error("bad_args", "callId is required", null); return
                }
                // An unknown callId yields false without an error. If setActive throws, the
                // exception is logged and the result is also false, so true only means setActive
                // returned normally.
                val ok = CallConnectionService.connections[callId]?.let { conn ->
                    runCatching {
                        conn.setActive()
                    }.onFailure { e ->
                        android.util.Log.w("CallConnectionSvc", "markOutgoingConnected($callId) failed: ${e.message}")
                    }.isSuccess
                } ?: false
                result.success(ok)
            }
            "activeCallCount" -> {
                // Reports the number of entries in the shared connections map; below API 26 it
                // answers 0 without reading the map.
                if (!supportsSelfManagedCalls()) { result.success(0); return }
                result.success(CallConnectionService.connections.size)
            }
            "placeCall" -> {
                if (!supportsSelfManagedCalls()) {
                    result.error("unsupported", "Telecom self-managed requires API 26+", null); return
                }
                val callId = call.argument<String>("callId")
                val calleeName = call.argument<String>("calleeName")
                if (callId.isNullOrEmpty() || calleeName.isNullOrEmpty()) {
                    result.error("bad_args", "callId and calleeName are required", null); return
                }
                val hasVideo = call.argument<Boolean>("hasVideo") ?: false
                var ok = false
                // The safe cast turns a missing or unexpected service into null instead of an
                // exception. In that case ok stays false and Dart receives success(false).
                val manager = appContext.getSystemService(android.content.Context.TELECOM_SERVICE)
                    as? android.telecom.TelecomManager
                if (manager == null) {
                    android.util.Log.w("TelecomBootstrap", "placeCall: TelecomManager unavailable")
                } else {
                    runCatching {
                        // The callee name becomes the scheme-specific part of a 'selderia' URI, so
                        // calleeName 'Ana' gives selderia:Ana, the address passed to placeCall.
                        val address = android.net.Uri.fromParts("selderia", calleeName, null)
                        // Reuse the cached phone account handle, creating it on first use
                        var handle = TelecomBridge.phoneAccountHandle
                        // The built handle names CallConnectionService as the service Telecom
                        // binds for this call. Storing it on TelecomBridge shares it with anything
                        // else that reads that field.
                        if (handle == null) {
                            handle = PhoneAccountHandle(
                                ComponentName(appContext.applicationContext, CallConnectionService::class.java),
                                "selderia.voip.account"
                            )
                            TelecomBridge.phoneAccountHandle = handle
                        }
                        val extras = android.os.Bundle().apply {
                            // EXTRA_PHONE_ACCOUNT_HANDLE selects the self-managed account. The
                            // bidirectional video state is added only when hasVideo is true, so
                            // audio calls leave the video extra unset.
                            putParcelable(android.telecom.TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                            if (hasVideo) {
                                putInt(
                                    android.telecom.TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                                    android.telecom.VideoProfile.STATE_BIDIRECTIONAL
                                )
                            }
                            // These nested extras carry callId, the name and the video flag under
                            // app-specific keys inside EXTRA_OUTGOING_CALL_EXTRAS, which Telecom
                            // forwards with the outgoing connection request. The value stored
                            // under the caller_name key is the callee name.
                            val outgoingExtras = android.os.Bundle().apply {
                                putString("app.selderia.call_id", callId)
                                putString("app.selderia.caller_name", calleeName)
                                putBoolean("app.selderia.has_video", hasVideo)
                            }
                            putBundle(android.telecom.TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoingExtras)
                        }
                        manager.placeCall(address, extras)
                        android.util.Log.i("TelecomBootstrap", "placeCall queued: callId=$callId callee=$calleeName video=$hasVideo")
                        // ok becomes true only once placeCall returns without throwing. That means
                        // Telecom accepted the request, not that the call connected.
                        ok = true
                    }.onFailure { e ->
                        android.util.Log.w("TelecomBootstrap", "placeCall failed: ${e.message}", e)
                    }
                }
                result.success(ok)
            }
            "setAudioRoute" -> {
                if (!supportsSelfManagedCalls()) { result.success(false); return }
                val callId = call.argument<String>("callId")
                val route = call.argument<String>("route")
                if (callId.isNullOrEmpty() || route.isNullOrEmpty()) {
                    result.error("bad_args", "callId and route are required", null); return
                }
                // Route names are compared after lowercase(), so 'Speaker' and 'SPEAKER' both map
                // to ROUTE_SPEAKER. Any other value answers bad_args and returns from onMethodCall
                // before a connection is looked up.
                val routeType = when (route.lowercase()) {
                    "earpiece"   -> android.telecom.CallAudioState.ROUTE_EARPIECE
                    "speaker"    -> android.telecom.CallAudioState.ROUTE_SPEAKER
                    "bluetooth"  -> android.telecom.CallAudioState.ROUTE_BLUETOOTH
                    "wired"      -> android.telecom.CallAudioState.ROUTE_WIRED_HEADSET
                    else -> {
                        result.error("bad_args", "route must be one of: earpiece|speaker|bluetooth|wired", null)
                        return
                    }
                }
                // An unknown callId gives false. For Bluetooth on API 31+, the branch first tries
                // AudioManager device selection and returns true from the let block if that
                // succeeds. Otherwise, and for every other route, it calls setAudioRoute and
                // reports whether that returned without throwing.
                val ok = CallConnectionService.connections[callId]?.let { conn ->
                    // On API 31+ prefer setCommunicationDevice for Bluetooth; if that
                    // does not succeed, fall back to setAudioRoute.
                    if (routeType == android.telecom.CallAudioState.ROUTE_BLUETOOTH &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val precisionOk = runCatching {
                            // The AudioManager comes from the connection's own context after a
                            // cast to CallConnection. Any exception in this block, including one
                            // from the cast, is caught by runCatching and counts as false.
                            val am = (conn as CallConnection).context.getSystemService(android.content.Context.AUDIO_SERVICE)
                                    as? android.media.AudioManager
                            if (am != null) {
                                // The first available communication device of type Bluetooth SCO
                                // or BLE headset is chosen, and setCommunicationDevice's return
                                // value becomes the result. If no such device exists, or there is
                                // no AudioManager, the result is false.
                                val device = am.availableCommunicationDevices.firstOrNull {
                                    it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                    it.type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
                                }
                                if (device != null) {
                                    val r = am.setCommunicationDevice(device)
                                    android.util.Log.i("CallConnection",
                                        "selectBluetoothCommunicationDevice: type=${device.type} ok=$r")
                                    r
                                } else {
                                    android.util.Log.i("CallConnection",
                                        "selectBluetoothCommunicationDevice: no BT device available")
                                    false
                                }
                            } else false
                        }.onFailure { e ->
                            android.util.Log.w("CallConnection",
                                "selectBluetoothCommunicationDevice failed: ${e.message}")
                        }.getOrDefault(false)
                        // A false result, whatever its cause, drops through to setAudioRoute below
                        // instead of failing the request.
                        if (precisionOk) return@let true
                        // fall through: legacy setAudioRoute
                    }
                    runCatching {
                        conn.setAudioRoute(routeType)
                    }.onFailure { e ->
                        android.util.Log.w("CallConnection",
                            "setAudioRoute($routeType) failed: ${e.message}")
                    }.isSuccess
                } ?: false
                result.success(ok)
            }
            "reportCallEnded" -> {
                if (!supportsSelfManagedCalls()) {
                    result.success(false)
                    return
                }
                val callId = call.argument<String>("callId")
                if (callId.isNullOrEmpty()) {
                    result.error("bad_args", "callId is required", null)
                    return
                }
                // Ending the call is delegated to CallEndHandler, and its Boolean is returned to
                // Dart unchanged.
                val ok = CallEndHandler.endCall(callId)
                result.success(ok)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Self-managed Telecom calls need API 26 (Android O), and every branch of onMethodCall
         * checks this first. Because it lives in the companion object, it can be called without an
         * instance.
         */
        fun supportsSelfManagedCalls(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }
    }
}
