// Stand-in for Flutter's engine (no registry serves it): the messenger that carries method
// channels between the app and the Dart side, with just the members that the app uses.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Routes Dart's calls on [channel] to [handler]; null unbinds it. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** The app invokes [method] on the Dart side of [channel]. */
    fun invokeMethod(channel: String, method: String, arguments: Any?)
}
