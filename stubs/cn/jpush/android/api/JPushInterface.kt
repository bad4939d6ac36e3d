// Stand-in for the JPush Android SDK (push service, served by no registry here): the builder
// class and the call that makes it the default, no push delivery. See README.md.
package cn.jpush.android.api

import android.content.Context

/** Settings of the notifications that JPush shows for pushes. */
class BasicPushNotificationBuilder(context: Context) {
    @JvmField var statusBarDrawable: Int = 0
    private var layoutIconId: Int = 0
}

object JPushInterface {
    /** The builder that notifications shown afterwards use. */
    var defaultBuilder: BasicPushNotificationBuilder? = null
        private set

    @JvmStatic
    fun setDefaultPushNotificationBuilder(builder: BasicPushNotificationBuilder) {
        defaultBuilder = builder
    }
}
