/*
 * Robolectric tests of the call path: FCM pushes, the Flutter channel "app.selderia/telecom",
 * Telecom connections, audio mode and routes, and the call foreground service. Tests drive the
 * channel through dart.callFromDart and read what native code sent to Flutter from
 * dart.invocations. The two services keep calls, queued events and the bound channel in static
 * state, which every test clears before and after it runs. A test must call launch() before call()
 * or events(), because launching sets dart.
 */
package app.selderia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.telecom.CallAudioState.ROUTE_BLUETOOTH
import android.telecom.CallAudioState.ROUTE_EARPIECE
import android.telecom.CallAudioState.ROUTE_SPEAKER
import android.telecom.CallAudioState.ROUTE_WIRED_HEADSET
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowConnection
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import platform.CallConnection

/** Records the audio routes a connection asks for, which only a bound Telecom would see. */
@Implements(Connection::class)
class ShadowRoutedConnection : ShadowConnection() {
    /**
     * Routes are kept in call order, so tests can compare whole sequences, including the route
     * chosen when a connection was created.
     */
    val routes = mutableListOf<Int>()

    /**
     * Replacing Connection.setAudioRoute means a route request is only recorded here, where no
     * bound Telecom would otherwise show it.
     */
    @Implementation
    protected fun setAudioRoute(route: Int) {
        routes += route
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRoutedConnection::class])
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This shadow keeps the registered phone accounts and the incoming and outgoing call requests,
     * and its request mode decides whether those requests produce connections.
     */
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(nm)
    private val audio = app.getSystemService(AudioManager::class.java)!!
    /**
     * Because it is lateinit, call() and events() throw if a test uses them before launch().
     */
    private lateinit var dart: DartExecutor

    @Before
    fun setUp() {
        // Statics outlive a single test in the same JVM, so they are cleared before each test as
        // well as after it.
        clearStatics()
        // ALLOW_ALL lets call requests create connections; refusedConnectionsReportEnded switches
        // to DENY_ALL.
        telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL)
    }

    @After
    fun clearStatics() {
        CallConnectionService.connections.clear()
        CallConnectionService.pendingEvents.clear()
        CallConnectionService.methodChannel = null
        CallForegroundService.activeCallIds.clear()
        CallForegroundService.instance = null
    }

    /**
     * setup() takes the activity through creation, so the telecom channel is bound and any queued
     * events are replayed before the test goes on.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        dart = it.get().flutterEngine!!.dartExecutor
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        dart.callFromDart("app.selderia/telecom", method, mapOf(*args))

    /**
     * Each entry is the method plus the callId argument, for example "call.answered c1".
     */
    private fun events() = dart.invocations.map { "${it.method} ${(it.arguments as Map<*, *>)["callId"]}" }

    /**
     * The cast throws when no connection has this id, which fails the test at that point.
     */
    private fun conn(id: String) = CallConnectionService.connections[id] as CallConnection

    private fun routes(c: Connection) = Shadow.extract<ShadowRoutedConnection>(c).routes

    /**
     * These are the three effects of CallConnection.release: a disconnected state, the given cause
     * code, and destroy().
     */
    private fun assertReleased(c: Connection, cause: Int) {
        assertEquals(Connection.STATE_DISCONNECTED, c.state)
        assertEquals(cause, c.disconnectCause.code)
        assertTrue(Shadow.extract<ShadowConnection>(c).isDestroyed)
    }

    /**
     * Each pair becomes a string in the message's data bundle, so a video flag arrives as text
     * such as "true" or "1".
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(CallFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /**
     * A null callId still sets the extra;
     * foregroundServiceStaysUntilLastCallIncludingLegacyKeyStops expects such a request to count
     * under "__legacy__".
     */
    private fun fgsIntent(action: String, callId: String?) =
        Intent(app, CallForegroundService::class.java)
            .setAction("app.selderia.action.CALL_FGS_$action").putExtra("app.selderia.call_id", callId)

    /**
     * The start id is 1 here; later commands in a test use 2, 3 and 4.
     */
    private fun startFgs(intent: Intent?) =
        Robolectric.buildService(CallForegroundService::class.java, intent).create().startCommand(0, 1).get()

    /** Android runs the foreground service for the start request the app made last. */
    private fun startRequestedFgs() = startFgs(shadowOf(app).nextStartedService)

    // ---- one test a job ----

    @Test
    fun callPushRingsTelecomAndPostsFullScreenNotification() {
        push("type" to "call.incoming", "callId" to "c1", "callerName" to "Ana", "hasVideo" to "true")

        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("selderia_calls").importance)
        assertTrue(telecom.allPhoneAccounts.single().hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        val c = conn("c1")
        assertEquals(Connection.STATE_RINGING, c.state)
        assertEquals("Ana", c.callerDisplayName)
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, c.videoState)
        // The notification id is the call id's hashCode, so each call gets its own notification.
        val n = notifications.getNotification("c1".hashCode())
        assertEquals("selderia_calls", n.channelId)
        val open = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Opening the full-screen intent must reach MainActivity with the show-over-lock extra,
        // which turns on showWhenLocked and turnScreenOn.
        val shown = shadowOf(Robolectric.buildActivity(MainActivity::class.java, open).setup().get())
        assertTrue(shown.showWhenLocked && shown.turnScreenOn)
    }

    @Test
    fun answeredThenHungUpCallReachesFlutterAndDrivesAudioAndForeground() {
        launch()
        assertEquals(true, call("reportIncomingCall", "callId" to "c1", "callerName" to "Ana").value)
        val c = conn("c1")
        // The mode is still normal after reporting the call, so the check after onAnswer proves
        // that answering switched it.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)

        c.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, c.state)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // A call without video is routed once, to the earpiece.
        assertEquals(listOf(ROUTE_EARPIECE), routes(c))
        // The connection only asked Android to start the service; this runs that request so c1
        // enters activeCallIds.
        val fgs = startRequestedFgs()
        assertEquals(setOf("c1"), CallForegroundService.activeCallIds)

        c.onDisconnect()
        assertReleased(c, DisconnectCause.LOCAL)
        // Releasing the only call takes the service out of the foreground.
        assertTrue(shadowOf(fgs).isForegroundStopped)
        assertTrue(CallConnectionService.connections.isEmpty())
        assertEquals(listOf("call.answered c1", "call.ended c1"), events())
    }

    @Test
    fun foregroundServiceStartPostsOngoingPhoneCallNotificationAndStopLeaves() {
        // A direct START with a caller name must create the silent active-calls channel and show
        // the name as the notification text.
        val fgs = startFgs(fgsIntent("START", "c1").putExtra("app.selderia.caller_name", "Ana"))

        val channel = nm.getNotificationChannel("selderia_active_calls")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertNull(channel.sound)
        val s = shadowOf(fgs)
        assertEquals(CallForegroundService.NOTIF_ID, s.lastForegroundNotificationId)
        val n = s.lastForegroundNotification
        assertEquals("selderia_active_calls", n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL, fgs.foregroundServiceType)

        // STOP for the same id empties the set, so the service leaves the foreground and stops
        // itself.
        fgs.onStartCommand(fgsIntent("STOP", "c1"), 0, 2)
        assertTrue(CallForegroundService.activeCallIds.isEmpty())
        assertTrue(s.isForegroundStopped && s.isStoppedBySelf)
    }

    @Test
    fun telecomChannelRegistersPlacesRoutesAndEndsCalls() {
        launch()
        assertEquals(true, call("registerPhoneAccount").value)
        assertEquals(CallConnectionService::class.java.name,
            telecom.allPhoneAccounts.single().accountHandle.componentName.className)

        assertEquals(true, call("placeCall", "callId" to "o1", "calleeName" to "Bo", "hasVideo" to true).value)
        val o = conn("o1")
        assertEquals(Connection.STATE_DIALING, o.state)
        assertEquals("Bo", o.callerDisplayName)
        assertEquals(true, call("markOutgoingConnected", "callId" to "o1").value)
        assertEquals(Connection.STATE_ACTIVE, o.state)
        call("reportIncomingCall", "callId" to "i1", "callerName" to "Ana")
        assertEquals(2, call("activeCallCount").value)

        // Route names are matched without regard to case, so "Speaker" is accepted too.
        for (route in listOf("earpiece", "Speaker", "bluetooth", "wired")) {
            assertEquals(route, true, call("setAudioRoute", "callId" to "o1", "route" to route).value)
        }
        // The first route is the video call's speaker, chosen when the connection was created.
        assertEquals(listOf(ROUTE_SPEAKER, ROUTE_EARPIECE, ROUTE_SPEAKER, ROUTE_BLUETOOTH, ROUTE_WIRED_HEADSET), routes(o))

        assertEquals(true, call("reportCallEnded", "callId" to "o1").value)
        assertReleased(o, DisconnectCause.REMOTE)
        // Ending o1 leaves i1, so the count drops from 2 to 1.
        assertEquals(1, call("activeCallCount").value)
    }

    // ---- rules and error paths ----

    @Test
    fun pushWithBlankIdOrOtherTypeIsDroppedAndLegacyTypeIsAccepted() {
        // An id of spaces only and a type other than a call are both dropped, with no
        // notification, call request or phone account.
        push("type" to "call.incoming", "callId" to "  ", "callerName" to "Ana")
        push("type" to "chat.message", "callId" to "c9")
        assertEquals(0, notifications.size())
        assertTrue(telecom.allIncomingCalls.isEmpty() && telecom.allPhoneAccounts.isEmpty())

        // The underscore form of the type is accepted, a missing callerName becomes "Unknown
        // caller", and "1" counts as video.
        push("type" to "call_incoming", "callId" to "c2", "hasVideo" to "1")
        assertEquals("Unknown caller", conn("c2").callerDisplayName)
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, conn("c2").videoState)
        assertEquals("selderia_calls", notifications.getNotification("c2".hashCode()).channelId)
    }

    @Test
    fun outgoingCallEntersForegroundAtCreationAndRejectOrAbortReleaseCalls() {
        launch()
        call("placeCall", "callId" to "a1", "calleeName" to "Bo")
        val a = conn("a1")
        // An outgoing call sets communication mode and the earpiece route as soon as it is placed,
        // while an incoming call waits for onAnswer.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(listOf(ROUTE_EARPIECE), routes(a))
        val fgs = startRequestedFgs()
        call("reportIncomingCall", "callId" to "r1", "callerName" to "Ana")
        val r = conn("r1")

        r.onReject()
        assertReleased(r, DisconnectCause.REJECTED)
        // a1 is still active, so rejecting r1 leaves the service in the foreground.
        assertFalse(shadowOf(fgs).isForegroundStopped)
        a.onAbort()
        assertReleased(a, DisconnectCause.CANCELED)
        assertTrue(shadowOf(fgs).isForegroundStopped)
        assertTrue(CallConnectionService.connections.isEmpty())
        assertEquals(listOf("call.rejected r1", "call.ended a1"), events())
    }

    @Test
    fun refusedConnectionsReportEnded() {
        // With DENY_ALL, Telecom refuses both requests, and each refusal still reaches Flutter as
        // call.ended.
        telecom.setCallRequestMode(CallRequestMode.DENY_ALL)
        launch()
        call("reportIncomingCall", "callId" to "f1", "callerName" to "Ana")
        call("placeCall", "callId" to "f2", "calleeName" to "Bo")
        assertEquals(listOf("call.ended f1", "call.ended f2"), events())
    }

    @Test
    fun destroyedConnectionServiceDisconnectsEveryConnection() {
        val service = Robolectric.buildService(CallConnectionService::class.java).create()
        // Binding this service instance lets its destroy() reach the connections it created.
        telecom.setConnectionService(service.get())
        launch()
        call("reportIncomingCall", "callId" to "d1", "callerName" to "Ana")
        call("placeCall", "callId" to "d2", "calleeName" to "Bo")
        val calls = listOf(conn("d1"), conn("d2"))

        service.destroy()
        // Destroying the service releases each remaining call with cause ERROR.
        calls.forEach { assertReleased(it, DisconnectCause.ERROR) }
        assertTrue(CallConnectionService.connections.isEmpty())
    }

    @Test
    fun eventsBeforeTheChannelIsBoundAreCappedAt32AndReplayedInOrder() {
        // Thirty-four events arrive with no channel bound; the queue keeps 32 and drops the oldest
        // two, e0 and e1, so the replay starts at e2.
        repeat(34) { CallConnectionService.dispatchToFlutter("call.answered", "e$it") }
        assertEquals(32, CallConnectionService.pendingEvents.size)

        val activity = launch()
        // A plain launch carries no show-over-lock extra.
        assertFalse(shadowOf(activity.get()).showWhenLocked)
        assertEquals((2..33).map { "call.answered e$it" }, events())
        assertTrue(CallConnectionService.pendingEvents.isEmpty())

        // Destroying the activity unbinds its channel, so a later event is queued again instead of
        // sent.
        activity.destroy()
        CallConnectionService.dispatchToFlutter("call.ended", "late")
        assertEquals(listOf("call.ended" to "late"), CallConnectionService.pendingEvents.toList())
    }

    @Test
    fun foregroundServiceStaysUntilLastCallIncludingLegacyKeyStops() {
        // A START without a call id is tracked under "__legacy__" like any other call.
        val fgs = startFgs(fgsIntent("START", null))
        fgs.onStartCommand(fgsIntent("START", "c1"), 0, 2)
        assertEquals(setOf("__legacy__", "c1"), CallForegroundService.activeCallIds)

        fgs.onStartCommand(fgsIntent("STOP", null), 0, 3)
        assertEquals(setOf("c1"), CallForegroundService.activeCallIds)
        // c1 is still active, so the service stays in the foreground.
        assertFalse(shadowOf(fgs).isForegroundStopped)
        fgs.onStartCommand(fgsIntent("STOP", "c1"), 0, 4)
        assertTrue(shadowOf(fgs).isForegroundStopped)
    }

    @Test
    fun telecomChannelAnswersBadArgsUnknownRouteUnknownCallAndUnknownMethod() {
        launch()
        call("reportIncomingCall", "callId" to "k1", "callerName" to "Ana")
        // Each of these has a missing argument, an empty id or an unknown route, and must fail
        // with bad_args before reaching Telecom or audio. The checks after the loop confirm there
        // is no route, no second incoming call and no outgoing call.
        val bad = listOf(
            "reportIncomingCall" to mapOf("callId" to "x"),
            "reportIncomingCall" to mapOf("callId" to "", "callerName" to "A"),
            "placeCall" to mapOf("callId" to "x"),
            "markOutgoingConnected" to mapOf(),
            "setAudioRoute" to mapOf("callId" to "k1"),
            "setAudioRoute" to mapOf("callId" to "k1", "route" to "car"),
            "reportCallEnded" to mapOf(),
        )
        for ((method, args) in bad) {
            assertEquals("$method $args", "bad_args", dart.callFromDart("app.selderia/telecom", method, args).errorCode)
        }
        assertTrue(routes(conn("k1")).isEmpty())
        assertEquals(1, telecom.allIncomingCalls.size)
        assertTrue(telecom.allOutgoingCalls.isEmpty())

        // Well-formed arguments for an unknown call id get false, not an error.
        for (method in listOf("markOutgoingConnected", "setAudioRoute", "reportCallEnded")) {
            assertEquals(method, false, call(method, "callId" to "zz", "route" to "speaker").value)
        }
        // A method the handler does not know is answered as not implemented.
        assertTrue(call("hangUp").isNotImplemented)
    }

    @Test
    fun bluetoothRoutePrefersAnAvailableScoDevice() {
        // When a Bluetooth SCO device is available, the bluetooth route becomes AudioManager's
        // communication device, and the connection's setAudioRoute is not called.
        val sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(sco))
        launch()
        call("reportIncomingCall", "callId" to "b1", "callerName" to "Ana")

        assertEquals(true, call("setAudioRoute", "callId" to "b1", "route" to "bluetooth").value)
        assertEquals(sco, audio.communicationDevice)
        assertTrue(routes(conn("b1")).isEmpty())
    }
}
