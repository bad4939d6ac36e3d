package com.peldatro.code

import android.content.ComponentName
import com.bratetra.native_util.MyVertuHelper
import com.bratetra.native_util.VertuUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyVertuHelperTest {
    @Test
    fun loginQueryReadsTheUserOrTheStatusOfTheAccountProvider() {
        val activity = DartSide().activity
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.vertu.myvertu.account")
        fun login(id: String?): DartSide.Reply {
            val columns = listOf("id", "avatar", "country_code", "gender", "phone_number", "name")
            RowsProvider.tables["com.vertu.myvertu.account"] =
                if (id == null) ({ null }) else RowsProvider.table(columns, listOf(id, "a.png", 86, 1, "138000", "Li"))
            val reply = DartSide.Reply()
            MyVertuHelper.quaryMyVertyLogin(activity, "app_x", "sign",
                { isAccess, user -> reply.success(isAccess to user) }, { reply.error("onError", null, null) })
            return reply.await()
        }
        assertEquals(true to VertuUser("a.png", 86, 1, "42", "138000", "Li"), login("42").value)
        assertEquals(false to null, login("0").value)
        assertEquals("onError", login("-1").code)
        assertEquals("onError", login(null).code)
    }

    @Test
    fun aSignedOutAccountOpensTheSignInScreenOnlyWhereItResolves() {
        val activity = DartSide().activity
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.vertu.myvertu.account")
        fun login(vararg rows: List<Any?>): Any? {
            RowsProvider.tables["com.vertu.myvertu.account"] = RowsProvider.table(listOf("id"), *rows)
            val reply = DartSide.Reply()
            MyVertuHelper.quaryMyVertyLogin(activity, "app_x", "sign",
                { isAccess, user -> reply.success(isAccess to user) }, { reply.error("onError", null, null) }, true)
            return reply.await().value
        }
        assertEquals(false to null, login(listOf("0")))
        assertEquals(false to null, login())
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.packageManager).addActivityIfNotPresent(
            ComponentName("com.vertu.life2", "com.vertu.myvertu.activity.ThirdPartySignInActivity"))
        assertEquals(false to null, login(listOf("0")))
        assertEquals("app_x", shadowOf(activity).nextStartedActivity.getStringExtra("app_id"))
    }
}
