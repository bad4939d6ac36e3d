/*
 * Drives the log-file and URI methods of the channel through DartSide, and checks the results on
 * disk. The test writes its files straight into filesDir/logs, the folder that LocalLogUtils
 * lists. Because each test builds a new DartSide, each test starts with fresh app folders.
 */
package com.peldatro.code

import androidx.core.content.FileProvider
import com.vertu.lifes.utils.LocalLogUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogJobsTest {
    private val dart = DartSide()
    /**
     * mkdirs is needed because the folder is otherwise absent until a log is written, and the
     * tests write their files before any call.
     */
    private val logs = File(dart.activity.filesDir, "logs").apply { mkdirs() }

    @Test
    fun todayLogContentIsTheTextOfTodaysFileOrNull() {
        // A file named for another day is ignored: only the file named with today's date counts,
        // so the reply stays null.
        File(logs, "2020-01-01.log").writeText("old")
        assertNull(dart.send("getTodayLogContent").value)
        File(logs, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".log").writeText("today")
        assertEquals("today", dart.send("getTodayLogContent").value)
    }

    @Test
    fun logFilesAreSharedNewestFirstThenCleared() {
        // Together the two files hold 1024 + 512 = 1536 bytes, and 1536 / 1024 = 1.5, so the total
        // reads "1.5 KB". The descending name sort puts "2024-01-02" before "2024-01-01".
        val older = File(logs, "2024-01-01.log").apply { writeBytes(ByteArray(1024)) }
        val newer = File(logs, "2024-01-02.log").apply { writeBytes(ByteArray(512)) }
        assertEquals(mapOf("files" to listOf(newer.absolutePath, older.absolutePath), "count" to 2, "totalSize" to "1.5 KB"),
            dart.send("getAllLogFilesForShare").value)
        assertEquals(true, dart.send("clearLogFiles").value)
        assertFalse(older.exists() || newer.exists())
        // With no files left, the sum is 0, and any size below 1024 is written in bytes, so the
        // total reads "0 B".
        assertEquals(mapOf("files" to emptyList<String>(), "count" to 0, "totalSize" to "0 B"), dart.send("getAllLogFilesForShare").value)
    }

    @Test
    fun fileSizesAreWrittenInBytesOrWithOneDecimal() {
        // Worked values: 1023 is still below 1024, so it stays "1023 B". 2411725 / 1024 / 1024 ≈
        // 2.3000, so it reads "2.3 MB". 1181116006 is divided three times by 1024 to ≈ 1.1000, so
        // it reads "1.1 GB".
        assertEquals(listOf("0 B", "512 B", "1023 B", "1.5 KB", "2.3 MB", "1.1 GB"),
            listOf(0L, 512L, 1023L, 1536L, 2411725L, 1181116006L).map { LocalLogUtils.formatFileSize(it) })
    }

    @Test
    fun resolveUriToPathCopiesAContentUriIntoTheCache() {
        val file = File(dart.activity.filesDir, "doc.txt").apply { writeText("hello") }
        val uri = FileProvider.getUriForFile(dart.activity, "com.peldatro.code.fileProvider", file).toString()
        // A content URI is copied into cacheDir/resolved under the document's own name, and the
        // copy's path is answered.
        val copy = File(dart.send("resolveUriToPath", mapOf("uri" to uri)).value as String)
        assertEquals(File(dart.activity.cacheDir, "resolved/doc.txt"), copy)
        assertEquals("hello", copy.readText())
        // The second copy finds doc.txt already taken, so the counter goes before the extension.
        assertEquals("doc(1).txt", File(dart.send("resolveUriToPath", mapOf("uri" to uri)).value as String).name)
        // A file URI is answered as its bare path, with no copy.
        assertEquals("/sdcard/a.txt", dart.send("resolveUriToPath", mapOf("uri" to "file:///sdcard/a.txt")).value)
        // A scheme other than content or file gives null, and so does a content authority that no
        // provider serves.
        assertNull(dart.send("resolveUriToPath", mapOf("uri" to "https://example.org/a.txt")).value)
        assertNull(dart.send("resolveUriToPath", mapOf("uri" to "content://no.such.provider/a.txt")).value)
    }
}
