package com.peldatro.code

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example: runs the app under Robolectric and plays its Dart side, sending each call of
 * a text file (examples/calls.txt, or -Dcalls=FILE) on the channel "native_util". One call a
 * line: the method name, then optionally a JSON object of arguments. Not part of the test run:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val dart = DartSide()
        File(System.getProperty("calls", "examples/calls.txt")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val method = line.trim().substringBefore(' ')
            val arguments = line.trim().substringAfter(' ', "").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
            println("$line -> ${dart.send(method, arguments).await()}")
            dart.received.forEach { println("<- ${it.method}(${it.arguments})") }
            dart.received.clear()
        }
    }
}
