/*
 * Runs a foreground service that keeps a low-priority, ongoing notification shown while it lives.
 * onCreate makes sure the notification channel exists; every start command then builds the
 * notification from optional title and text extras and calls startForeground with the fixed id
 * 1001, so later starts replace the same notification instead of adding another. START_STICKY lets
 * the system recreate the service after it is killed, in which case the intent is null and the
 * default texts apply. Binding is not supported.
 */
package com.bratetra.native_util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * 一个轻量前台服务，用于提升进程优先级。
 * 通知文案可在启动时传入。
 */
class KeepAliveService : Service() {
    /**
     * Extra keys read in onStartCommand, plus the channel id and its user-visible name.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val CHANNEL_ID = "vps_keepalive"
        const val CHANNEL_NAME = "后台连接保活"
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "服务运行中"
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "正在后台保持连接"
        startForeground(1001, buildNotification(title, text))
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates the channel only once, because the app cannot change a channel's importance, lights
     * or vibration after creation, so edits here only reach new installs or a new CHANNEL_ID.
     */
    private fun createChannel() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
                lightColor = Color.BLUE
            }
            mgr.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(title: String, text: String): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pending = PendingIntent.getActivity(
            this,
            1001,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // 优先使用自定义 drawable：res/drawable/stat_notify_vps
        val resId = resources.getIdentifier("stat_notify_vps", "drawable", packageName)
        // The small icon falls back from the optional drawable to the app icon to a system warning
        // icon, taking the first non-zero resource id.
        val icon = when {
            resId != 0 -> resId
            applicationInfo.icon != 0 -> applicationInfo.icon
            else -> android.R.drawable.stat_sys_warning
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
