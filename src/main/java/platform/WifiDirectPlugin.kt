/*
 * Implements a Flutter plugin over Android's Wi-Fi P2P API on the channel
 * app.selderia/wifi_direct. Attaching obtains the WifiP2pManager and its channel and registers
 * StateReceiver for peer, connection and state broadcasts. Listeners and worker threads then write
 * the @Volatile group fields and peersByAddress, which onMethodCall and sendBytes read from other
 * threads. Discovery, connect and send requests reply to Dart through callback objects or worker
 * threads, and state changes are posted to the main thread. Detaching unregisters the receiver,
 * closes the server socket and drops the manager, channel and context references.
 */
package platform

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import receivers.StateReceiver
import tasks.SendTask
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class WifiDirectPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine. The peer listener sends events through it, and any access
     * before attachment throws UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    var context: Context? = null
    var wifiManager: WifiP2pManager? = null
    var p2pChannel: WifiP2pManager.Channel? = null
    var stateReceiver: StateReceiver? = null
    /**
     * Main-looper handler; postState goes through it, so state updates reach the channel on the
     * main thread whichever thread reports them.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Group ownership / connection tracking
    @Volatile var groupOwnerIp: String? = null
    @Volatile var isGroupOwner: Boolean = false
    @Volatile var isGroupFormed: Boolean = false

    // Server socket for incoming data (GO role)
    @Volatile var groupServerSocket: ServerSocket? = null
    /**
     * Set true before the server thread starts and false on teardown. It keeps a repeated
     * connection-info callback from starting a second server thread.
     */
    @Volatile var serverRunning: Boolean = false

    // Guard against double-registration / double-unregistration
    val receiverRegistered = AtomicBoolean(false)

    // Discovered peers keyed by device address
    val peersByAddress = ConcurrentHashMap<String, WifiP2pDevice>()


    // ─── Sending / state ─────────────────────────────────────────────────────

    // Only a client can send; the data goes to the group owner's address
    fun sendBytes(peerId: String, data: ByteArray, result: MethodChannel.Result) {
        // The field is read once into a local, so the null check and SendTask see the same address
        // even if a listener clears the field meanwhile.
        val goIp = groupOwnerIp
        if (goIp == null || !isGroupFormed) {
            result.error("NOT_CONNECTED", "No active P2P group", null)
            return
        }
        // Only the client side sends, and a group owner gets GO_SEND_UNSUPPORTED. peerId only
        // names the thread, since every send targets goIp.
        if (isGroupOwner) {
            result.error("GO_SEND_UNSUPPORTED", "Group Owner send not implemented; only client->GO supported", null)
            return
        }
        // result is handed to SendTask, so this method does not reply on the path that starts the
        // thread.
        Thread(SendTask(goIp, data, this, result, 13), "WifiDirect-Send-$peerId").start()
    }

    // Reports a state change on the main thread
    fun postState(state: String) {
        mainHandler.post(StateChangedTask(11, this, state))
    }


    // ─── FlutterPlugin lifecycle ──────────────────────────────────────────────

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "app.selderia/wifi_direct")
        channel.setMethodCallHandler(this)
        val applicationContext = binding.applicationContext
        context = applicationContext
        // The safe cast leaves wifiManager null when the service is missing, which also leaves
        // p2pChannel null. Methods that need them then answer NO_P2P, and isAvailable answers
        // false.
        wifiManager = applicationContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        p2pChannel = wifiManager?.initialize(applicationContext, Looper.getMainLooper(), null)

        // Register BroadcastReceiver once at attach time
        if (receiverRegistered.get()) return

        // The return above prevents a second registration while one is active. The flag is set
        // only after registration succeeds, so a failed attempt leaves it false.
        val receiver = StateReceiver(this, 3)
        stateReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        }
        try {
            // API 33 and later use ReceiverCompat.register; older versions register directly on
            // the application context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.register(applicationContext, receiver, filter)
            } else {
                applicationContext.registerReceiver(receiver, filter)
            }
            receiverRegistered.set(true)
            Log.d("WifiDirectPlugin", "BroadcastReceiver registered")
        } catch (e: Exception) {
            Log.e("WifiDirectPlugin", "registerReceiver failed: ${e.message}", e)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // getAndSet(false) means only the first detach after a registration unregisters.
        // stateReceiver is cleared whether or not unregistering throws.
        if (receiverRegistered.getAndSet(false)) {
            try {
                context?.unregisterReceiver(stateReceiver)
                Log.d("WifiDirectPlugin", "BroadcastReceiver unregistered")
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered — safe to ignore
            } catch (e: Exception) {
                Log.w("WifiDirectPlugin", "unregisterReceiver error: ${e.message}")
            } finally {
                stateReceiver = null
            }
        }
        // serverRunning is cleared before the socket is closed, and close errors are ignored
        // because the socket is dropped either way.
        serverRunning = false
        try { groupServerSocket?.close() } catch (_: Exception) {}
        groupServerSocket = null

        // Removing the handler stops further Dart calls from reaching onMethodCall. The nulled
        // manager and channel make discovery and connect answer NO_P2P if they are reached anyway.
        channel.setMethodCallHandler(null)
        wifiManager = null
        p2pChannel = null
        context = null
        peersByAddress.clear()
    }


    // ─── MethodCallHandler ───────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDiscovery" -> {
                // Both the manager and its channel must exist; if either is missing, the branch
                // answers NO_P2P.
                val mgr = wifiManager ?: run {
                    result.error("NO_P2P", "WiFi P2P unavailable", null); return
                }
                val ch = p2pChannel ?: run {
                    result.error("NO_P2P", "WiFi P2P unavailable", null); return
                }
                // 'starting' is posted before discoverPeers, and DiscoverCallback receives result,
                // so the reply to Dart comes from that callback. A SecurityException instead
                // answers PERMISSION and posts 'error'.
                postState("starting")
                try {
                    mgr.discoverPeers(ch, DiscoverCallback(result, this))
                } catch (e: SecurityException) {
                    result.error("PERMISSION", "Location/Nearby permission required", e.message)
                    postState("error")
                }
            }

            "stopDiscovery" -> {
                val mgr = wifiManager
                val ch = p2pChannel
                // Stopping discovery also removes the current group and resets the group fields,
                // so later sends answer NOT_CONNECTED until a new group forms. When P2P is
                // unavailable nothing is torn down, but Dart still receives true and a 'disabled'
                // state.
                if (mgr != null && ch != null) {
                    try {
                        mgr.stopPeerDiscovery(ch, null)
                        mgr.removeGroup(ch, null)
                    } catch (e: SecurityException) {
                        Log.w("WifiDirectPlugin", "stopDiscovery perm: ${e.message}")
                    }
                    // Tear down group-owner server
                    serverRunning = false
                    try { groupServerSocket?.close() } catch (_: Exception) {}
                    groupServerSocket = null
                    isGroupFormed = false
                    groupOwnerIp = null
                    isGroupOwner = false
                }
                result.success(true)
                postState("disabled")
            }

            "connectToPeer" -> {
                val address = call.argument<String>("address") ?: run {
                    result.error("ARGS", "address required", null); return
                }
                val mgr = wifiManager ?: run {
                    result.error("NO_P2P", "WiFi P2P unavailable", null); return
                }
                val ch = p2pChannel ?: run {
                    result.error("NO_P2P", "WiFi P2P unavailable", null); return
                }
                // The config carries only the peer's device address. ConnectCallback holds result,
                // so the reply comes from it rather than from this branch.
                val config = WifiP2pConfig().also { it.deviceAddress = address }
                try {
                    mgr.connect(ch, config, ConnectCallback(result))
                } catch (e: SecurityException) {
                    result.error("PERMISSION", "Location/Nearby permission required", e.message)
                }
            }

            "sendMessage" -> {
                val peerId = call.argument<String>("peerId") ?: run {
                    result.error("ARGS", "peerId and data required", null); return
                }
                val data = call.argument<String>("data") ?: run {
                    result.error("ARGS", "peerId and data required", null); return
                }
                // Text is encoded as UTF-8, so 'hé' becomes 3 bytes, and then takes the same path
                // as sendData.
                sendBytes(peerId, data.toByteArray(Charsets.UTF_8), result)
            }

            "sendData" -> {
                val peerId = call.argument<String>("peerId") ?: run {
                    result.error("ARGS", "peerId and data required", null); return
                }
                // Dart-side: Uint8List maps then to ByteArray on Android — no toByteArray() needed.
                val data = call.argument<ByteArray>("data") ?: run {
                    result.error("ARGS", "peerId and data required", null); return
                }
                // Raw bytes from Dart are passed to sendBytes unchanged.
                sendBytes(peerId, data, result)
            }

            "isAvailable" -> {
                // Reports only whether the P2P system service was obtained at attach time. It does
                // not check whether Wi-Fi P2P is enabled.
                result.success(wifiManager != null)
            }

            else -> result.notImplemented()
        }
    }

}
