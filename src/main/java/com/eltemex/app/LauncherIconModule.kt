/*
 * Lets the JavaScript side choose which launcher entry is active by switching components named
 * "Launcher" plus an id inside the app package. setActive capitalizes the theme id's first letter,
 * enables the component whose id matches, and disables each other id in ALIAS_IDS, then resolves
 * the promise. Any failure from the package manager rejects it with "icon_swap_error".
 */
package com.eltemex.app

import android.content.ComponentName
import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LauncherIconModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        val ALIAS_IDS = arrayOf("Kreide", "Wiese", "Nacht", "Lila")
    }

    override fun getName(): String = "LauncherIcon"

    @ReactMethod
    fun setActive(themeId: String, promise: Promise) {
        try {
            // For example, "nacht" becomes "Nacht". An id that matches none of ALIAS_IDS,
            // including the empty string, disables all four components.
            val activeAlias = if (themeId.isNotEmpty()) themeId[0].titlecase() + themeId.substring(1) else themeId
            val pm: PackageManager = reactApplicationContext.packageManager
            val pkg = reactApplicationContext.packageName

            for (id in ALIAS_IDS) {
                val component = ComponentName(pkg, "$pkg.Launcher$id")
                val setting = if (id == activeAlias) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
                // DONT_KILL_APP asks the system not to stop the app's process when the component
                // state changes.
                pm.setComponentEnabledSetting(component, setting, PackageManager.DONT_KILL_APP)
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("icon_swap_error", e)
        }
    }
}
