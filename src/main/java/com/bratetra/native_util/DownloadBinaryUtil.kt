package com.bratetra.native_util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File

/** Saves files of the app into the device's public Download folder. */
object DownloadBinaryUtil {
    /**
     * Copies the file at source under displayName, or under its own name when displayName is
     * null. A name already taken gets "(1)", "(2)"... before its extension, so no file there is
     * overwritten. Returns the saved file's absolute path, or null when the source is missing or
     * the copy fails.
     */
    fun saveBinaryFile(context: Context, source: String, displayName: String?): String? {
        val input = File(source)
        return try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val name = displayName ?: input.name
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            var target = File(dir, name)
            var count = 0
            while (target.exists()) {
                count++
                target = File(dir, name.substring(0, dot) + "($count)" + name.substring(dot))
            }
            input.copyTo(target).absolutePath
        } catch (e: Exception) {
            Log.e("DownloadBinaryUtil", "saveBinaryFile failed: ${e.message}", e)
            null
        }
    }
}
