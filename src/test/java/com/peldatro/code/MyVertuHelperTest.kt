/*
 * Tests MyVertuHelper.quaryMyVertyLogin against a RowsProvider registered under the account
 * authority. Each login call first installs the table that the next query reads. The helper's
 * success and error callbacks are funneled into a DartSide.Reply. await then runs the main looper
 * until either callback arrives, since the answer may come from another thread.
 */
package com.peldatro.code

import android.content.ComponentName
import android.database.Cursor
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
    private val activity = DartSide().activity

    init {
        // Registered after DartSide has set up the app, so the helper's query of this authority
        // reaches RowsProvider.
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.vertu.myvertu.account")
    }

    private fun login(account: () -> Cursor?, loginWhenAccountInvalid: Boolean = false): DartSide.Reply {
        // The table is a factory that runs on each query, so it can hand out a fresh cursor, or
        // null to act as a failed query.
        RowsProvider.tables["com.vertu.myvertu.account"] = account
        val reply = DartSide.Reply()
        MyVertuHelper.quaryMyVertyLogin(activity, "app_x", "sign",
            { isAccess, user -> reply.success(isAccess to user) }, { reply.error("onError", null, null) },
            loginWhenAccountInvalid)
        return reply.await()
    }

    @Test
    fun loginQueryReadsTheUserOrTheStatusOfTheAccountProvider() {
        val columns = listOf("id", "avatar", "country_code", "gender", "phone_number", "name")
        fun account(id: String) = RowsProvider.table(columns, listOf(id, "a.png", 86, 1, "138000", "Li"))
        // Expected mapping: id "42" gives true with the row's user. Id "0" gives false with no
        // user. Id "-1", or a null cursor, goes to the error callback.
        assertEquals(true to VertuUser("a.png", 86, 1, "42", "138000", "Li"), login(account("42")).value)
        assertEquals(false to null, login(account("0")).value)
        assertEquals("onError", login(account("-1")).code)
        assertEquals("onError", login({ null }).code)
    }

    @Test
    fun aSignedOutAccountOpensTheSignInScreenOnlyWhereItResolves() {
        // With loginWhenAccountInvalid true, a signed-out row and an empty table both still answer
        // false with no user.
        val signedOut = RowsProvider.table(listOf("id"), listOf("0"))
        assertEquals(false to null, login(signedOut, true).value)
        assertEquals(false to null, login(RowsProvider.table(listOf("id")), true).value)
        // Nothing is started until the package manager can resolve ThirdPartySignInActivity; once
        // it resolves, the started intent carries the caller's app id.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.packageManager).addActivityIfNotPresent(
            ComponentName("com.vertu.life2", "com.vertu.myvertu.activity.ThirdPartySignInActivity"))
        assertEquals(false to null, login(signedOut, true).value)
        assertEquals("app_x", shadowOf(activity).nextStartedActivity.getStringExtra("app_id"))
    }
}
