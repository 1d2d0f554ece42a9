package io.flutter.plugin.platform

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

import app.selderia.CallForegroundService

/** Starts the call foreground service as a phone-call service (API 29+). */
object e_2 {

    @JvmStatic
    fun x(service: Service, notification: Notification) {
        service.startForeground(
            CallForegroundService.NOTIF_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
    }
}
