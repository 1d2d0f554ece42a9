package callbacks

import android.util.Log

import app.selderia.CallConnectionService

/**
 * The event callback that [CallConnectionService] hands each connection it creates: [kind] 6 for
 * incoming and 7 for outgoing calls. Events go to Flutter through
 * [CallConnectionService.dispatchToFlutter].
 */
class ServiceAction(val service: CallConnectionService, val kind: Int) : (String, String) -> Unit {

    override fun invoke(method: String, callId: String) {
        val direction = if (kind == 6) "incoming" else "outgoing"
        Log.i("CallConnectionSvc", "$direction $method callId=$callId")
        CallConnectionService.dispatchToFlutter(method, callId)
    }
}
