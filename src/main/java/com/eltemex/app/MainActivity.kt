/*
 * Hosts the React Native root component "main" and turns plain-text shares into a deep link before
 * React Native reads the intent. onCreate and onNewIntent both run convertShareIntent before
 * calling the superclass, so the converted intent is what gets passed on.
 */
package com.eltemex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    convertShareIntent()
    // Passing null throws away savedInstanceState, so the activity always starts without restored
    // state.
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent?) {
    if (intent != null) {
      // Must come before convertShareIntent, which reads getIntent(); the same object is then
      // changed in place and handed to super.
      setIntent(intent)
      convertShareIntent()
    }
    super.onNewIntent(intent)
  }

  private fun convertShareIntent() {
    val intent = getIntent() ?: return
    if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") return
    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
    val urlMatch = Regex("https?://\\S+").find(sharedText) ?: return
    intent.action = Intent.ACTION_VIEW
    intent.data = Uri.parse("eltemex://share?url=${Uri.encode(urlMatch.value)}")
  }
}
