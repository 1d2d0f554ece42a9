package tasks

import android.util.Log

import io.flutter.plugin.common.MethodChannel

import java.net.InetSocketAddress
import java.net.Socket

import app.selderia.dispatch.TaskDispatcher
import platform.WifiDirectPlugin

/**
 * Sends [data] to the group owner at [ip] over one connection ([id] names the task in the log),
 * then answers [result] on the main thread: true, or `SEND_FAILED` when the connection fails.
 */
class SendTask(
    private val ip: String,
    private val data: ByteArray,
    private val plugin: WifiDirectPlugin,
    private val result: MethodChannel.Result,
    private val id: Int,
) : Runnable {

    override fun run() {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, TaskDispatcher.PORT), 5000)
                socket.getOutputStream().write(data)
            }
            plugin.mainHandler.post { result.success(true) }
        } catch (e: Exception) {
            Log.w("WifiDirectPlugin", "send $id to $ip failed: ${e.message}")
            plugin.mainHandler.post { result.error("SEND_FAILED", e.message, null) }
        }
    }
}
