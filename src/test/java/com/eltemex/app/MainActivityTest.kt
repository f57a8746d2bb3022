/*
 * Checks MainActivity's launch and share handling. The launcher intent reaches it through the
 * LauncherKreide alias, and it hosts the JS component main. Shared text is rewritten into an
 * ACTION_VIEW deep link, both on create and on a new intent. Text without a URL keeps its
 * ACTION_SEND.
 */
package com.eltemex.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val shared = "Schau mal: https://example.com/v?id=1&t=2 und https://other.example/x"
    private val deepLink = "eltemex://share?url=https%3A%2F%2Fexample.com%2Fv%3Fid%3D1%26t%3D2"

    private fun share(text: String) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun launcherStartsMainActivityHostingMain() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("com.eltemex.app.LauncherKreide", launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    }

    @Test
    fun sharedTextBecomesDeepLinkOnCreateAndOnNewIntent() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, share(shared)).setup()
        assertEquals(Intent.ACTION_VIEW, controller.get().intent.action)
        assertEquals(deepLink, controller.get().intent.dataString)

        // This share starts with other words, yet the same link results. That shows the URL is
        // found anywhere in the text, and that onNewIntent replaces the activity's intent.
        controller.newIntent(share("noch einmal $shared"))
        assertEquals(Intent.ACTION_VIEW, controller.get().intent.action)
        assertEquals(deepLink, controller.get().intent.dataString)
    }

    @Test
    fun textWithoutUrlStaysASend() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, share("kein Link hier")).setup().get()
        assertEquals(Intent.ACTION_SEND, activity.intent.action)
        assertEquals(null, activity.intent.data)
    }
}
