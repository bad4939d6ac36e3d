package com.peldatro.code

import com.bratetra.native_util.MyVertuHelper
import com.bratetra.native_util.VertuUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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
}
