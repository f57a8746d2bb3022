/*
 * Gives React Native one host per application. Each getPackages call builds a new ElteMexPackage,
 * the only package, so the host lists just the app's own modules.
 */
package com.eltemex.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * Owns the React Native host, which hands the app's own package to the JS side.
 */
class MainApplication : Application(), ReactApplication {

    private val reactHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(ElteMexPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactHost
}
