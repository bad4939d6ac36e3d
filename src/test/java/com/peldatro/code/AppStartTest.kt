/*
 * Checks under Robolectric that the started app answers on its method channel and puts the
 * notification icon on JPush's default builder. iconsOf reads both the builder's status-bar
 * drawable and its non-public layoutIconId, so each check compares the two icons at once. Builders
 * are compared by identity: a new object on JPushInterface.defaultBuilder means the icon was
 * applied again. In the main process, onCreate is expected to apply the icon once. In the pushcore
 * process, it is expected to apply it again at 600 ms and at 2500 ms.
 */
package com.peldatro.code

import android.os.Looper
import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.JPushInterface
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * layoutIconId has no public getter, so it is read by reflection; getDeclaredField throws if
     * the builder class has no such field.
     */
    private fun iconsOf(builder: BasicPushNotificationBuilder) = listOf(
        builder.statusBarDrawable,
        builder.javaClass.getDeclaredField("layoutIconId").apply { isAccessible = true }.getInt(builder),
    )

    @Test
    fun startedAppAnswersOnItsChannelAndSetsThePushIcon() {
        val dart = DartSide()
        // A "video" answer for "mp4" shows that MainActivity's engine has a handler on the
        // channel.
        assertEquals("video", dart.send("suffixIsVideo", mapOf("suffix" to "mp4")).value)
        assertEquals(listOf(R.drawable.stat_notify_vps, R.drawable.stat_notify_vps), iconsOf(JPushInterface.defaultBuilder!!))
    }

    @Test
    fun mainProcessAppliesTheIconOnceWithoutRetries() {
        val earlier = JPushInterface.defaultBuilder
        RuntimeEnvironment.getApplication().onCreate()
        val applied = JPushInterface.defaultBuilder
        // onCreate has to install a new builder object, not change the old one, or assertNotSame
        // fails.
        assertNotSame(earlier, applied)
        // Runs every task posted within the next three seconds; the same builder afterwards means
        // no retry was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertSame(applied, JPushInterface.defaultBuilder)
    }

    @Test
    fun pushCoreProcessAppliesTheIconAgainAfter600And2500Ms() {
        // Set before onCreate, so the application sees itself running in the pushcore process.
        ShadowApplication.setProcessName("com.peldatro.code:pushcore")
        RuntimeEnvironment.getApplication().onCreate()
        val looper = shadowOf(Looper.getMainLooper())
        val first = JPushInterface.defaultBuilder
        // The time trace: 599 ms passes with no change, and 1 ms more reaches 600 ms, where a new
        // builder appears.
        looper.idleFor(Duration.ofMillis(599))
        assertSame(first, JPushInterface.defaultBuilder)
        looper.idleFor(Duration.ofMillis(1))
        val second = JPushInterface.defaultBuilder!!
        assertNotSame(first, second)
        assertEquals(listOf(R.drawable.stat_notify_vps, R.drawable.stat_notify_vps), iconsOf(second))
        // 1899 ms more brings the clock to 2499 ms, still with the second builder; the final 1 ms
        // reaches 2500 ms and replaces it.
        looper.idleFor(Duration.ofMillis(1899))
        assertSame(second, JPushInterface.defaultBuilder)
        looper.idleFor(Duration.ofMillis(1))
        assertNotSame(second, JPushInterface.defaultBuilder)
    }
}
