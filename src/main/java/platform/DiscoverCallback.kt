package platform

import android.net.wifi.p2p.WifiP2pManager
import io.flutter.plugin.common.MethodChannel

/** Answers `startDiscovery` once the radio has started peer discovery, or failed to. */
class DiscoverCallback(
    private val result: MethodChannel.Result,
    private val plugin: WifiDirectPlugin,
) : WifiP2pManager.ActionListener {

    override fun onSuccess() {
        result.success(true)
        plugin.postState("discovering")
    }

    /** [reason] is the radio's: ERROR, P2P_UNSUPPORTED, BUSY or NO_SERVICE_REQUESTS. */
    override fun onFailure(reason: Int) {
        result.error("DISCOVERY_FAILED", "discoverPeers failed, reason $reason", reason)
        plugin.postState("error")
    }
}
