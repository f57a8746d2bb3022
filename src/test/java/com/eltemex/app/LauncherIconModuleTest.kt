/*
 * Checks setActive, which switches the launcher icon by enabling one activity alias and then
 * settles the JS promise. Success resolves the promise, and a PackageManager failure rejects it
 * with icon_swap_error instead of throwing.
 */
package com.eltemex.app

import android.content.ComponentName
import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherIconModuleTest {

    /** Records how the JS promise was settled. */
    private class RecordingPromise : Promise {
        /**
         * Holds the resolve marker or the reject code, so one string shows both the outcome and
         * the code.
         */
        var settled: String? = null
        override fun resolve(value: Any?) { settled = "resolved" }
        override fun reject(code: String, throwable: Throwable) { settled = code }
    }

    @Test
    fun setActiveEnablesOnlyTheChosenAlias() {
        val promise = RecordingPromise()
        nativeModule<LauncherIconModule>("LauncherIcon").setActive("nacht", promise)

        val app = RuntimeEnvironment.getApplication()
        // Only aliases explicitly set to enabled count here; aliases left in their manifest
        // default state do not.
        val enabled = LauncherIconModule.ALIAS_IDS.filter {
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.eltemex.app.Launcher$it")) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        // The id arrives in lower case, yet LauncherNacht is the alias enabled, so the module has
        // to map ids to alias names.
        assertEquals(listOf("Nacht"), enabled)
        assertEquals("resolved", promise.settled)
    }

    @Test
    fun packageManagerFailureRejects() {
        val context = object : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            // Every package-manager access throws, and setActive must catch the SecurityException
            // and turn it into a rejection.
            override fun getPackageManager(): PackageManager = throw SecurityException("denied")
        }
        val promise = RecordingPromise()
        LauncherIconModule(context).setActive("wiese", promise)
        assertEquals("icon_swap_error", promise.settled)
    }
}
