/*
 * Receives Wi-Fi P2P connection info and copies it into the plugin's shared group fields. When
 * this device owns a newly formed group, serverRunning lets the listening thread start only once.
 * A client records only the owner's address, which sendBytes targets.
 */
package platform

import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import app.selderia.dispatch.TaskDispatcher

class WifiDirectConnectionListener(private val plugin: WifiDirectPlugin) : WifiP2pManager.ConnectionInfoListener {
    override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
        if (info.groupFormed) {
            plugin.isGroupFormed = true
            plugin.isGroupOwner = info.isGroupOwner
            plugin.groupOwnerIp = info.groupOwnerAddress?.hostAddress
            Log.d("WifiDirectPlugin", "group formed; owner=${plugin.isGroupOwner} goIp=${plugin.groupOwnerIp}")
            // If we are GO, start listening for client connections
            if (plugin.isGroupOwner && !plugin.serverRunning) {
                plugin.serverRunning = true
                Thread(TaskDispatcher(plugin, 16), "WifiDirect-ServerSocket").start()
            }
            plugin.postState("connected")
        } else {
            plugin.isGroupFormed = false
            plugin.isGroupOwner = false
            plugin.groupOwnerIp = null
            plugin.serverRunning = false
            // Losing the group resets every group field and closes any server socket; errors from
            // close are ignored. No state is posted in this case.
            try { plugin.groupServerSocket?.close() } catch (_: Exception) {}
            plugin.groupServerSocket = null
        }
    }
}
