/*
 * Exercises the methods of the native_util channel one at a time through DartSide. Each test
 * checks the reply, the intents that were started, and the system services touched, using
 * Robolectric shadows. For methods that start an activity for a result, the Reply stays pending
 * until receiveResult delivers the result, which is then mapped into the answer. Device-info tests
 * install RowsProvider tables under content authorities and change Build fields, to steer the
 * brand- and model-specific paths. The last tests build a NativeUtilPlugin by hand, to follow its
 * network callback and result listener through attach, detach and reattach.
 */
package com.peldatro.code

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.bratetra.native_util.DevicesUtil
import com.bratetra.native_util.KeepAliveService
import com.bratetra.native_util.NativeUtilPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeUtilPluginTest {
    private val dart = DartSide()
    private val activity = dart.activity
    private val packageManager = shadowOf(activity.packageManager)

    /**
     * Each call takes the oldest started intent off the shadow's queue, so consecutive calls see
     * consecutive starts.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * A component alone lets explicit intents resolve; the filter is needed when the code queries
     * by action, category or scheme.
     */
    private fun addActivity(component: ComponentName, filter: IntentFilter? = null) {
        packageManager.addActivityIfNotPresent(component)
        filter?.let { packageManager.addIntentFilterForActivity(component, it) }
    }

    /**
     * The device info comes back as a JSON string, so it is parsed here for field lookups.
     */
    private fun deviceInfo() = JSONObject(dart.send("getDeviceInfo").value as String)

    @Test
    fun isMyVertuInstallFollowsALaunchableMyVertu() {
        // False at first: the answer only turns true once com.vertu.life2 has an activity matching
        // MAIN with LAUNCHER.
        assertEquals(false, dart.send("isMyVertuInstall").value)
        addActivity(ComponentName("com.vertu.life2", "com.vertu.life2.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(true, dart.send("isMyVertuInstall").value)
    }

    @Test
    fun openVertuDownloadUrlAndOpenDownloadsStartTheirViews() {
        assertEquals(true, dart.send("openVertuDownloadUrl").value)
        val download = started()
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://downloads.example/download/", download.dataString)
        // openDownloads is expected to start the system Downloads view by its DownloadManager
        // action.
        assertEquals(true, dart.send("openDownloads").value)
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().action)
    }

    @Test
    fun startMyVertuLogoutNeedsTheSignInActivityAndAnswersItsResult() {
        // Answers false right away, starting nothing, while the sign-in activity does not resolve.
        assertEquals(false, dart.send("startMyVertuLogout").value)
        addActivity(ComponentName("com.vertu.life2", "com.vertu.myvertu.activity.ThirdPartySignInActivity"))
        val reply = dart.send("startMyVertuLogout")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.vertu.myvertu.activity.ThirdPartySignInActivity", request.intent.component!!.className)
        assertEquals(activity.packageName, request.intent.getStringExtra("package_name"))
        // The reply stays pending until the started activity returns.
        assertFalse(reply.done)
        // RESULT_OK maps to true; below, RESULT_CANCELED with null data maps to false.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(true, reply.value)
        val cancelled = dart.send("startMyVertuLogout")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.value)
    }

    @Test
    fun loginByMyVertuAnswersEmptyForAnAppOfAnotherSignature() {
        // DartSide gave the app a certificate from another signer, so the expected answer is an
        // empty string.
        assertEquals("", dart.send("loginByMyVertu").value)
    }

    @Test
    fun getNetworkTypeNamesTheActiveNetwork() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val network = connectivity!!.activeNetwork!!
        // Gives the active network capabilities with exactly one transport, so only that transport
        // decides the answer.
        fun transport(type: Int) = shadowOf(connectivity).setNetworkCapabilities(network,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) })
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("WIFI", dart.send("getNetworkType").value)
        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // On cellular, the generation comes from TelephonyManager's network type: LTE answers
        // "4G".
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals("4G", dart.send("getNetworkType").value)
        // Without active network info the answer is "NONE", whatever capabilities were set before.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("NONE", dart.send("getNetworkType").value)
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundWithTheGivenTexts() {
        // Stopping before any start answers false.
        assertEquals(false, dart.send("stopForegroundKeepAlive").value)
        assertEquals(true, dart.send("startForegroundKeepAlive", mapOf("title" to "T", "text" to "X")).value)
        // Robolectric records a started service without running it. So the intent is taken and the
        // service is built with it, letting onStartCommand read the title and text.
        val intent = shadowOf(activity).peekNextStartedService()
        val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
        fun notification(): List<Any?> {
            val shadow = shadowOf(service)
            val notification = shadow.lastForegroundNotification
            return listOf(shadow.lastForegroundNotificationId, notification.channelId, notification.smallIcon.resId,
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
        assertEquals(listOf(1001, "vps_keepalive", R.drawable.stat_notify_vps, "T", "X"), notification())
        // A start with a null intent keeps notification id 1001 and the same channel, but falls
        // back to the built-in default title and text.
        service.onStartCommand(null, 0, 2)
        assertEquals(listOf(1001, "vps_keepalive", R.drawable.stat_notify_vps, "服务运行中", "正在后台保持连接"), notification())
        assertEquals(true, dart.send("stopForegroundKeepAlive").value)
    }

    @Test
    fun audioFocusIsRequestedThenAbandonedWithAMediaPlayKey() {
        val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
        assertEquals(true, dart.send("requestAudioFocus").value)
        // The focus request is expected to ask for AUDIOFOCUS_GAIN.
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.focusGain)
        assertEquals(true, dart.send("releaseAudioFocus").value)
        // Release has to abandon the very request object that was granted, then send a down/up
        // pair of KEYCODE_MEDIA_PLAY.
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), audio.dispatchedMediaKeyEvents.map { it.action })
        assertTrue(audio.dispatchedMediaKeyEvents.all { it.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY })
    }

    @Test
    fun suffixIsVideoTellsVideoFromAnythingElse() {
        // Any suffix not known as video, even an unknown one, answers "image".
        assertEquals(listOf("video", "image", "image"),
            listOf("mp4", "jpg", "nosuchsuffix").map { dart.send("suffixIsVideo", mapOf("suffix" to it)).value })
    }

    @Test
    fun authMetaSelfStartsTheAuthActivityAndAnswersCodeAndMessage() {
        val arguments = mapOf("clientId" to "c", "state" to "s", "codeChallenge" to "h", "scopes" to "p")
        val reply = dart.send("authMetaSelf", arguments)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The four arguments go into the metaself URI in a fixed order, and the intent names the
        // auth activity explicitly.
        assertEquals("metaself://open?cmd=auth&clientId=c&state=s&codeChallenge=h&scopes=p", request.dataString)
        assertEquals(ComponentName("com.vertu.smart", "com.vertu.metaself_auth.metaself_auth.AuthActivity"), request.component)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("code", "200").putExtra("msg", "ok"))
        // The code and msg extras are joined with "|"; a cancel with no data answers "".
        assertEquals("200|ok", reply.value)
        val cancelled = dart.send("authMetaSelf", arguments)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("", cancelled.value)
    }

    @Test
    fun alipayIsStartedAsABrowsableImplicitIntentAndFoundByItsScheme() {
        // Although the URL names a component, the started intent is expected to have none, plus
        // CATEGORY_BROWSABLE. Only apps that handle the scheme as browsable can then receive it.
        val url = "intent://platformapi/startapp#Intent;scheme=alipays;component=com.alipay/.Main;end"
        assertEquals("", dart.send("startAlipayActivity", mapOf("url" to url)).value)
        val intent = started()
        assertEquals("alipays", intent.scheme)
        assertNull(intent.component)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The installed check follows whether a VIEW/DEFAULT activity for the "alipays" scheme
        // resolves.
        assertEquals(false, dart.send("isAliPayInstalled").value)
        addActivity(ComponentName("com.alipay", "com.alipay.Main"), IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("alipays")
        })
        assertEquals(true, dart.send("isAliPayInstalled").value)
    }

    @Test
    fun packageVersionCodeAndInstalledStateComeFromThePackageManager() {
        // longVersionCode 7 comes back as a Long; an unknown package answers 0L and false instead
        // of an error.
        packageManager.installPackage(PackageInfo().apply { packageName = "com.other"; longVersionCode = 7 })
        assertEquals(7L, dart.send("getPackageVersionCode", mapOf("packageName" to "com.other")).value)
        assertEquals(true, dart.send("isPackageInstalled", mapOf("packageName" to "com.other")).value)
        assertEquals(0L, dart.send("getPackageVersionCode", mapOf("packageName" to "com.unknown")).value)
        assertEquals(false, dart.send("isPackageInstalled", mapOf("packageName" to "com.unknown")).value)
    }

    @Test
    fun deviceInfoReportsTheDeviceWithUpToTwoImeis() {
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // With two SIMs, slots 0 and 1 fill imei and imei2.
        telephony.setPhoneCount(2)
        telephony.setImei(0, "A")
        telephony.setImei(1, "B")
        // A device hands System's android_id on to Secure; Robolectric keeps the two tables apart.
        Settings.System.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "did1")
        // Expected values besides the IMEIs: hw as width×height pixels, deviceModel as
        // brand&model, an empty sn, the locale en_US, and sys "Android" and net "MOBILE".
        val info = deviceInfo()
        val metrics = activity.resources.displayMetrics
        assertEquals(listOf("${metrics.widthPixels}x${metrics.heightPixels}", "A", "B", Build.VERSION.RELEASE,
            "${Build.BRAND}&${Build.MODEL}", "", "en_US", Build.MANUFACTURER, "did1", "com.peldatro.code",
            Build.DISPLAY, "Android", "MOBILE"),
            listOf("hw", "imei", "imei2", "ver", "deviceModel", "sn", "lng", "mf", "did", "pg", "rom", "sys", "net").map { info.get(it) })
        // One slot leaves imei2 empty; zero slots leave both IMEI fields empty.
        telephony.setPhoneCount(1)
        assertEquals(listOf("A", ""), deviceInfo().let { listOf(it.get("imei"), it.get("imei2")) })
        telephony.setPhoneCount(0)
        assertEquals(listOf("", ""), deviceInfo().let { listOf(it.get("imei"), it.get("imei2")) })
    }

    @Test
    fun vertuDeviceReadsImeiAndSnFromVpushAndFindMyVertuOnlyWithoutImei() {
        // Brand "vertu" switches IMEI and SN to the content providers. The vpush table is read as
        // type/value rows.
        ShadowBuild.setBrand("vertu")
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.vertu.vpush.metadata")
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.vertu.findmyvertu.metadata")
        RowsProvider.tables["com.vertu.findmyvertu.metadata"] = RowsProvider.table(listOf("imei"), listOf("F1"))
        val columns = listOf("type", "value")
        RowsProvider.tables["com.vertu.vpush.metadata"] =
            RowsProvider.table(columns, listOf("imei", "I1"), listOf("sn", "S1"))
        // When vpush has an imei row, it supplies imei; sn comes from its sn row and imei2 stays
        // empty.
        assertEquals(listOf("I1", "", "S1"), deviceInfo().let { listOf(it.get("imei"), it.get("imei2"), it.get("sn")) })
        RowsProvider.tables["com.vertu.vpush.metadata"] = RowsProvider.table(columns, listOf("sn", "S1"))
        // With no imei row in vpush, imei falls back to the imei column of findmyvertu.
        assertEquals(listOf("F1", "", "S1"), deviceInfo().let { listOf(it.get("imei"), it.get("imei2"), it.get("sn")) })
    }

    @Test
    fun yunKeDeviceReadsImei2BeforeImei1FromTheDialer() {
        // This model reads the dialer's provider; its imei2 column becomes imei and imei1 becomes
        // imei2.
        ShadowBuild.setModel("M2010J19SC")
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.android.dialer.deviceInfo")
        RowsProvider.tables["com.android.dialer.deviceInfo"] = RowsProvider.table(listOf("imei1", "imei2"), listOf("Y1", "Y2"))
        assertEquals(listOf("Y2", "Y1"), deviceInfo().let { listOf(it.get("imei"), it.get("imei2")) })
    }

    @Test
    fun bringAppToFrontStartsTheLaunchIntentWithItsFlags() {
        assertEquals(true, dart.send("bringAppToFront").value)
        val intent = started()
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Masking with the expected flags lets the intent carry extra flags without failing the
        // check.
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun recordAudioStopsWithTheRecordingsPathOrNullWithoutOne() {
        // Stopping with nothing recording answers null rather than an error.
        assertNull(dart.send("stopRecordAudio").value)
        assertEquals(true, dart.send("startRecordAudio").value)
        // A finished recording answers JSON whose path points to an .m4a file directly in
        // cacheDir.
        val path = JSONObject(dart.send("stopRecordAudio").value as String).getString("path")
        assertEquals(activity.cacheDir, File(path).parentFile)
        assertTrue(path.endsWith(".m4a"))
    }

    @Test
    fun installApkChecksThePathAndPermissionThenViewsTheApkThroughTheFileProvider() {
        val apk = File(activity.cacheDir, "app.apk").apply { writeText("apk") }
        // An empty path and a missing file both fail with INSTALL_ERROR, before any permission
        // check.
        assertEquals("INSTALL_ERROR", dart.send("installApk", mapOf("path" to "")).code)
        assertEquals("INSTALL_ERROR", dart.send("installApk", mapOf("path" to "${apk.path}.missing")).code)
        packageManager.setCanRequestPackageInstalls(false)
        // Without install permission, the error is returned and the unknown-sources settings page
        // is opened for this app's own package.
        assertEquals("INSTALL_PERMISSION_DENIED", dart.send("installApk", mapOf("path" to apk.path)).code)
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.peldatro.code", settings.dataString)
        packageManager.setCanRequestPackageInstalls(true)
        // With permission, the APK is viewed through the FileProvider. Its cacheDir root appears
        // in the URI as "cache".
        assertEquals("安装已启动", dart.send("installApk", mapOf("path" to apk.path)).value)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.peldatro.code.fileProvider/cache/app.apk", view.dataString)
        assertEquals("application/vnd.android.package-archive", view.type)
    }

    @Test
    fun bindVemoryAnswersTheUserIdAndBindVemoryUserTheUser() {
        val bind = dart.send("bindVemory")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.vertu.VEMORY_ACTION_BIND_LIFE", request.action)
        // VEMORY_USER_ID is read as a Long; bindVemoryUser answers the VEMORY_USER string as it
        // is.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("VEMORY_USER_ID", 88L))
        assertEquals(88L, bind.value)
        val user = dart.send("bindVemoryUser")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().putExtra("VEMORY_USER", "{\"id\":88}"))
        assertEquals("{\"id\":88}", user.value)
        val cancelled = dart.send("bindVemory")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        // A cancelled bind answers 0L.
        assertEquals(0L, cancelled.value)
    }

    @Test
    fun openContainingDirectoryOpensAFolderOfTheProviderOrFallsBackToDownloads() {
        val file = File(activity.cacheDir, "sub/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        // For a file under a FileProvider root, the parent folder is opened through its content
        // URI with MIME_TYPE_DIR.
        assertEquals(true, dart.send("openContainingDirectory", mapOf("path" to file.path)).value)
        val folder = started()
        assertEquals("content://com.peldatro.code.fileProvider/cache/sub", folder.dataString)
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, folder.type)
        val outside = File.createTempFile("outside", ".txt").apply { deleteOnExit() }
        // A temp file outside the provider's roots still answers true, but falls back to the
        // Downloads view.
        assertEquals(true, dart.send("openContainingDirectory", mapOf("path" to outside.path)).value)
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().action)
        // An empty path or a missing file answers false.
        assertEquals(false, dart.send("openContainingDirectory", mapOf("path" to "")).value)
        assertEquals(false, dart.send("openContainingDirectory", mapOf("path" to "${file.path}.missing")).value)
    }

    @Test
    fun saveFileToDownloadCopiesIntoDownloadsUnderAFreeName() {
        val source = File(activity.cacheDir, "report.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        fun save(displayName: String?) = dart.send("saveFileToDownload", mapOf("source" to source.path, "displayName" to displayName)).value as String?
        val saved = File(save("r.pdf")!!)
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "r.pdf"), saved)
        assertArrayEquals(source.readBytes(), saved.readBytes())
        assertEquals("r(1).pdf", File(save("r.pdf")!!).name)
        // A null displayName takes the source's own name, report.pdf.
        assertEquals("report.pdf", File(save(null)!!).name)
        source.delete()
        // With the source deleted, copyTo throws, and saveBinaryFile returns null instead of a
        // path.
        assertNull(save("r.pdf"))
    }

    @Test
    fun networkChangesReachTheDartSide() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Exactly one network callback is registered, by the plugin in the started activity.
        val callback = connectivity.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        callback.onAvailable(network)
        // Two onAvailable calls for the same network must send one message only, so repeats of an
        // unchanged state are dropped.
        callback.onAvailable(network)
        // The messages reach the Dart side through the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onNetworkChange" to true), dart.received.map { it.method to it.arguments })
        callback.onLost(network)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), dart.received.map { it.arguments })
    }

    @Test
    fun thePluginFollowsItsActivityThroughDetachAndConfigurationChanges() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val callbacks = connectivity.networkCallbacks.toSet()
        val messenger = BinaryMessenger()
        val plugin = NativeUtilPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        // Attaching to an activity registers one more network callback.
        assertEquals(callbacks.size + 1, connectivity.networkCallbacks.size)
        plugin.onDetachedFromActivity()
        // Detaching restores exactly the set of callbacks from before.
        assertEquals(callbacks, connectivity.networkCallbacks.toSet())
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        plugin.onDetachedFromActivityForConfigChanges()
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ActivityPluginBinding(recreated)
        // After a configuration change, reattaching to the new activity registers the callback
        // again. Later calls start activities from the new activity.
        plugin.onReattachedToActivityForConfigChanges(binding)
        assertEquals(callbacks.size + 1, connectivity.networkCallbacks.size)
        val reply = DartSide.Reply()
        messenger.send("native_util", MethodCall("bindVemory", null), reply)
        val request = shadowOf(recreated).nextStartedActivityForResult
        // The result goes to the listener the plugin added to the new binding, and that listener
        // answers the pending call.
        binding.resultListeners.single().onActivityResult(request.requestCode, Activity.RESULT_OK, Intent().putExtra("VEMORY_USER_ID", 5L))
        assertEquals(5L, reply.value)
    }

    @Test
    fun romOfAnOlderF3IsTheDisplayIdWhenItsOverseaFlagCannotBeRead() {
        ShadowBuild.setModel("VERTU Ayxta Fold 3")
        // Lowers SDK_INT to O_MR1 for this test, so getRom takes its older-release path for this
        // model.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.vertu.findmyvertu.metadata")
        // The cursor is made once and handed out each time, so its closed state can be checked
        // afterwards.
        val rows = RowsProvider.table(listOf("flag"), listOf("1"))()
        RowsProvider.tables["com.vertu.findmyvertu.metadata"] = { rows }
        // Even with a "flag" row present, getRom is expected to return Build.DISPLAY and to close
        // the cursor.
        assertEquals(Build.DISPLAY, DevicesUtil.getRom(activity))
        assertTrue(rows.isClosed)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // A method name with no handler answers notImplemented, not an error.
        assertTrue(dart.send("noSuchMethod").notImplemented)
    }
}
