package app.selderia.dispatch

import android.util.Log

import java.io.IOException
import java.net.ServerSocket

import platform.WifiDirectPlugin

/**
 * The group owner's server ([id] names it in the log): accepts clients on [PORT] while
 * [WifiDirectPlugin.serverRunning], reads each client's bytes to the end of its stream and hands
 * them to Flutter as `onDataReceived` on the main thread. Closing
 * [WifiDirectPlugin.groupServerSocket] ends it.
 */
class TaskDispatcher(private val plugin: WifiDirectPlugin, private val id: Int) : Runnable {

    companion object {
        /** The port that the owner listens on and clients send to. */
        const val PORT = 8988
    }

    override fun run() {
        try {
            ServerSocket(PORT).use { server ->
                plugin.groupServerSocket = server
                Log.d("WifiDirectPlugin", "server $id listening on $PORT")
                while (plugin.serverRunning) {
                    val client = server.accept()
                    // A client that fails mid-stream loses only its own bytes; the server goes on.
                    try {
                        client.use {
                            val data = it.getInputStream().readBytes()
                            val sender = it.inetAddress.hostAddress
                            plugin.mainHandler.post {
                                plugin.channel.invokeMethod("onDataReceived", mapOf("peerId" to sender, "data" to data))
                            }
                        }
                    } catch (e: IOException) {
                        Log.w("WifiDirectPlugin", "server $id: client failed: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("WifiDirectPlugin", "server $id stopped: ${e.message}")
        }
    }
}
