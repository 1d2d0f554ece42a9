package platform

import android.net.wifi.p2p.WifiP2pManager
import io.flutter.plugin.common.MethodChannel

/**
 * Answers `connectToPeer` once the radio has accepted the connect request, or refused it; the
 * formed group arrives later as a connection-changed broadcast.
 */
class ConnectCallback(private val result: MethodChannel.Result) : WifiP2pManager.ActionListener {

    override fun onSuccess() = result.success(true)

    override fun onFailure(reason: Int) =
        result.error("CONNECT_FAILED", "connect failed, reason $reason", reason)
}
