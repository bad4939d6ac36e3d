/*
 * Hosts the Flutter UI and, when the engine is configured, adds NativeUtilPlugin to that engine's
 * plugin registry.
 */
package com.peldatro.code

import com.bratetra.native_util.NativeUtilPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

private const val APP_LIFECYCLE_CHANNEL = "app.lifecycle"
private const val HYBRID_CHANNEL = "hybrid/native"
private const val JPUSH_ANDROID_CHANNEL = "com.peldatro.code/jpush_android"
private const val WECHAT_PACKAGE = "com.tencent.mm"
private const val WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b"
private const val WHATSAPP_PACKAGE = "com.whatsapp"

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The super call runs first, so FlutterActivity's default plugin registration completes
        // before the extra plugin is added.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(NativeUtilPlugin())
    }
}
