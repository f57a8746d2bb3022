/*
 * Drives the widget end to end under Robolectric. Each test places a widget, logs in through the
 * TokenBridge module and reads the rendered view, while an in-process Backend answers the widget's
 * requests. Every step that starts work is followed by settle, since the widget updates on the
 * main looper and fetches on other threads. The companion's backend starts once and is shared by
 * all tests, so its lastToken reflects whichever request came last. Slot indexes 0 to 3 address
 * THUMBS and BADGES in the same order.
 */
package com.eltemex.app

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.eltemex.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ElteMexWidgetTest {

    companion object {
        val THUMBS = intArrayOf(R.id.widget_thumb1, R.id.widget_thumb2, R.id.widget_thumb3, R.id.widget_thumb4)
        val BADGES = intArrayOf(R.id.widget_badge1, R.id.widget_badge2, R.id.widget_badge3, R.id.widget_badge4)

        // The build points eltemex.apiBase at a free port on this machine.
        val backend = Backend(System.getProperty("eltemex.apiBase"))
    }

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val tokenBridge = nativeModule<TokenBridgeModule>("TokenBridge")

    /** Delivers pending broadcasts, waits for the widget's fetch threads, then applies their views. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Java names unnamed threads Thread-N, so these are the ones joined. The 10-second cap per
        // thread keeps a hung fetch from blocking the test; the stale view then fails an assertion
        // instead.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Places the widget, logs in with [token] (none when null) and returns the widget's view. */
    private fun widgetFor(token: String?): View {
        val id = widgets.createWidgets(ElteMexWidget::class.java, R.layout.widget_eltemex, 1)[0]
        // Lets the widget's first update finish before any token is set, so the logged-out state
        // is drawn first.
        settle()
        if (token != null) tokenBridge.setToken(token)
        settle()
        return widgets.getViewFor(id)
    }

    private fun View.status() = findViewById<TextView>(R.id.widget_status)!!

    /**
     * A cleared slot must still hold a BitmapDrawable whose bitmap is null, because a null
     * drawable fails this cast.
     */
    private fun View.thumb(slot: Int) = (findViewById<ImageView>(THUMBS[slot])!!.drawable as BitmapDrawable).bitmap

    private fun View.pixel(slot: Int) = thumb(slot).getPixel(0, 0)

    private fun View.badgeShown(slot: Int) = findViewById<View>(BADGES[slot])!!.visibility == View.VISIBLE

    @Test
    fun statusLines() {
        // The logged-out case must come first: widgetFor(null) leaves any earlier token stored,
        // and Robolectric starts each test with empty preferences.
        assertEquals("Bitte einloggen", widgetFor(null).status().text)
        assertEquals("HTTP 401 tok=7", widgetFor("unknown").status().text)
        assertEquals("Noch keine Top 4 erstellt", widgetFor("token-cleo").status().text)
        // Expects the org.json message for a missing url key to reach the status line after Err:.
        assertEquals("Err: No value for url", widgetFor("token-dora").status().text)
    }

    @Test
    fun fourSlotsShowThumbnailOrPlatformTileAndOpenTheirUrls() {
        val view = widgetFor("token-anna")
        assertEquals(View.GONE, view.status().visibility)
        // Slot 0 is checked by colour and size. Its expected 128×72 is the 640×360 thumbnail
        // divided by 5 on both sides, which keeps 16:9.
        assertEquals(Color.parseColor("#F39C12"), view.pixel(0))
        // The 640×360 thumbnail is scaled down, so that four fit in one widget update.
        assertEquals(128 to 72, view.thumb(0).width to view.thumb(0).height)
        assertEquals(Color.parseColor("#010101"), view.pixel(1))
        assertEquals(Color.parseColor("#6B7280"), view.pixel(2))
        assertEquals(Color.parseColor("#E1306C"), view.pixel(3))
        val urls = listOf("https://youtu.be/a1", "https://tiktok.com/@anna/video/2",
            "https://myspace.com/anna/3", "https://instagram.com/p/a4")
        for (slot in 0 until 4) {
            assertTrue(view.badgeShown(slot))
            // nextStartedActivity pops the oldest started intent, so exactly one start per click
            // keeps slots and urls aligned.
            view.findViewById<View>(THUMBS[slot])!!.performClick()
            assertEquals(urls[slot], shadowOf(app).nextStartedActivity.dataString)
        }
    }

    @Test
    fun slotsLeftOverFromALongerListAreCleared() {
        val view = widgetFor("token-anna")
        // The same view is read after the second user's update. At least slot 1 stays filled,
        // while slots 2 and 3, filled for token-anna, must lose both badge and bitmap.
        tokenBridge.setToken("token-ben")
        settle()
        assertTrue(view.badgeShown(1))
        for (slot in 2 until 4) {
            assertFalse(view.badgeShown(slot))
            assertNull(view.thumb(slot))
        }
    }

    @Test
    fun tokenBridgeStoresTokenAndReloadsTheWidget() {
        tokenBridge.setToken("token-ben")
        // Must run before widgetFor, because creating a widget adds broadcasts to this list.
        assertTrue("no widget, no refresh", shadowOf(app).broadcastIntents.isEmpty())
        val view = widgetFor("token-ben")
        assertEquals("token-ben", backend.lastToken)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_grid)!!.visibility)

        tokenBridge.setToken(null)
        // Read without settle, so the write must happen inside setToken itself. Null is stored as
        // an empty string, not removed.
        assertEquals("", app.getSharedPreferences("eltemex_prefs", 0).getString("auth_token", null))
        tokenBridge.clearToken()
        settle()
        assertEquals("Bitte einloggen", view.status().text)
    }
}
