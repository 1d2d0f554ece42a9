package platform

/** Sends [state] to Flutter as `onStateChanged` ([id] names the task); run on the main thread. */
class StateChangedTask(val id: Int, private val plugin: WifiDirectPlugin, private val state: String) : Runnable {

    override fun run() {
        plugin.channel.invokeMethod("onStateChanged", state)
    }
}
