// Stand-in for Flutter's engine: the Dart side. A test or the start drives it: callFromDart sends
// a method call to a channel's handler, and invocations lists what the app invoked on Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Every method that the app invoked on the Dart side, oldest first. */
    val invocations = CopyOnWriteArrayList<Invocation>()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        invocations.add(Invocation(channel, method, arguments))
    }

    /** Dart calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    class Invocation(val channel: String, val method: String, val arguments: Any?) {
        override fun toString() = "$channel $method ${show(arguments)}"
    }

    /** What Dart got back for one call; it may arrive later, from another thread. */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var errorCode: String? = null
            private set
        @Volatile var errorMessage: String? = null
            private set
        @Volatile var isNotImplemented = false
            private set

        private fun answer() {
            check(!answered) { "Reply already submitted" }
            answered = true
        }

        override fun success(result: Any?) { answer(); value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer(); this.errorCode = errorCode; this.errorMessage = errorMessage
        }

        override fun notImplemented() { answer(); isNotImplemented = true }

        override fun toString() = when {
            !answered -> "pending"
            isNotImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "success ${show(value)}"
        }
    }

    companion object {
        /** Shows byte arrays as text, the rest as Kotlin prints it. */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> "bytes\"${String(value, Charsets.UTF_8)}\""
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            else -> value.toString()
        }
    }
}
