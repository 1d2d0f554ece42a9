package platform

import android.app.NotificationChannel

/** Settings of the active-calls notification channel: a silent, badge-less ongoing notice. */
object ChannelConfig {

    @JvmStatic
    fun configure(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
    }
}
