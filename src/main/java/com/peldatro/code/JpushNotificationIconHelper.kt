/*
 * Builds a JPush basic notification builder whose status-bar icon, and by reflection its declared
 * layoutIconId field, both use R.drawable.stat_notify_vps, then installs it as JPush's default
 * builder.
 */
package com.peldatro.code

import android.content.Context
import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.JPushInterface

object JpushNotificationIconHelper {
    fun applyDefaultPushNotificationBuilder(context: Context) {
        val builder = BasicPushNotificationBuilder(context)
        builder.statusBarDrawable = R.drawable.stat_notify_vps
        try {
            // Reflection reaches a field the builder does not expose; if it is missing or cannot
            // be set, the catch leaves only statusBarDrawable set.
            val field = builder.javaClass.getDeclaredField("layoutIconId")
            field.isAccessible = true
            field.setInt(builder, R.drawable.stat_notify_vps)
        } catch (_: Throwable) {
            // Ignored: statusBarDrawable is already set.
        }
        // Registration comes last, so JPush receives the builder with both icon ids already
        // assigned.
        JPushInterface.setDefaultPushNotificationBuilder(builder)
    }
}
