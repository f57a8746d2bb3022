/*
 * Builds a new context and new module instances from the app's host on every call. single throws
 * unless exactly one module has the name, and the cast to T is unchecked.
 */
package com.eltemex.app

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.RuntimeEnvironment

/** Finds a native module as React Native does: from the app's host, by the module's name. */
fun <T> nativeModule(name: String): T {
    val app = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    val modules = (app as ReactApplication).reactNativeHost.packages.flatMap { it.createNativeModules(context) }
    @Suppress("UNCHECKED_CAST")
    return modules.single { it.name == name } as T
}
