/*
 * Bridges a Flutter method channel named "native_util" to Android services: onMethodCall
 * dispatches each call name to a branch that reads its arguments, does the platform work and
 * answers the Result. Flows that open another app for a result keep the Result in pendingResult
 * and finish it later in onActivityResult, matched by request code. Engine attach creates the
 * channel and the audio manager. Activity attach supplies the activity that most branches need and
 * registers a network callback that sends onNetworkChange events back over the same channel. Audio
 * focus keeps one cached request that both the request and release paths use.
 */
package com.bratetra.native_util

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class NativeUtilPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
  private lateinit var channel: MethodChannel
  private lateinit var applicationContext: Context
  /**
   * Set only in onAttachedToActivity. Any channel call that reaches a branch using it before an
   * activity attaches throws, because the property is lateinit.
   */
  private lateinit var activity: Activity
  /**
   * Null if the service lookup does not yield an AudioManager. requestAudioFocus and
   * releaseAudioFocus then return false without doing anything.
   */
  private var audioManager: AudioManager? = null
  /**
   * Built on the first focus request and then reused, so abandonAudioFocusRequest in
   * releaseAudioFocus is passed the same object that was granted.
   */
  private var audioFocusRequest: AudioFocusRequest? = null
  /**
   * Needs only the application context, so the channel can take calls before an activity exists.
   * Branches that use activity still need onAttachedToActivity to have run.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "native_util")
    channel.setMethodCallHandler(this)
    
  }


  /**
   * Each flow started with startActivityForResult has its own code, and onActivityResult picks the
   * reply by that code. A code not listed here reaches the else branch of its when and is left
   * alone.
   */
  private val REQUEST_CODE_MYVERTU_LOGOUT = 1007

  private val REQUEST_CODE_BIND_VEMORY = 2008

  private val REQUEST_CODE_BIND_VEMORY_USER = 2009

  private val REQUEST_CODE_AUTH_METASELF = 2010

  /**
   * Holds the Result of the one flow that is waiting on another activity. Starting a second such
   * flow before the first returns replaces the stored Result. onActivityResult sets it to null
   * once it has answered.
   */
  private var pendingResult: Result? = null

  /**
   * Builds an explicit intent for a fixed external component and sends this app's id, package name
   * and signature as extras. The Result is kept only if the component resolves; otherwise the call
   * answers false at once, and nothing is left waiting.
   */
  private fun startMyVertuLogout(result: Result) {
    val intent = Intent()
    intent.putExtra("from_3rd_party", true)
    intent.putExtra("app_id", "app_" + AppSignUtil.getAppId(activity))
    intent.putExtra("package_name", activity.packageName)
    intent.putExtra("sign_name", AppSignUtil.getAppSign(activity))
    val componentName = ComponentName("com.vertu.life2", "com.vertu.myvertu.activity.ThirdPartySignInActivity")
    intent.setComponent(componentName)
    if (activity.packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
      pendingResult = result
      activity.startActivityForResult(intent, REQUEST_CODE_MYVERTU_LOGOUT)
    } else {
      result.success(false)
    }
  }

  /**
   * Every branch must answer result exactly once, either directly, on the UI thread after
   * background work, or through pendingResult. Several branches return from this method early
   * after answering.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "isMyVertuInstall" -> {
        // Answers with whatever the helper reports for the current activity.
        result.success(MyVertuHelper.isInstallMyVerty(activity))
      }
      "openVertuDownloadUrl" -> {
        // Answers true as soon as the view intent is sent. No handler check is made before
        // startActivity.
        val uri = Uri.parse("https://downloads.example/download/")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        activity.startActivity(intent)
        result.success(true)
      }
      "startMyVertuLogout" -> {
        startMyVertuLogout(result)
      }
      "getNetworkType" -> result.success(DevicesUtil.getNetworkTypeCompat(activity))
      "loginByMyVertu" -> {

        // A null signature ends the call with an empty string instead of an error. The signature
        // is read a second time for the helper call, and the !! there relies on it still being
        // non-null.
        if (AppSignUtil.getAppSign(activity) == null) {
          result.success("")
        } else {
          // The first callback handles a completed query. Only access granted with a non-null user
          // gives a JSON string of six fields; denial, a null user, or the second (failure)
          // callback each give an error with empty code and message.
          MyVertuHelper.quaryMyVertyLogin(activity, "app_" + AppSignUtil.getAppId(activity),
            AppSignUtil.getAppSign(activity)!!, { isAccess, user ->
              if (isAccess && user != null) {
                val json = JSONObject()
                json.put("avatar", user.avatar)
                json.put("cc", user.cc)
                json.put("gender", user.gender)
                json.put("id", user.id)
                json.put("mobile", user.mobile)
                json.put("name", user.name)
                result.success(json.toString())
              } else {
                result.error("", "", null)
              }
            }, {
            result.error("", "", null)
          }, true)
        }
      }
      "openDownloads" -> {
        try {
          // Any failure to start the downloads view, such as no handler, is caught and answered as
          // false.
          val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          activity.startActivity(intent)
          result.success(true)
        } catch (e: Exception) {
          result.success(false)
        }
      }
      "videoThumbnailData" -> {
        val path = call.argument<String>("path")
        // A null, empty or whitespace-only path is rejected with "bad_args" before any thread
        // starts.
        if (path.isNullOrBlank()) {
          result.error("bad_args", "path required", null)
        } else {
          // Defaults for missing arguments: width 240, height 0, time 0 ms, quality 75. They are
          // passed to the helper as given.
          val maxWidth = call.argument<Int>("maxWidth") ?: 240
          val maxHeight = call.argument<Int>("maxHeight") ?: 0
          val timeMs = call.argument<Int>("timeMs") ?: 0
          val quality = call.argument<Int>("quality") ?: 75
          // The JPEG is built on a new plain thread. The reply is posted back with runOnUiThread,
          // because Flutter requires a Result to be answered on the platform main thread.
          Thread(Runnable {
            val data = VideoThumbnailHelper.buildJpeg(path, maxWidth, maxHeight, timeMs, quality)
            activity.runOnUiThread { result.success(data) }
          }).start()
        }
      }
      "startForegroundKeepAlive" -> {
        try {
          // Missing title or text falls back to the built-in default strings and is passed as
          // service extras.
          val title = call.argument<String>("title") ?: "后台运行"
          val text = call.argument<String>("text") ?: "保持连接活跃"
          val intent = Intent(activity, KeepAliveService::class.java)
          intent.putExtra(KeepAliveService.EXTRA_TITLE, title)
          intent.putExtra(KeepAliveService.EXTRA_TEXT, text)
          // startForegroundService needs API 26 or higher. Any exception it throws is logged, and
          // the call answers false.
          activity.startForegroundService(intent)
          result.success(true)
        } catch (e: Exception) {
          Log.e("NativeUtil", "startForegroundKeepAlive 失败: ${e.message}", e)
          result.success(false)
        }
      }
      "stopForegroundKeepAlive" -> {
        try {
          val intent = Intent(activity, KeepAliveService::class.java)
          // stopService reports whether a running service was stopped, so the answer is false when
          // the service was not running.
          val stopped = activity.stopService(intent)
          result.success(stopped)
        } catch (e: Exception) {
          Log.e("NativeUtil", "stopForegroundKeepAlive 失败: ${e.message}", e)
          result.success(false)
        }
      }
      "requestAudioFocus" -> {
        result.success(requestAudioFocus())
      }
      "releaseAudioFocus" -> {
        result.success(releaseAudioFocus())
      }
      "saveFileToDownload" -> {
        // source must be present, or the !! throws before any reply is sent. displayName may be
        // null and is passed on as it is.
        val path = call.argument<String>("source")!!
        val name = call.argument<String>("displayName")
        result.success(DownloadBinaryUtil.saveBinaryFile(activity, path, name))
      }
      "resolveUriToPath" -> result.success(resolveUriToPathInternal(call.argument<String>("uri")!!))
      "suffixIsVideo" -> {
        val suffix = call.argument<String>("suffix")
        // An extension whose MIME type starts with "video" answers "video". Any other extension,
        // including an unknown one with no MIME type, answers "image". For example, "mp4" maps to
        // video/mp4, which gives "video".
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix)
        if (mimeType != null && mimeType.startsWith("video")) {
          result.success("video")
        } else {
          result.success("image")
        }
      }
      "authMetaSelf" -> {
        // All four arguments are required by !!. They are joined into the query string exactly as
        // received, without encoding.
        val clientId = call.argument<String>("clientId")!!
        val state = call.argument<String>("state")!!
        val codeChallenge = call.argument<String>("codeChallenge")!!
        val scopes = call.argument<String>("scopes")!!

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("metaself://open?cmd=auth&clientId=$clientId&state=$state&codeChallenge=$codeChallenge&scopes=$scopes")
        intent.setClassName("com.vertu.smart", "com.vertu.metaself_auth.metaself_auth.AuthActivity")
        // The Result is stored before the launch and is completed in onActivityResult under
        // REQUEST_CODE_AUTH_METASELF.
        pendingResult = result
        activity.startActivityForResult(intent, REQUEST_CODE_AUTH_METASELF)
      }
      "startAlipayActivity" -> {
        val url = call.argument<String>("url")!!
        // Any failure inside startAlipayActivity is swallowed there, so this branch always answers
        // an empty string.
        startAlipayActivity(url)
        result.success("")
      }
      "getPackageVersionCode" -> {
        try {
          val packageName = call.argument<String>("packageName")!!
          // Both a missing package and any other failure become 0, so callers cannot tell "not
          // installed" apart from version code 0.
          val versionCode = getPackageVersionCode(packageName)
          result.success(versionCode)
        } catch (e: Exception) {
          Log.e("NativeUtilPlugin", "获取包版本号失败: ${e.message}")
          result.success(0L)
        }
      }
      "isPackageInstalled" -> {
        val packageName = call.argument<String>("packageName")
        // Scans the whole installed list and stops at the first match. A null packageName matches
        // nothing, so the answer is false.
        val installedPackages = activity.packageManager.getInstalledPackages(0)
        var pkgInstall = false
        for (element in installedPackages) {
          if (element.packageName == packageName) {
            pkgInstall = true
            break
          }
        }
        result.success(pkgInstall)
      }
      "getDeviceInfo" -> {
        val hw = DevicesUtil.getDeviceHeightAndWidth(activity)
        val imeiArray = DevicesUtil.getImei(activity)
        val imeiJsonArray = JSONArray(imeiArray)
        Log.d("getImei","imei-------------------: $imeiJsonArray")
        val deviceModel = DevicesUtil.getDeviceModel()
        val sn = DevicesUtil.getSn(activity)

        // 组装设备信息
        val deviceInfo = JSONObject()
        deviceInfo.put("hw", hw)
        // The first two IMEIs fill imei and imei2. One IMEI leaves imei2 empty, and none leaves
        // both empty. Any entries beyond the second are dropped.
        if(imeiJsonArray.length() >= 2) {
          deviceInfo.put("imei", imeiJsonArray.get(0))
          deviceInfo.put("imei2", imeiJsonArray.get(1))
        }else if (imeiJsonArray.length() == 1) {
          deviceInfo.put("imei", imeiJsonArray.get(0))
          deviceInfo.put("imei2", "")
        }else {
          deviceInfo.put("imei", "")
          deviceInfo.put("imei2", "")
        }
        deviceInfo.put("ver", Build.VERSION.RELEASE)
        deviceInfo.put("deviceModel", deviceModel)
        deviceInfo.put("sn", sn)
        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country
        // Language and country are joined with an underscore. For example, language "en" and
        // country "US" give "en_US", while an empty country gives "en_".
        deviceInfo.put("lng", "$language" + "_" + "$country")
        deviceInfo.put("mf", Build.MANUFACTURER)
        // The key is a Settings.Secure constant but is read through Settings.System. A null answer
        // is stored as an empty string.
        val androidId = Settings.System.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        deviceInfo.put("did", androidId ?: "")
        deviceInfo.put("pg", activity.packageName)
        deviceInfo.put("rom", DevicesUtil.getRom(activity))
        deviceInfo.put("sys", "Android")
        deviceInfo.put("net", DevicesUtil.getNetworkTypeCompat(activity))

        result.success(deviceInfo.toString())
      }
      "bringAppToFront" -> {
        try {
          // A null launch intent, meaning the package has no launcher activity, answers false.
          val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
          if (launchIntent == null) {
            result.success(false)
          } else {
            // These flags reuse the existing task and clear activities above the launcher
            // activity, so the app returns to its root screen instead of opening a second copy.
            launchIntent.addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
            activity.startActivity(launchIntent)
            result.success(true)
          }
        } catch (e: Exception) {
          Log.e("NativeUtil", "bringAppToFront failed: ${e.message}", e)
          result.success(false)
        }
      }
      "isAliPayInstalled" -> {
        result.success(isAliPayInstalled())
      }
      "startRecordAudio" -> {
        // The Result is handed to the recorder, which is responsible for answering it.
        RecordAudio.start(activity, result)
      }
      "stopRecordAudio" -> {
        RecordAudio.stop(activity, result)
      }
      "installApk" -> {
        try {
          val path = call.argument<String>("path")!!
          android.util.Log.e("TAG", "install: 开始安装Apk--$path")
          
          // Each check below answers an error and returns at once, so at most one reply is sent
          // for this call.
          if (path.isEmpty()) {
            android.util.Log.e("TAG", "install: 路径为空")
            result.error("INSTALL_ERROR", "安装路径为空", null)
            return
          }
          
          val file = File(path)
          if (!file.exists()) {
            android.util.Log.e("TAG", "install: 文件不存在，无法安装--$path")
            result.error("INSTALL_ERROR", "文件不存在: $path", null)
            return
          }
          
          if (!file.canRead()) {
            android.util.Log.e("TAG", "install: 文件不可读--$path")
            result.error("INSTALL_ERROR", "文件不可读: $path", null)
            return
          }
          
          android.util.Log.e("TAG", "install: 文件存在，准备安装--${file.path}, 文件大小: ${file.length()}")
          
          // 检查安装未知来源应用权限
          val packageManager = activity.packageManager
          // canRequestPackageInstalls needs API 26 or higher. The error is sent first and the
          // settings screen is opened afterwards, so Dart gets the denial right away and must call
          // again once the user grants the permission.
          if (!packageManager.canRequestPackageInstalls()) {
            android.util.Log.e("TAG", "install: 没有安装权限，需要用户授权")
            result.error("INSTALL_PERMISSION_DENIED", "需要安装权限，请前往设置开启", null)
            
            // 尝试打开设置页面让用户授权
            try {
              val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
              intent.data = Uri.parse("package:${activity.packageName}")
              activity.startActivity(intent)
            } catch (e: Exception) {
              android.util.Log.e("TAG", "install: 无法打开设置页面: ${e.message}")
            }
            return
          }
          
          val intent = Intent(Intent.ACTION_VIEW)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          
          // Android 7.0+ 需要使用FileProvider
          val uri = try {
            // The authority has to match a FileProvider declared in the manifest, and the file
            // must lie under one of its configured paths. Either mismatch throws, which is
            // answered here as an error.
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileProvider", file)
          } catch (e: Exception) {
            android.util.Log.e("TAG", "install: FileProvider获取URI失败: ${e.message}")
            e.printStackTrace()
            result.error("INSTALL_ERROR", "FileProvider错误: ${e.message}", null)
            return
          }
          
          android.util.Log.e("TAG", "install: 使用FileProvider获取URI--$uri")
          intent.setDataAndType(uri, "application/vnd.android.package-archive")
          
          android.util.Log.e("TAG", "install: 开始原生安装Apk--${file.path}")
          activity.startActivity(intent)
          android.util.Log.e("TAG", "install: 安装Intent已启动")
          // Success means only that the installer intent was started, not that the install
          // finished.
          result.success("安装已启动")
        } catch (e: Exception) {
          android.util.Log.e("TAG", "install: 安装失败: ${e.message}")
          e.printStackTrace()
          result.error("INSTALL_ERROR", "安装失败: ${e.message}", null)
        }
      }
      "bindVemory" -> {
        // Both bind calls send the same action and differ only in request code, which decides what
        // onActivityResult reads back: a long user id or a user string.
        val intent = Intent("com.vertu.VEMORY_ACTION_BIND_LIFE")
        pendingResult = result
        activity.startActivityForResult(intent, REQUEST_CODE_BIND_VEMORY)
      }
      "bindVemoryUser" -> {
        val intent = Intent("com.vertu.VEMORY_ACTION_BIND_LIFE")
        pendingResult = result
        activity.startActivityForResult(intent, REQUEST_CODE_BIND_VEMORY_USER)
      }
      "getTodayLogContent" -> {
        try {
          // The utility class is found by reflection at run time. Its static INSTANCE field, as a
          // Kotlin object has, is taken as the receiver. If the class, method or field is missing,
          // the call answers null instead of failing.
          val clazz = Class.forName("com.vertu.lifes.utils.LocalLogUtils")
          val method = clazz.getMethod("getTodayLogContent", Context::class.java)
          val instance = clazz.getDeclaredField("INSTANCE").get(null)
          val content = method.invoke(instance, activity) as String?
          result.success(content)
        } catch (e: Exception) {
          Log.e("NativeUtil", "获取今天日志内容失败: ${e.message}", e)
          result.success(null)
        }
      }
      "clearLogFiles" -> {
        try {
          val clazz = Class.forName("com.vertu.lifes.utils.LocalLogUtils")
          val getLogFilesMethod = clazz.getMethod("getLogFiles", Context::class.java)
          val instance = clazz.getDeclaredField("INSTANCE").get(null)
          @Suppress("UNCHECKED_CAST")
          val logFiles = getLogFilesMethod.invoke(instance, activity) as List<File>
          
          // The count is only logged. The call answers true even when no file was deleted, and
          // false only if the reflection or the cast throws.
          var deletedCount = 0
          logFiles.forEach { file ->
            if (file.exists() && file.delete()) {
              deletedCount++
            }
          }
          
          Log.d("NativeUtil", "清理了 $deletedCount 个日志文件")
          result.success(true)
        } catch (e: Exception) {
          Log.e("NativeUtil", "清理日志文件失败: ${e.message}", e)
          result.success(false)
        }
      }
      "openContainingDirectory" -> {
        val pathInput = call.argument<String>("path")
        // A missing, empty or nonexistent path answers false without trying any of the fallbacks.
        if (pathInput.isNullOrEmpty()) {
          result.success(false)
          return
        }
        val target = File(pathInput)
        if (!target.exists()) {
          result.success(false)
          return
        }
        // For a directory there is no file to fall back to. For a file, its parent directory is
        // tried first and the file itself second.
        val fileTarget = if (target.isDirectory) null else target
        val dir = if (target.isDirectory) target else target.parentFile
        val authority = "${activity.packageName}.fileProvider"
        // 尝试目录打开
        if (dir != null && dir.exists()) {
          try {
            // getUriForFile throws for a path outside the provider's roots, and startActivity
            // throws when no app handles the directory type. Both go to the file fallback.
            val dirUri = FileProvider.getUriForFile(activity, authority, dir)
            val dirIntent = Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(dirUri, DocumentsContract.Document.MIME_TYPE_DIR)
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(dirIntent)
            result.success(true)
            return
          } catch (e: Exception) {
            // ignore and fallback
          }
        }
        // 回退为直接打开文件
        if (fileTarget != null && fileTarget.exists()) {
          try {
            val fileUri = FileProvider.getUriForFile(activity, authority, fileTarget)
            val ext = fileTarget.name.substringAfterLast('.', "").lowercase(Locale.getDefault())
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(fileUri, mime)
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(openIntent)
            result.success(true)
            return
          } catch (e: Exception) {
            // ignore and fallback
          }
        }
        // 兜底：打开下载应用列表界面（UI回退）
        try {
          // This is the last fallback. It answers true if any downloads view starts, even though
          // the target itself was not opened.
          val intentDownloads = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
          intentDownloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          activity.startActivity(intentDownloads)
          result.success(true)
        } catch (e: Exception) {
          result.success(false)
        }
      }
      "getAllLogFilesForShare" -> {
        try {
          val clazz = Class.forName("com.vertu.lifes.utils.LocalLogUtils")
          val getAllMethod = clazz.getMethod("getAllLogFilesForShare", Context::class.java)
          val getSizeMethod = clazz.getMethod("getLogFilesTotalSize", Context::class.java)
          // formatFileSize is looked up with the primitive long type, because Long::class.java is
          // the primitive class. It is invoked with the total from getLogFilesTotalSize.
          val formatSizeMethod = clazz.getMethod("formatFileSize", Long::class.java)
          val instance = clazz.getDeclaredField("INSTANCE").get(null)
          
          @Suppress("UNCHECKED_CAST")
          val allFiles = getAllMethod.invoke(instance, activity) as List<File>
          val totalSize = getSizeMethod.invoke(instance, activity) as Long
          val formattedSize = formatSizeMethod.invoke(instance, totalSize) as String
          
          val resultMap = HashMap<String, Any>()
          // Files are sent as absolute path strings so that the map holds only values the standard
          // channel codec can encode.
          resultMap["files"] = allFiles.map { it.absolutePath }
          resultMap["totalSize"] = formattedSize
          resultMap["count"] = allFiles.size
          
          result.success(resultMap)
        } catch (e: Exception) {
          Log.e("NativeUtil", "获取日志文件失败: ${e.message}", e)
          // On any failure the reply keeps the same three keys with empty values, so the Dart side
          // can read the map without checking for null.
          val resultMap = HashMap<String, Any>()
          resultMap["files"] = emptyList<String>()
          resultMap["totalSize"] = "0 B"
          resultMap["count"] = 0
          result.success(resultMap)
        }
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun getPackageVersionCode(packageName: String): Long {
    return try {
      val packageInfo = activity.packageManager.getPackageInfo(packageName, 0)
      // longVersionCode exists from API 28 and includes the major version bits. Older releases
      // have only the int versionCode, which is widened to Long.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
      }
    } catch (e: PackageManager.NameNotFoundException) {
      Log.e("NativeUtilPlugin", "包名 $packageName 未找到")
      // A package that is not found is logged and reported as 0, the same as any other error.
      0L
    } catch (e: Exception) {
      Log.e("NativeUtilPlugin", "获取包版本号异常: ${e.message}")
      0L
    }
  }
  private fun requestAudioFocus(): Boolean {
    // Without an AudioManager the method returns false and creates no request.
    val manager = audioManager ?: return false
    return try {
      if (audioFocusRequest == null) {
        // Asks for permanent media focus with no delayed gain, so a request that cannot be granted
        // right away counts as a failure instead of arriving later.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build()
          )
          .setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(audioFocusChangeListener)
          .build()
      }
      // Only AUDIOFOCUS_REQUEST_GRANTED counts as success. Failed and delayed results both return
      // false.
      manager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } catch (e: Exception) {
      Log.e("NativeUtil", "requestAudioFocus failed: ${e.message}", e)
      false
    }
  }

  /**
   * The listener ignores every focus change, so losing focus to another app does not change any
   * state here.
   */
  private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }

  private fun dispatchMediaPlayKey() {
    val manager = audioManager ?: return
    // Down and up share the same uptime timestamp and repeat count 0, so the receiver sees a
    // single press.
    val now = SystemClock.uptimeMillis()
    try {
      // Both events are sent through the audio manager, which passes them on as a media play key
      // press.
      val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
      manager.dispatchMediaKeyEvent(down)
      val up = KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
      manager.dispatchMediaKeyEvent(up)
    } catch (e: Exception) {
      Log.e("NativeUtil", "dispatchMediaPlayKey failed: ${e.message}", e)
    }
  }

  private fun releaseAudioFocus(): Boolean {
    val manager = audioManager ?: return false
    return try {
      // Abandons focus only if a request was ever built. Either way a play key press follows, and
      // true is returned unless an exception is thrown.
      audioFocusRequest?.let { manager.abandonAudioFocusRequest(it) }
      dispatchMediaPlayKey()
      true
    } catch (e: Exception) {
      Log.e("NativeUtil", "releaseAudioFocus failed: ${e.message}", e)
      false
    }
  }

  fun startAlipayActivity(url: String) {
    try {
      // Parses an intent: URI. Malformed input throws and is only printed, so the caller is not
      // told about the failure.
      val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // 清除显式组件，只按隐式方式启动
      intent.component = null
      activity.startActivity(intent)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun isAliPayInstalled(): Boolean {
    // The answer is true when any activity resolves a VIEW intent for this scheme.
    val uri = Uri.parse("alipays://platformapi/startApp")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    val componentName = intent.resolveActivity(activity.packageManager)
    return componentName != null
  }


  private fun resolveUriToPathInternal(uriString: String): String? {
    return try {
      val uri = Uri.parse(uriString)
      val scheme = uri.scheme

      // file:// 直接返回
      if (scheme.equals("file", ignoreCase = true)) {
        return uri.path
      }

      if (!uri.scheme.equals("content", ignoreCase = true)) {
        return null
      }

      // content://，Android < Q尝试_data列
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Before API 29 the provider may expose a real file path in the DATA column. A missing
        // column, an empty cursor or an empty value falls through to copying the content.
        try {
          val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
          activity.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (cursor.moveToFirst() && column != -1) {
              val data = cursor.getString(column)
              if (!data.isNullOrEmpty()) return data
            }
          }
        } catch (_: Exception) {
          // ignore
        }
      }

      // 其余情况复制到缓存
      val displayName = try {
        // Any failure of the name query leaves the name null, and a generated name is used
        // instead.
        var name: String? = null
        // 尝试获取显示名
        try {
          val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
          activity.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && column != -1) {
              name = cursor.getString(column)
            }
          }
        } catch (_: Exception) {
          name = null
        }
        name
      } catch (e: Exception) {
        null
      }

      val cacheDir = File(activity.cacheDir, "resolved")
      if (!cacheDir.exists()) {
        cacheDir.mkdirs()
      }

      // With no usable display name the base name becomes "uri_" plus the current time in
      // milliseconds.
      val baseName = (displayName?.takeIf { it.isNotBlank() } ?: ("uri_" + System.currentTimeMillis()))
      var targetFile = File(cacheDir, baseName)
      // 文件存在时加后缀序号
      var suffixCount = 1
      // The suffix is added before the last dot. If "photo.jpg" exists the loop tries
      // "photo(1).jpg", then "photo(2).jpg", and so on. A name whose only dot is at index 0, such
      // as ".nomedia", becomes ".nomedia(1)".
      while (targetFile.exists()) {
        val dotIdx = baseName.lastIndexOf('.')
        if (dotIdx > 0) {
          val namePart = baseName.substring(0, dotIdx)
          val extPart = baseName.substring(dotIdx)
          targetFile = File(cacheDir, "$namePart($suffixCount)$extPart")
        } else {
          targetFile = File(cacheDir, "$baseName($suffixCount)")
        }
        suffixCount++
      }

      // 复制内容
      activity.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(targetFile).use { output ->
          input.copyTo(output)
        }
      } ?: return null

      targetFile.absolutePath
    } catch (e: Exception) {
      // Any other exception, including an I/O error during the copy, is logged and gives null.
      Log.e("NativeUtilPlugin", "resolveUriToPathInternal 异常: ${e.message}", e)
      null
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Releasing focus here also sends the play key press from releaseAudioFocus.
    releaseAudioFocus()
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
    binding.addActivityResultListener(this)
    // Registered each time an activity attaches and unregistered when it detaches. The callback
    // needs the activity for runOnUiThread, so no events are sent before this point.
    connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkRequest = NetworkRequest.Builder().build()
    connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
  }

  /**
   * Created in onAttachedToActivity and used again in onDetachedFromActivity to unregister the
   * same callback object.
   */
  private var connectivityManager: ConnectivityManager? = null
  /**
   * Starts false, so the first onAvailable after this object is created sends true.
   */
  private var isNetworkAvailable = false
  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      super.onAvailable(network)
      // Further networks coming up while one is already available send nothing. onLost has no such
      // check and sends false for each lost network.
      if (!isNetworkAvailable) {
        Log.d("NetworkStatus", "网络已连接")
        // Network callbacks arrive on a system thread. The event is posted to the UI thread
        // because channel calls must be made on the platform main thread.
        activity.runOnUiThread {
          channel.invokeMethod("onNetworkChange", true)
        }
        isNetworkAvailable = true
      }
    }
    override fun onLost(network: Network) {
      super.onLost(network)
      Log.d("NetworkStatus", "网络已断开")
      activity.runOnUiThread {
        channel.invokeMethod("onNetworkChange", false)
      }
      isNetworkAvailable = false
    }
  }

  /**
   * Always returns true, so every result is treated as handled. An OK result that carries data
   * completes the pending call with what it carries. A cancelled flow, or one without data, is
   * completed with its empty value: false for logout, 0 for bind, an empty string otherwise.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // With data, only an OK result for a known code answers and clears pendingResult here, which
    // leaves the when below with nothing to send. With no data, only the auth flow is answered
    // here.
    if (data != null) {
      if (requestCode == REQUEST_CODE_MYVERTU_LOGOUT && resultCode == Activity.RESULT_OK) {
        pendingResult?.success(true)
        pendingResult = null
      } else if (requestCode == REQUEST_CODE_BIND_VEMORY && resultCode == Activity.RESULT_OK) {
        val userId = data.getLongExtra("VEMORY_USER_ID", 0L)
        pendingResult?.success(userId)
        pendingResult = null
      } else if (requestCode == REQUEST_CODE_BIND_VEMORY_USER && resultCode == Activity.RESULT_OK) {
        val userStr = data.getStringExtra("VEMORY_USER") ?: ""
        pendingResult?.success(userStr)
        pendingResult = null
      } else if (requestCode == REQUEST_CODE_AUTH_METASELF && resultCode == Activity.RESULT_OK) {
        val code = data.getStringExtra("code") ?: ""
        val msg = data.getStringExtra("msg") ?: ""
        pendingResult?.success("$code|$msg")
        pendingResult = null
      }
    } else {
      if (requestCode == REQUEST_CODE_AUTH_METASELF) {
        pendingResult?.success("")
        pendingResult = null
      }
    }
    // This sends the empty value for a known code whose flow was not answered above. For example,
    // a logout that returns RESULT_CANCELED skips the first block, and this line answers false.
    when (requestCode) {
      REQUEST_CODE_MYVERTU_LOGOUT -> pendingResult?.success(false)
      REQUEST_CODE_BIND_VEMORY -> pendingResult?.success(0L)
      REQUEST_CODE_BIND_VEMORY_USER, REQUEST_CODE_AUTH_METASELF -> pendingResult?.success("")
      else -> return true
    }
    pendingResult = null
    return true
  }

  override fun onDetachedFromActivity() {
    // Only the network callback is removed here. The activity reference and the result listener
    // are left as they are.
    connectivityManager?.unregisterNetworkCallback(networkCallback)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // A configuration change unregisters the callback, and the reattach below registers it again
    // through onAttachedToActivity.
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Reattaching uses the full attach path, so the activity and result listener come from the new
    // binding.
    onAttachedToActivity(binding)
  }
}
