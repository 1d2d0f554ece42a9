/*
 * Turns each Wi-Fi P2P peer list into Flutter events by comparing it with plugin.peersByAddress.
 * Every device that has an address is stored and reported through onPeerFound, even if it was
 * already known. Any stored address missing from the new list is removed and reported through
 * onPeerLost.
 */
package platform

import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager

class WifiDirectPeerListener(private val plugin: WifiDirectPlugin) : WifiP2pManager.PeerListListener {
    override fun onPeersAvailable(peerList: WifiP2pDeviceList) {
        val currentPeerIds = mutableSetOf<String>()

        for (device in peerList.deviceList) {
            // Devices without an address are skipped, so they are never stored or reported.
            val deviceId = device.deviceAddress ?: continue
            currentPeerIds.add(deviceId)
            plugin.peersByAddress[deviceId] = device

            plugin.channel.invokeMethod("onPeerFound", mapOf(
                "peerId" to deviceId,
                "displayName" to (device.deviceName ?: ""),
                "address" to deviceId,
                "metadata" to mapOf(
                    "status" to device.status,
                    "primaryDeviceType" to (device.primaryDeviceType ?: "")
                )
            ))
        }

        val lostPeers = plugin.peersByAddress.keys.filter { it !in currentPeerIds }
        for (peerId in lostPeers) {
            plugin.peersByAddress.remove(peerId)
            plugin.channel.invokeMethod("onPeerLost", peerId)
        }
    }
}
