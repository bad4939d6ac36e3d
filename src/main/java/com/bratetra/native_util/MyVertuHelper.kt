/*
 * Checks another installed app's account content provider for a signed-in user, and builds the
 * intent that opens that app's third-party sign-in screen. The provider query runs in a coroutine
 * on GlobalScope, off the main thread, and each callback that fires is switched to
 * Dispatchers.Main. The first row's id column picks the outcome: "0" means signed out, "-1" means
 * a network error, and any other value is read into a VertuUser. When the caller asks, the login
 * intent opens for the signed-out and empty cases, and it is null when no activity resolves.
 */
package com.bratetra.native_util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state, so every call works only from its arguments.
 */
object MyVertuHelper {
    fun isInstallMyVerty(context: Context): Boolean {
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // entry, so true means an app that can be opened.
        return context.packageManager.getLaunchIntentForPackage("com.vertu.life2") != null
    }

    fun quaryMyVertyLogin(
        context: Context,
        appId: String,
        sign: String,
        onResult: (Boolean, VertuUser?) -> Unit,
        onError: () -> Unit,
        loginWhenAccountInvalid: Boolean = false
    ) {
        // launch without a dispatcher runs on Dispatchers.Default, which keeps the provider query
        // and cursor reads off the main thread.
        GlobalScope.launch {
            val cursor = context.contentResolver.query(
                Uri.parse("content://com.vertu.myvertu.account"),
                null,
                "appId=?,sign=?,loginWhenAccountInvalid=?",
                arrayOf(appId, sign, "false"),
                null
            )
            // A null cursor ends with onError only, and onResult is never called.
            if (cursor == null) {
                withContext(Dispatchers.Main) {
                    onError()
                }
                return@launch
            }
            try {
                // Only the first row is read. An empty cursor is treated as having no local login.
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the column is missing, and the finally
                    // block still closes the cursor.
                    val got = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                    if (got == "0") {
                        //MyVertu丢失登录, 需要跳转登录页
                        withContext(Dispatchers.Main) {
                            // The sign-in screen opens only on request, and only when it resolves.
                            // Either way the caller gets onResult(false, null).
                            if (loginWhenAccountInvalid) {
                                getMyVertuLoginIntent(
                                    context = context,
                                    appId = appId,
                                    sign = sign,
                                    packageName = context.packageName
                                )?.let { context.startActivity(it) }
                            }
                            onResult(false, null)
                        }
                    } else if (got == "-1") {
                        // The toast text is the literal "network_error" string, shown after
                        // onError returns.
                        withContext(Dispatchers.Main) {
                            onError()
                            Toast.makeText(context, "network_error", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        //MyVertu当前存在登录
                        val myVertuLogin = VertuUser(
                            avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar")),
                            cc = cursor.getInt(cursor.getColumnIndexOrThrow("country_code")),
                            gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender")),
                            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                            mobile = cursor.getString(cursor.getColumnIndexOrThrow("phone_number")),
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        )
                        withContext(Dispatchers.Main) {
                            onResult(true, myVertuLogin)
                        }
                    }
                } else {
                    //MyVertu上 宿主本地登录不存在
                    if (loginWhenAccountInvalid) {
                        getMyVertuLoginIntent(
                            context = context,
                            appId = appId,
                            sign = sign,
                            packageName = context.packageName
                        )?.let { context.startActivity(it) }
                    }
                    withContext(Dispatchers.Main) {
                        onResult(false, null)
                    }
                }
            } finally {
                // Closed however the reads end. The early return above has no cursor to close.
                cursor.close()
            }
        }
    }

    fun getMyVertuLoginIntent(
        context: Context,
        appId: String,
        sign: String,
        packageName: String
    ): Intent? {
        // The extras carry the caller's appId, sign and package name for the sign-in screen to
        // read.
        val intent = Intent()
        intent.putExtra("from_3rd_party", true)
        intent.putExtra("app_id", appId)
        intent.putExtra("package_name", packageName)
        intent.putExtra("sign_name", sign)
        // Naming the component explicitly means only that package's activity can receive the
        // intent.
        intent.setClassName(
            "com.vertu.life2",
            "com.vertu.myvertu.activity.ThirdPartySignInActivity"
        )
        // resolveActivity returns null when nothing matches, for example when the package is not
        // installed. Callers then get null and skip startActivity, which avoids an
        // ActivityNotFoundException.
        return if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            intent
        } else null
    }
}
