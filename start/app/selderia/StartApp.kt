/*
 * After TelecomManager is set to allow every call request and MainActivity is set up, each script
 * line that is not blank or a # comment goes to act. act turns the first word into a Dart channel
 * call, a push message, a call control, a change to the radio shadow or a raw socket write. After
 * each action the runner idles for 300 ms and prints Dart invocations it has not printed yet,
 * using the seen cursor. It then runs runServices, which delivers queued start requests to
 * CallForegroundService and reports its foreground state. At the end the activity is torn down and
 * the last invocations are printed.
 */
package app.selderia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.telecom.TelecomManager

import com.google.firebase.messaging.RemoteMessage

import io.flutter.embedding.engine.dart.DartExecutor

import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.Socket

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTelecomManager

import app.selderia.dispatch.TaskDispatcher
import platform.ShadowP2pRadio

/**
 * The start: launches MainActivity under Robolectric and plays the host's part from the script
 * named by the `script` property, one action a line (see start/sample.script). Prints each
 * action's result, every call that the app makes to the Dart side and what the call foreground
 * service does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowP2pRadio::class])
class StartApp {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartExecutor
    /**
     * Index of the first entry in dart.invocations that has not been printed yet.
     */
    private var seen = 0
    /**
     * The running service's controller; null when none is running, so the next start request
     * creates a new one.
     */
    private var fgs: ServiceController<CallForegroundService>? = null
    /**
     * Start ids keep rising across the whole run, including across service restarts.
     */
    private var startId = 0
    /**
     * The last reported set of active call ids, so "still running" is printed only when that set
     * changes.
     */
    private var fgsCalls = ""

    @Test
    fun run() {
        shadowOf(app.getSystemService(TelecomManager::class.java)!!)
            .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        // setup() takes the activity through create, start, postCreate, resume and visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = activity.get().flutterEngine!!.dartExecutor
        println("MainActivity started")
        // Lines are trimmed, so indentation is ignored; without the script property File gets null
        // and throws.
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // With limit 4, "dart ch m {"a": 1}" splits into action, channel, method and a JSON
            // text that keeps its spaces.
            val words = line.split(Regex("\\s+"), limit = 4)
            // An exception becomes the printed result, so the rest of the script still runs.
            val result = try { act(words, line) } catch (e: Exception) { "failed: $e" }
            if (result != null) println("  = $result")
            // The condition is never true, so this always idles the full 300 ms, giving socket
            // threads and posted tasks time to act.
            idleUntil(300) { false }
            printInvocations()
            runServices()
        }
        activity.pause().stop().destroy()
        println("MainActivity destroyed")
        printInvocations()
    }

    /** Plays one action; the answer to print, or null. */
    private fun act(words: List<String>, line: String): Any? = when (words[0]) {
        "dart" -> {
            // A fourth word is parsed as a JSON object and unwrapped into Kotlin maps and lists;
            // without one the call carries null arguments.
            val reply = dart.callFromDart(words[1], words[2], words.getOrNull(3)?.let { unwrap(JSONObject(it)) })
            idleUntil { reply.answered }
            reply
        }
        "push" -> {
            val data = JSONObject(line.removePrefix("push").trim())
            // Every value is stored as a string, so {"callId": 7} puts "7" into the bundle.
            val bundle = Bundle().apply { data.keys().forEach { putString(it, data.get(it).toString()) } }
            Robolectric.setupService(CallFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
            val callId = data.optString("callId")
            val connection = CallConnectionService.connections[callId]
            // The notification is looked up under an id derived from the call id's hashCode.
            val notified = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(callId.hashCode()) != null
            "call ${connection?.let { android.telecom.Connection.stateToString(it.state) } ?: "none"}, notification ${if (notified) "posted" else "none"}"
        }
        "answer", "reject", "hangup" -> {
            // An unknown call id returns text rather than throwing.
            val connection = CallConnectionService.connections[words[1]] ?: return "no call ${words[1]}"
            when (words[0]) {
                "answer" -> connection.onAnswer()
                "reject" -> connection.onReject()
                else -> connection.onDisconnect()
            }
            "${words[1]} is ${android.telecom.Connection.stateToString(connection.state)}"
        }
        "peers" -> {
            // Peers are "address=name" pairs: "peers aa:01=phone bb:02" gives aa:01 named phone
            // and bb:02 with an empty name. The split on spaces also breaks up the fourth word,
            // which may hold several peers.
            radio().setPeers(*words.drop(1).flatMap { it.split(" ") }.map { peer ->
                WifiP2pDevice().apply {
                    deviceAddress = peer.substringBefore("=")
                    deviceName = peer.substringAfter("=", "")
                }
            }.toTypedArray())
            broadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
            null
        }
        "group" -> {
            val info = WifiP2pInfo()
            if (words[1] != "lost") {
                info.groupFormed = true
                info.groupOwnerAddress = InetAddress.getByName(words[1])
                info.isGroupOwner = words.getOrNull(2) == "owner"
            }
            radio().setGroup(info)
            broadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            null
        }
        "radio" -> {
            // Any word other than "on" turns the radio off.
            val state = if (words[1] == "on") WifiP2pManager.WIFI_P2P_STATE_ENABLED else WifiP2pManager.WIFI_P2P_STATE_DISABLED
            broadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state))
            null
        }
        "remote" -> {
            val before = dart.invocations.size
            // Writes the rest of the line to the owner's port as a peer would; with no server
            // listening the connect throws and the action prints failed.
            Socket("127.0.0.1", TaskDispatcher.PORT).use { it.getOutputStream().write(line.removePrefix("remote").trim().toByteArray()) }
            // Waits up to 5000 ms for the app to invoke anything on Dart; the outcome is not
            // checked.
            idleUntil { dart.invocations.size > before }
            null
        }
        else -> "unknown action ${words[0]}"
    }

    /** The radio's broadcast; Robolectric's own print of the matching receivers is left out. */
    private fun broadcast(intent: Intent) {
        val err = System.err
        // System.err is swapped only for the broadcast, and finally restores it even if
        // sendBroadcast throws.
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        try { app.sendBroadcast(intent) } finally { System.setErr(err) }
    }

    /**
     * Android's part for CallForegroundService: each start request that the app made creates the
     * service or goes to the running one, and a service that stopped itself is destroyed.
     */
    private fun runServices() {
        // Marks that a request was delivered in this round, so the "still running" line does not
        // repeat what was just printed.
        var started = false
        while (true) {
            // Each read takes one request off the queue; null means none are left.
            val intent = shadowOf(app).nextStartedService ?: break
            // The first request builds and creates the service with its intent; later ones go to
            // the same instance.
            val controller = fgs ?: Robolectric.buildService(CallForegroundService::class.java, intent).create().also { fgs = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            println("  [service] ${intent.action?.substringAfterLast('.')} ${intent.getStringExtra("app.selderia.call_id")}: ${foreground(controller.get())}")
            started = true
        }
        val controller = fgs ?: return
        // Sorted, so the comparison with fgsCalls does not depend on the order of the set.
        val calls = CallForegroundService.activeCallIds.sorted().joinToString(",")
        // A service that stopped itself is destroyed and its controller dropped, so a later
        // request creates it again.
        if (shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            fgs = null
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallForegroundService.NOTIF_ID) != null
            println("  [service] stopped, notification ${if (posted) "still posted" else "removed"}")
        } else if (calls != fgsCalls && !started) {
            println("  [service] still running for $calls: ${foreground(controller.get())}")
        }
        // Updated every round, including after a stop, so the next change is measured from this
        // one.
        fgsCalls = calls
    }

    private fun foreground(service: CallForegroundService): String {
        val shadow = shadowOf(service)
        val extras = shadow.lastForegroundNotification?.extras
        // A service that never called startForeground, or that stopped being in the foreground,
        // reports the same text.
        if (shadow.isForegroundStopped || extras == null) return "not in the foreground"
        return "in the foreground, \"${extras.getString(Notification.EXTRA_TITLE)}\" / \"${extras.getString(Notification.EXTRA_TEXT)}\""
    }

    private fun radio(): ShadowP2pRadio = Shadow.extract(app.getSystemService(WifiP2pManager::class.java))

    private fun printInvocations() {
        // Prints each new invocation once and advances seen past it.
        while (seen < dart.invocations.size) println("  -> ${dart.invocations[seen++]}")
    }

    /**
     * Recursively converts org.json values into Kotlin types: {"a":[1,null]} becomes mapOf("a" to
     * listOf(1, null)).
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
