package app.selderia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log

/** Helpers for the active-calls notification channel "selderia_active_calls" (API 26+). */
object ActiveCallsChannel {
    private const val CHANNEL_ID = "selderia_active_calls"

    /** The channel, or null while it is missing. */
    @JvmStatic
    fun find(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(CHANNEL_ID)

    /** Logs that the channel is about to be created. */
    @JvmStatic
    fun logCreating() {
        Log.i("CallFgService", "creating notification channel $CHANNEL_ID")
    }

    /** A new channel for ongoing calls, at low importance so it makes no sound. */
    @JvmStatic
    fun create(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, "Active calls", NotificationManager.IMPORTANCE_LOW)

    /** Describes the channel to the user in system settings. */
    @JvmStatic
    fun describe(channel: NotificationChannel) {
        channel.description = "Shown while a call is in progress"
    }
}
