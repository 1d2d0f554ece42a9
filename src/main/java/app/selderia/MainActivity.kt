package app.selderia

import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import platform.TelecomCallHandler
import platform.WifiDirectPlugin

/** The Flutter activity: binds the calls' channel and adds the Wi-Fi Direct plug-in. */
class MainActivity : FlutterActivity() {
    private var channel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The incoming-call notification asks to be shown over the lock screen.
        if (intent.getBooleanExtra("app.selderia.show_over_lock", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app.selderia/telecom")
        this.channel = channel
        channel.setMethodCallHandler(TelecomCallHandler(applicationContext))
        CallConnectionService.methodChannel = channel
        // Events that Telecom reported before the channel was bound, oldest first.
        while (true) {
            val (method, callId) = CallConnectionService.pendingEvents.poll() ?: break
            CallConnectionService.dispatchToFlutter(method, callId)
        }
        flutterEngine.plugins.add(WifiDirectPlugin())
    }

    override fun onDestroy() {
        // With this engine gone, call events are buffered again until the next bind.
        if (CallConnectionService.methodChannel === channel) CallConnectionService.methodChannel = null
        super.onDestroy()
    }
}
