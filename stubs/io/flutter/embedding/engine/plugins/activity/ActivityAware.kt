// Stand-in for the Flutter embedding's activity binding of plugins (the engine is a host program,
// not rebuilt). See README.md.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    internal val resultListeners = ArrayList<ActivityResultListener>()

    fun addActivityResultListener(listener: ActivityResultListener) {
        resultListeners.add(listener)
    }
}
