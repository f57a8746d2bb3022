/*
 * Builds new TokenBridgeModule and LauncherIconModule instances on the given context at every
 * call. MainApplication's host returns this package, and the test helper nativeModule finds
 * modules through it.
 */
package com.eltemex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the app's native modules, which the JS side reaches as NativeModules.TokenBridge and
 * NativeModules.LauncherIcon.
 */
class ElteMexPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TokenBridgeModule(reactContext), LauncherIconModule(reactContext))
}
