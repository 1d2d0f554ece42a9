package platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/** Registers a receiver with the export flag that API 33 asks for. */
object ReceiverCompat {

    /** The P2P broadcasts come from the system, so the receiver need not be exported to other apps. */
    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }
}
