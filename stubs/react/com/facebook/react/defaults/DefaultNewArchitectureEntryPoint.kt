// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture (Fabric) is off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /**
     * Fixed false here; React Native's load() can set it true.
     */
    val fabricEnabled: Boolean = false
}
