package app.selderia

import android.os.Build

import androidx.core.app.NotificationCompat

import java.util.HashSet

import platform.ChannelConfig

/**
 * Foreground service that stays in the foreground while at least one call
 * is active.
 *
 * The "app.selderia.action.CALL_FGS_START" action registers a callId and posts
 * the ongoing call notification; "app.selderia.action.CALL_FGS_STOP" removes
 * a callId and stops the service once no call is left.
 */
class CallForegroundService : android.app.Service() {

    companion object {
        @Volatile
        @JvmField
        var instance: CallForegroundService? = null
        const val NOTIF_ID = 4201

        /**
         * callIds of the live calls. The service stays in the foreground
         * until this set is empty. Intents without a callId use the
         * synthetic `"__legacy__"` key.
         */
        @JvmField
        val activeCallIds = HashSet<String>()

        @JvmField
        val lock = Any()
    }

    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null

    override fun onCreate() {
        super.onCreate()
        synchronized(lock) { instance = this }
    }

    override fun onDestroy() {
        synchronized(lock) {
            if (instance === this) instance = null
            // Forget every call id when the service goes away.
            activeCallIds.clear()
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "app.selderia.action.CALL_FGS_START" -> {
                val callId = intent.getStringExtra("app.selderia.call_id") ?: ""
                val callerName = intent.getStringExtra("app.selderia.caller_name") ?: "SeldeRia call"
                android.util.Log.i("CallFgService", "onStartCommand: START callId=$callId")
                // Every start without an id shares the one legacy key, so a single stop without an
                // id ends all of them.
                val key = callId.ifEmpty { "__legacy__" }
                // Idleness is read and the key added under one lock. A repeated start for the same
                // id adds nothing, because the set ignores duplicates.
                val wasIdle = synchronized(lock) {
                    val isFirst = activeCallIds.isEmpty()
                    activeCallIds.add(key)
                    isFirst
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                        as android.app.NotificationManager
                    // The channel is created only when the lookup returns null, and only from API
                    // 26, where channels exist.
                    if (ActiveCallsChannel.find(nm) == null) {
                        ActiveCallsChannel.logCreating()
                        val ch = ActiveCallsChannel.create()
                        ActiveCallsChannel.describe(ch)
                        ChannelConfig.configure(ch)
                        nm.createNotificationChannel(ch)
                    }
                }

                // Tap target: bring MainActivity to the front so the user
                // can return to the call from anywhere on the device.
                val launchIntent = android.content.Intent(this, MainActivity::class.java).apply {
                    // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking
                    // a copy.
                    this.flags = android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                val contentPi = android.app.PendingIntent.getActivity(
                    this, 0, launchIntent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
                )

                val notification = NotificationCompat.Builder(this, "selderia_active_calls").apply {
                    setSmallIcon(android.R.drawable.sym_call_outgoing)
                    setContentTitle("SeldeRia call")
                    setContentText(callerName)
                    setCategory(NotificationCompat.CATEGORY_CALL)
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    setOngoing(true)
                    // Every start posts the notification again, and this stops each additional
                    // call from sounding a new alert.
                    setOnlyAlertOnce(true)
                    setShowWhen(true)
                    setContentIntent(contentPi)
                }.build()

                // From API 29 the first attempt goes through PhoneCallForeground.start, then a plain
                // startForeground. Failures are only logged, so the command still returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        PhoneCallForeground.start(this, notification)
                    } catch (e: Throwable) {
                        android.util.Log.w("CallFgService", "startForeground(phoneCall) failed: ${e.message}", e)
                        try {
                            startForeground(NOTIF_ID, notification)
                        } catch (e2: Throwable) {
                            android.util.Log.e("CallFgService", "startForeground fallback also failed: ${e2.message}", e2)
                        }
                    }
                } else {
                    startForeground(NOTIF_ID, notification)
                }
                // The notification is posted for additional calls too, so its text shows the
                // latest caller.
                if (!wasIdle) {
                    val active = synchronized(lock) { activeCallIds.joinToString(",") }
                    android.util.Log.i("CallFgService", "handleStart: callId=$key already-or-additional active ($active)")
                }
            }
            "app.selderia.action.CALL_FGS_STOP" -> {
                val callId = intent.getStringExtra("app.selderia.call_id") ?: ""
                android.util.Log.i("CallFgService", "onStartCommand: STOP callId=$callId")
                handleStop(callId)
            }
            else -> android.util.Log.w("CallFgService", "onStartCommand: unknown action=${intent?.action}")
        }
        // The service is not restarted after its process is killed, and onDestroy has already
        // cleared the set.
        return START_NOT_STICKY
    }

    /**
     * Remove [callId] from the active set and stop the service once the
     * set is empty. An empty [callId] stands for the `"__legacy__"` key.
     */
    fun handleStop(callId: String) {
        val key = callId.ifEmpty { "__legacy__" }
        val shouldCollapse: Boolean
        // Removal and the emptiness check share one lock, so a concurrent start cannot land
        // between them.
        synchronized(lock) {
            // Removing an unknown id does nothing, but the service still stops if the set is then
            // empty.
            activeCallIds.remove(key)
            shouldCollapse = activeCallIds.isEmpty()
        }
        if (shouldCollapse) {
            android.util.Log.i("CallFgService", "tearDownForeground: no live calls — stopping FGS + mic FGS")
            try {
                // Stopping also removes the notification. If this throws, stopSelf still runs.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Throwable) {
                android.util.Log.w("CallFgService", "stopForeground failed: ${e.message}", e)
            }
            stopSelf()
        } else {
            val active = synchronized(lock) { activeCallIds.joinToString(",") }
            android.util.Log.i("CallFgService", "handleStop: callId=$key removed, still active ($active)")
        }
    }
}
