/*
 * Robolectric tests of the app's "app.selderia/wifi_direct" channel: each test launches
 * MainActivity, calls the channel the way Dart would, and checks both the replies and the calls
 * the app makes back. The radio is driven through ShadowP2pRadio: a test sets the peers or the
 * group info, then sends the matching broadcast so that the app queries the radio again. Traffic
 * to the owner's server goes over real loopback sockets on TaskDispatcher.PORT, so tests poll with
 * idleUntil. Teardown waits until that port can be bound, so one test's server never answers the
 * next test's sockets.
 */
package platform

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import app.selderia.MainActivity
import app.selderia.dispatch.TaskDispatcher
import app.selderia.idleUntil
import io.flutter.embedding.engine.dart.DartExecutor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import receivers.StateReceiver

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowP2pRadio::class])
class WifiDirectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use extracts the shadow of whatever manager the application hands out at
     * that moment.
     */
    private val radio get() = Shadow.extract<ShadowP2pRadio>(app.getSystemService(WifiP2pManager::class.java))
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After fun destroyActivities() {
        launched.forEach { it.destroy() }
        serverGone()
    }

    /**
     * Only create() runs; FlutterActivity builds the engine there, so the DartExecutor exists
     * before start or resume.
     */
    private fun launch(): DartExecutor = Robolectric.buildActivity(MainActivity::class.java)
        .also { launched += it }.create().get().flutterEngine!!.dartExecutor

    private fun DartExecutor.call(method: String, args: Map<String, Any> = emptyMap()) =
        callFromDart("app.selderia/wifi_direct", method, args).also { r -> assertTrue(idleUntil { r.answered }) }

    private fun DartExecutor.got(method: String) = invocations.filter { it.method == method }.map { it.arguments }

    /**
     * True once some onDataReceived call's data bytes, decoded with the default charset, equal
     * text exactly; false after the timeout.
     */
    private fun DartExecutor.received(text: String) =
        idleUntil { got("onDataReceived").any { String((it as Map<*, *>)["data"] as ByteArray) == text } }

    private fun broadcast(action: String, state: Int = 0) {
        // Actions that carry no state still get the extra, with the default value 0.
        app.sendBroadcast(Intent(action).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state))
        // The condition is already true, so this idles the main looper once, which runs the
        // receiver and anything the radio posted before it.
        idleUntil { true }
    }

    private fun group(formed: Boolean, owner: Boolean) {
        radio.setGroup(WifiP2pInfo().also {
            // The owner address is loopback in both roles, so a client launched in the same test
            // connects to the owner's server in this JVM.
            it.groupFormed = formed; it.isGroupOwner = owner; it.groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
    }

    /** Connects to the owner's port on loopback and writes [text]; false when nothing listens. */
    private fun sendRaw(text: String = "") = runCatching {
        // Connect times out after 1000 ms, and any exception, such as a refused connection, turns
        // the result into false, which callers pass to idleUntil to retry.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", TaskDispatcher.PORT), 1000); it.getOutputStream().write(text.toByteArray()) }
    }.isSuccess

    /** Nothing listens on the owner's port: binding it, unlike connecting, wakes no server in accept(). */
    private fun serverGone() = idleUntil { runCatching { ServerSocket(TaskDispatcher.PORT).close() }.isSuccess }

    /**
     * Only the app's StateReceiver registrations count; other receivers on the application are
     * ignored.
     */
    private fun stateReceivers() = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is StateReceiver }

    @Test fun attachRegistersReceiverOnceAndDetachUnregistersItAndStopsServer() {
        val dart = launch()
        assertEquals(1, stateReceivers().size)
        assertTrue(stateReceivers()[0].flags and Context.RECEIVER_NOT_EXPORTED != 0)
        assertEquals(true, dart.call("isAvailable").value)
        group(formed = true, owner = true)
        // The server comes up after the group broadcast, so connects are retried until one
        // succeeds.
        assertTrue(idleUntil { sendRaw() })

        // removeAt keeps @After from destroying this controller a second time; the destroy runs
        // the engine's detach of every plug-in.
        launched.removeAt(0).destroy()
        assertEquals(0, stateReceivers().size)
        assertTrue(serverGone())
    }

    @Test fun discoveryStartsThroughRadioAndStopClearsGroup() {
        val dart = launch()
        assertEquals(true, dart.call("startDiscovery").value)
        assertTrue(radio.isDiscovering)
        // For one successful start, the app reports these two states in this order.
        assertEquals(listOf("starting", "discovering"), dart.got("onStateChanged"))

        group(formed = true, owner = true)
        assertTrue(idleUntil { sendRaw() })
        // Called without idling, so the assertions that follow see what happened synchronously
        // inside stopDiscovery.
        val stop = dart.callFromDart("app.selderia/wifi_direct", "stopDiscovery", null)
        assertEquals(true, stop.value)
        assertEquals("connected", dart.got("onStateChanged").last()) // "disabled" is posted to the main thread
        // serverGone idles the looper while it polls, which is what lets the posted "disabled"
        // state arrive before the next check.
        assertTrue(radio.isGroupRemoved && !radio.isDiscovering && serverGone())
        assertEquals("disabled", dart.got("onStateChanged").last())
        assertEquals("NOT_CONNECTED", dart.call("sendMessage", mapOf("peerId" to "p", "data" to "x")).errorCode)
    }

    @Test fun peerListReportsFoundAndLostPeers() {
        val dart = launch()
        val (a, b) = listOf("aa:01", "bb:02").map { WifiP2pDevice().apply { deviceAddress = it; deviceName = "n$it" } }
        radio.setPeers(a, b)
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        // The second list lacks aa:01, so it is reported lost; bb:02 is reported as found again,
        // which gives the repeated entry below.
        radio.setPeers(b)
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)

        assertEquals(listOf("aa:01", "bb:02", "bb:02"), dart.got("onPeerFound").map { (it as Map<*, *>)["peerId"] })
        assertEquals("nbb:02", (dart.got("onPeerFound").last() as Map<*, *>)["displayName"])
        assertEquals(listOf("aa:01"), dart.got("onPeerLost"))
    }

    @Test fun connectToPeerAnswersWhenRadioAccepts() {
        assertEquals(true, launch().call("connectToPeer", mapOf("address" to "aa:01")).value)
    }

    @Test fun ownerServerHandsEachClientsBytesToFlutterUntilGroupIsGone() {
        val dart = launch()
        group(formed = true, owner = true)
        assertEquals(listOf("connected"), dart.got("onStateChanged"))
        assertTrue(idleUntil { sendRaw("one") })
        // SO_LINGER with a zero timeout makes close send a reset, and sending "two" afterwards
        // checks that the server still accepts connections after that reset.
        Socket("127.0.0.1", TaskDispatcher.PORT).apply { setSoLinger(true, 0) }.close() // a client that resets
        assertTrue(sendRaw("two"))
        assertTrue(dart.received("one") && dart.received("two"))
        // The peerId of received data is the sender's address, which is loopback here.
        assertEquals("127.0.0.1", (dart.got("onDataReceived").last() as Map<*, *>)["peerId"])

        // A group that is no longer formed must stop the owner's server.
        group(formed = false, owner = false)
        assertTrue(serverGone())
    }

    @Test fun clientSendsMessageAndDataToOwner() {
        val owner = launch()
        group(formed = true, owner = true)
        // The second activity in the same JVM is given the client role, with the owner's address
        // on loopback.
        val client = launch()
        group(formed = true, owner = false)

        val message = mapOf("peerId" to "go", "data" to "hello")
        // Retried because the client's connection to the owner may not be ready when the group
        // broadcast ends.
        assertTrue(idleUntil { client.call("sendMessage", message).value == true })
        assertTrue(owner.received("hello"))
        assertEquals(true, client.call("sendData", mapOf("peerId" to "go", "data" to "bytes".toByteArray())).value)
        assertTrue(owner.received("bytes"))
    }

    @Test fun radioStateBroadcastsReachFlutter() {
        val dart = launch()
        broadcast(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_STATE_ENABLED)
        broadcast(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_STATE_DISABLED)
        assertEquals(listOf("enabled", "disabled"), dart.got("onStateChanged"))
    }

    @Test fun missingP2pServiceAnswersNoP2p() {
        // Removes the service from the base context, so the app finds no WifiP2pManager.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.WIFI_P2P_SERVICE)
        val dart = launch()
        assertEquals(false, dart.call("isAvailable").value)
        assertEquals("NO_P2P", dart.call("startDiscovery").errorCode)
        assertEquals("NO_P2P", dart.call("connectToPeer", mapOf("address" to "aa:01")).errorCode)
    }

    @Test fun missingArgumentsAnswerArgs() {
        val dart = launch()
        for ((method, args) in listOf(
            "connectToPeer" to emptyMap<String, Any>(), "sendMessage" to mapOf("data" to "x"),
            "sendMessage" to mapOf("peerId" to "p"), "sendData" to mapOf("peerId" to "p"),
        )) assertEquals(method, "ARGS", dart.call(method, args).errorCode)
    }

    @Test fun sendsOutsideAReachableOwnerFail() {
        val dart = launch()
        val args = mapOf("peerId" to "p", "data" to "x")
        assertEquals("NOT_CONNECTED", dart.call("sendMessage", args).errorCode)
        group(formed = true, owner = false)
        // Client role, but nothing listens on the owner's port in this test, so the send fails
        // instead of reporting NOT_CONNECTED.
        assertEquals("SEND_FAILED", dart.call("sendMessage", args).errorCode)
        group(formed = true, owner = true)
        assertEquals("GO_SEND_UNSUPPORTED", dart.call("sendMessage", args).errorCode)
        assertTrue(idleUntil { sendRaw() }) // the owner's server is bound before the test ends
    }

    @Test fun radioFailuresAnswerErrors() {
        val dart = launch()
        // A one-shot failure; BUSY reaches the app's discovery listener.
        radio.failNextDiscovery(WifiP2pManager.BUSY)
        assertEquals("DISCOVERY_FAILED", dart.call("startDiscovery").errorCode)
        assertEquals("error", dart.got("onStateChanged").last())
        // Robolectric's ShadowWifiP2pManager makes the next action fail; the connect call that
        // ShadowP2pRadio does not override is that action.
        radio.setNextActionFailure(WifiP2pManager.ERROR)
        assertEquals("CONNECT_FAILED", dart.call("connectToPeer", mapOf("address" to "aa:01")).errorCode)
    }
}
