// Stands in for the device's Wi-Fi P2P radio where Robolectric's ShadowWifiP2pManager leaves
// WifiP2pManager unshadowed (discoverPeers, stopPeerDiscovery, requestPeers). Like the shadowed
// calls, it answers on the main looper.
package platform;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {
    /**
     * Copied into a new list at each requestPeers, so a later setPeers does not change an answer
     * that is already posted.
     */
    private final List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * A one-shot failure reason; null means the next discoverPeers succeeds.
     */
    private Integer discoveryFailure;
    private boolean discovering;
    private WifiP2pInfo group = new WifiP2pInfo();
    private boolean groupRemoved;

    /** The peers that the next requestPeers reports. */
    public void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    /** Makes the next discoverPeers fail with [reason]. */
    public void failNextDiscovery(int reason) {
        discoveryFailure = reason;
    }

    /** The group that requestConnectionInfo reports on every channel (Robolectric's keys it by channel). */
    public void setGroup(WifiP2pInfo info) {
        group = info;
    }

    public boolean isGroupRemoved() {
        return groupRemoved;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Read and then cleared before posting, so only one call fails: failNextDiscovery(BUSY)
        // followed by two discoverPeers calls gives onFailure(BUSY) and then onSuccess.
        Integer failure = discoveryFailure;
        discoveryFailure = null;
        // Set at once, before the posted listener runs, so isDiscovering is already true when
        // discoverPeers returns.
        discovering = failure == null;
        post(() -> {
            if (failure == null) listener.onSuccess(); else listener.onFailure(failure);
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = false;
        // A null listener only clears the flag, and nothing is posted.
        if (listener != null) post(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        // Captured at call time, so a setGroup made after this call does not change the info that
        // is posted.
        WifiP2pInfo info = group;
        post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Flagged before the superclass runs, so isGroupRemoved holds even when Robolectric
        // answers the listener with a failure.
        groupRemoved = true;
        super.removeGroup(channel, listener);
    }

    /**
     * Uses a new main-looper Handler each time, so listeners run only when a test idles that
     * looper, never inside the calling method.
     */
    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
