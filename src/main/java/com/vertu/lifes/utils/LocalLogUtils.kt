package com.vertu.lifes.utils

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's local log files: one a day, named yyyy-MM-dd.log, in the folder "logs" of the app's
 * files dir. The Flutter side writes them; NativeUtilPlugin reads, shares and clears them through
 * this object by reflection.
 */
object LocalLogUtils {
    private fun logDir(context: Context) = File(context.filesDir, "logs")

    /** The text of today's log file, or null when there is none. */
    fun getTodayLogContent(context: Context): String? {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val file = File(logDir(context), "$today.log")
        return if (file.isFile) file.readText() else null
    }

    /** The log files, newest first: the date names sort as the days do. */
    fun getLogFiles(context: Context): List<File> =
        logDir(context).listFiles { file -> file.isFile && file.name.endsWith(".log") }
            .orEmpty().sortedByDescending { it.name }

    fun getAllLogFilesForShare(context: Context): List<File> = getLogFiles(context)

    fun getLogFilesTotalSize(context: Context): Long = getLogFiles(context).sumOf { it.length() }

    /** Bytes below 1 KB as they are ("512 B"), larger sizes with one decimal ("1.5 KB", "2.3 MB"). */
    fun formatFileSize(size: Long): String {
        if (size < 1024) return "$size B"
        val units = arrayOf("KB", "MB", "GB")
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
