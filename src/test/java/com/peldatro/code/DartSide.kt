package com.peldatro.code

import android.content.pm.Signature
import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the app for the tests and the start example: starts MainActivity as
 * Android would (Robolectric has made VpsApplication before) and sends method calls on the
 * channel "native_util" of its engine.
 */
class DartSide {
    init {
        // Every device gives an installed app its signing certificate: here one of another signer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo("com.peldatro.code")
            .signatures = arrayOf(Signature(Base64.getDecoder().decode(OTHER_SIGNER)))
        // Robolectric gives each test new app folders; FileProvider keeps the first ones it read.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor

    /** The calls that the platform side sent to the Dart side. */
    val received = ArrayList<MethodCall>()

    init {
        messenger.dartListener = { _, call -> received.add(call) }
    }

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var notImplemented = false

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

/** A self-signed X.509 certificate (DER in Base64) of a signer that is not the app's maker. */
private const val OTHER_SIGNER = "MIIBdzCCAR2gAwIBAgIUaCKdLR0X1mJr75f4fIYbUYpUpBowCgYIKoZIzj0EAwIwEDEOMAwGA1UEAwwFb3RoZXIw" +
    "IBcNMjYxMjE2MTMwODAwWhgPMjEyNjExMjIxMzA4MDBaMBAxDjAMBgNVBAMMBW90aGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE" +
    "/CgmA0J+z37H5cbeHtZOkGiEBDDyGrIXGDP+G+tkF+EzTofOEMxB9PJeWRZK1TKHg87ywQMcn6o2WjGP0/3/1qNTMFEwHQYDVR0OBBYE" +
    "FBK9xzLlhjbyDSlVTWu98/qkCGN5MB8GA1UdIwQYMBaAFBK9xzLlhjbyDSlVTWu98/qkCGN5MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZI" +
    "zj0EAwIDSAAwRQIhAMkB1vgfLyQ3Eh+OivnuhZwSZyLA9ud1Joxo5P18I5qGAiBvpPQ4L7V1d4VKdf0kphxRTjbcKX6dBKI6kGHPVtHWog=="
