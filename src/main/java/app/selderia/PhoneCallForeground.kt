package app.selderia

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** Starts the call foreground service as a phone-call service (API 29+). */
object PhoneCallForeground {

    @JvmStatic
    fun start(service: Service, notification: Notification) {
        service.startForeground(
            CallForegroundService.NOTIF_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
    }
}
