package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

import platform.WifiDirectConnectionListener
import platform.WifiDirectPeerListener
import platform.WifiDirectPlugin

/**
 * The plug-in's receiver of the P2P broadcasts ([id] names it in the log): a changed peer list
 * is fetched for [WifiDirectPeerListener], a changed connection for
 * [WifiDirectConnectionListener], and the radio's on/off state goes to Flutter.
 */
class StateReceiver(private val plugin: WifiDirectPlugin, private val id: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("WifiDirectPlugin", "receiver $id: ${intent.action}")
        val manager = plugin.wifiManager ?: return
        val channel = plugin.p2pChannel ?: return
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> try {
                manager.requestPeers(channel, WifiDirectPeerListener(plugin))
            } catch (e: SecurityException) {
                Log.w("WifiDirectPlugin", "requestPeers perm: ${e.message}")
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                manager.requestConnectionInfo(channel, WifiDirectConnectionListener(plugin))
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED)
                plugin.postState(if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) "enabled" else "disabled")
            }
        }
    }
}
