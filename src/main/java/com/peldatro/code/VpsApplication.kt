/*
 * At application start, applies the JPush notification icon builder in every process. In a process
 * whose name ends with ":pushcore", it also posts two further attempts to the main looper, at 600
 * ms and 2500 ms. The process name comes from getProcessName on Android P and later, otherwise
 * from the ActivityManager entry matching the current pid. Failures are logged, not thrown.
 */
package com.peldatro.code

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

class VpsApplication : Application() {
    companion object {
        private const val TAG = "VpsApplication"
    }

    override fun onCreate() {
        super.onCreate()
        // Apply once in every process; the pushcore process also gets delayed retries.
        applyJPushNotificationIcon(false)
        if (isPushCoreProcess()) {
            Handler(Looper.getMainLooper()).let { handler ->
                handler.postDelayed({ applyJPushNotificationIcon(true) }, 600L)
                handler.postDelayed({ applyJPushNotificationIcon(true) }, 2500L)
            }
        }
    }

    private fun isPushCoreProcess(): Boolean {
        val processName = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getProcessName()
            } else {
                val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val pid = Process.myPid()
                manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: packageName
            }
        } catch (_: Throwable) {
            // Falling back to packageName makes the check false, because a package name contains
            // no ":" and so never ends with ":pushcore".
            packageName
        }
        return processName.endsWith(":pushcore")
    }

    /**
     * afterDelay only tags the log line, so delayed retries can be told apart from the first call.
     */
    private fun applyJPushNotificationIcon(afterDelay: Boolean) {
        try {
            JpushNotificationIconHelper.applyDefaultPushNotificationBuilder(this)
            Log.i(TAG, "JPush statusBarDrawable applied pid=${Process.myPid()} retry=$afterDelay")
        } catch (error: Throwable) {
            Log.w(TAG, "JPush notification icon apply skipped: ${error.message}")
        }
    }
}
