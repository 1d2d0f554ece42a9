package io.sentry.cache

import platform.WifiDirectPlugin

/** Sends [state] to Flutter as `onStateChanged` ([id] names the task); run on the main thread. */
class d_2(val id: Int, private val plugin: WifiDirectPlugin, private val state: String) : Runnable {

    override fun run() {
        plugin.channel.invokeMethod("onStateChanged", state)
    }
}
