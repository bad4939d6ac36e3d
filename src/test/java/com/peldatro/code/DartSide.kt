package com.peldatro.code

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the app for the tests and the start example: starts MainActivity as
 * Android would (Robolectric has made VpsApplication before) and sends method calls on the
 * channel "native_util" of its engine.
 */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor

    /** The calls that the platform side sent to the Dart side. */
    val received = ArrayList<MethodCall>()

    init {
        messenger.dartListener = { _, call -> received.add(call); onReceive(call) }
    }

    var onReceive: (MethodCall) -> Unit = {}

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        private var notImplemented = false

        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true; code = errorCode; message = errorMessage
        }
        override fun notImplemented() { done = true; notImplemented = true }

        /** Runs the main looper until the reply has come, for replies made on other threads. */
        fun await(): Reply {
            val end = System.currentTimeMillis() + 5000
            while (!done && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return this
        }

        override fun toString() = when {
            !done -> "no reply"
            notImplemented -> "not implemented"
            code != null -> "error $code: $message"
            value is ByteArray -> "${(value as ByteArray).size} bytes"
            else -> "$value"
        }
    }

    fun send(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send("native_util", MethodCall(method, arguments), reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }
}
