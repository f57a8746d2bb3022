/*
 * Renders a home-screen widget that shows up to four submissions from the signed-in user's current
 * list as tappable tiles. Each refresh first pushes an empty grid at once. A background thread
 * then reads the stored token, fetches the current list and the library, matches each submission
 * URL to a library thumbnail, and pushes a second, complete RemoteViews. Any early exit or
 * exception replaces the grid with a status text through showStatus. Refreshes come from the
 * system's onUpdate or from a custom broadcast carrying widget ids, and the token is read from the
 * same preferences that TokenBridgeModule writes.
 */
package com.eltemex.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ElteMexWidget : AppWidgetProvider() {

    companion object {
        /**
         * Read from a JVM system property, with the built-in default when it is unset; the
         * submissions and library requests are built by appending paths to it.
         */
        private val API_BASE = System.getProperty("eltemex.apiBase", "https://backend.example/api/v1")

        /** Side in px of a platform tile, and the most a downloaded thumbnail keeps. */
        private const val TILE_SIZE = 128

        /**
         * Slot i of the grid uses THUMB_IDS[i] and BADGE_IDS[i], so both arrays need four entries
         * in the same order, because the render loop indexes 0 to 3.
         */
        private val THUMB_IDS = intArrayOf(
            R.id.widget_thumb1, R.id.widget_thumb2,
            R.id.widget_thumb3, R.id.widget_thumb4
        )
        private val BADGE_IDS = intArrayOf(
            R.id.widget_badge1, R.id.widget_badge2,
            R.id.widget_badge3, R.id.widget_badge4
        )

        /**
         * Keys are the platform strings exactly as the submission JSON gives them; an unknown
         * platform draws "?" on its tile.
         */
        private val PLATFORM_LABELS = mapOf(
            "tiktok" to "TT", "instagram" to "IG", "youtube" to "YT",
            "twitter" to "X", "reddit" to "Re", "spotify" to "SP",
            "snapchat" to "SC", "twitch" to "TW", "facebook" to "FB",
            "threads" to "TH", "linkedin" to "LI", "pinterest" to "PI"
        )

        /**
         * A platform missing from this map gets a gray tile from createPlatformFallback.
         */
        private val PLATFORM_COLORS = mapOf(
            "tiktok" to android.graphics.Color.parseColor("#010101"),
            "instagram" to android.graphics.Color.parseColor("#E1306C"),
            "youtube" to android.graphics.Color.parseColor("#FF0000"),
            "twitter" to android.graphics.Color.parseColor("#000000"),
            "reddit" to android.graphics.Color.parseColor("#FF4500"),
            "spotify" to android.graphics.Color.parseColor("#1DB954"),
            "snapchat" to android.graphics.Color.parseColor("#FFFC00"),
            "twitch" to android.graphics.Color.parseColor("#9146FF"),
            "facebook" to android.graphics.Color.parseColor("#1877F2"),
            "threads" to android.graphics.Color.parseColor("#000000"),
            "linkedin" to android.graphics.Color.parseColor("#0A66C2"),
            "pinterest" to android.graphics.Color.parseColor("#E60023")
        )

        /**
         * Returns right away; the network work runs on a new thread per call, and calls do not
         * wait for each other, so the last updateAppWidget to run decides what the widget shows.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_eltemex)

            // Reset visibility
            views.setViewVisibility(R.id.widget_status, View.GONE)
            views.setViewVisibility(R.id.widget_grid, View.VISIBLE)
            // Resource 0 clears any image left from an earlier render, so stale thumbnails do not
            // show while loading.
            for (id in THUMB_IDS) views.setImageViewResource(id, 0)
            for (id in BADGE_IDS) views.setViewVisibility(id, View.GONE)

            // Pushed before the thread starts, so the widget shows an empty grid while the
            // requests are in flight.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            thread {
                try {
                    val prefs = context.getSharedPreferences("eltemex_prefs", Context.MODE_PRIVATE)
                    val token = prefs.getString("auth_token", null)
                    // Covers both a removed key (clearToken) and setToken(null), which stores an
                    // empty string.
                    if (token.isNullOrEmpty()) {
                        showStatus(context, appWidgetManager, appWidgetId, "Bitte einloggen")
                        return@thread
                    }

                    val subUrl = URL("$API_BASE/submissions/me/current")
                    val conn = subUrl.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000

                    // Any status other than 200, including a redirect, ends the refresh; the
                    // message shows the code and the token's length, not the token.
                    if (conn.responseCode != 200) {
                        showStatus(context, appWidgetManager, appWidgetId, "HTTP ${conn.responseCode} tok=${token.length}")
                        conn.disconnect()
                        return@thread
                    }

                    // The whole body is read into memory; a body that is not a JSON object throws
                    // and ends up in the outer catch as an error status.
                    val data = JSONObject(conn.inputStream.bufferedReader().readText())
                    conn.disconnect()

                    // isNull is true both when the key is absent and when it holds JSON null, so
                    // either case means the user has no list yet.
                    if (data.isNull("list")) {
                        showStatus(context, appWidgetManager, appWidgetId, "Noch keine Top 4 erstellt")
                        return@thread
                    }

                    val listObj = data.getJSONObject("list")
                    // A list without a submissions array throws here, which the outer catch turns
                    // into an error status.
                    val submissions: JSONArray = listObj.getJSONArray("submissions")

                    // Fetch library thumbnails keyed by URL; failures fall back to platform tiles
                    val thumbMap = mutableMapOf<String, String?>()
                    // Wrapped on its own so that a failing library request leaves thumbMap empty
                    // and every slot falls back to a platform tile, instead of aborting the
                    // widget.
                    try {
                        val libUrl = URL("$API_BASE/library")
                        val libConn = libUrl.openConnection() as HttpURLConnection
                        libConn.requestMethod = "GET"
                        libConn.setRequestProperty("Authorization", "Bearer $token")
                        libConn.connectTimeout = 8000
                        libConn.readTimeout = 8000
                        if (libConn.responseCode == 200) {
                            val libData = JSONObject(libConn.inputStream.bufferedReader().readText())
                            val items = libData.getJSONArray("items")
                            for (i in 0 until items.length()) {
                                val item = items.getJSONObject(i)
                                // If two items share a URL, the later one wins; a null thumbnail
                                // is stored as null and later gives the platform tile.
                                thumbMap[item.getString("url")] = if (!item.isNull("thumbnail")) item.getString("thumbnail") else null
                            }
                        }
                        libConn.disconnect()
                    } catch (_: Exception) {
                    }

                    // Built from scratch, so each slot must be set in the loop below; a full
                    // RemoteViews passed to updateAppWidget replaces the earlier layout.
                    val updated = RemoteViews(context.packageName, R.layout.widget_eltemex)
                    updated.setViewVisibility(R.id.widget_status, View.GONE)
                    updated.setViewVisibility(R.id.widget_grid, View.VISIBLE)

                    // For example, six submissions give count 4 and fill all slots, while two fill
                    // slots 0 and 1 and clear slots 2 and 3.
                    val count = minOf(submissions.length(), 4)
                    for (i in 0 until 4) {
                        if (i < count) {
                            val sub = submissions.getJSONObject(i)
                            val platform = sub.getString("platform")
                            val url = sub.getString("url")
                            val thumbUrl = thumbMap[url]

                            // A URL that has a library thumbnail but fails to download or decode
                            // still gets the platform tile, so a filled slot never shows a null
                            // bitmap.
                            val bitmap: Bitmap? = if (!thumbUrl.isNullOrEmpty()) {
                                downloadBitmap(thumbUrl) ?: createPlatformFallback(platform)
                            } else {
                                createPlatformFallback(platform)
                            }

                            updated.setImageViewBitmap(THUMB_IDS[i], bitmap)
                            updated.setViewVisibility(BADGE_IDS[i], View.VISIBLE)

                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // The request code appWidgetId * 10 + i gives each slot its own
                            // PendingIntent; widget 7, slot 2 gets 72. Since i stays below 10, no
                            // two slots or widgets share a code, and FLAG_UPDATE_CURRENT cannot
                            // overwrite one slot's URL with another's.
                            val pi = PendingIntent.getActivity(
                                context, appWidgetId * 10 + i, intent,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            updated.setOnClickPendingIntent(THUMB_IDS[i], pi)
                        } else {
                            updated.setImageViewBitmap(THUMB_IDS[i], null)
                            updated.setViewVisibility(BADGE_IDS[i], View.GONE)
                        }
                    }

                    appWidgetManager.updateAppWidget(appWidgetId, updated)
                } catch (e: Exception) {
                    // Shows at most 60 characters of the message, or the exception's class name
                    // when the message is null.
                    showStatus(context, appWidgetManager, appWidgetId, "Err: ${e.message?.take(60) ?: e.javaClass.simpleName}")
                }
            }
        }

        /** Draws a colored square with the platform's short label centered on it */
        private fun createPlatformFallback(platform: String): Bitmap {
            // Draws a TILE_SIZE square filled with the platform color. The text baseline is moved
            // down by half of (descent + ascent), and ascent is negative, so the glyphs' vertical
            // middle lands on the center. With an ascent of -37 and a descent of 10, y is 64 +
            // 13.5 = 77.5.
            val size = TILE_SIZE
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(PLATFORM_COLORS[platform] ?: android.graphics.Color.parseColor("#6B7280"))

            val paint = Paint().apply {
                // Only snapchat gets a black label; every other platform, including unknown ones,
                // gets white.
                color = if (platform == "snapchat") android.graphics.Color.BLACK
                        else android.graphics.Color.WHITE
                textSize = 40f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }
            val label = PLATFORM_LABELS[platform] ?: "?"
            val x = size / 2f
            val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(label, x, y, paint)
            return bmp
        }

        /**
         * Returns null on any network error or on data BitmapFactory cannot decode. Larger images are
         * scaled down to at most TILE_SIZE a side, so that four fit in one widget update.
         */
        private fun downloadBitmap(urlStr: String): Bitmap? {
            // Scale is capped at 1, so small images keep their size. 512x256 gives a scale of 0.25
            // and a result of 128x64, while 100x50 stays unchanged. maxOf(1, …) keeps thin images
            // from reaching zero: 1000x2 becomes 128x1.
            return try {
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.instanceFollowRedirects = true
                // decodeStream returns null for data it cannot decode, which bmp?.let passes
                // through as null.
                val bmp = BitmapFactory.decodeStream(conn.inputStream)
                conn.disconnect()
                bmp?.let {
                    val scale = minOf(1f, TILE_SIZE.toFloat() / maxOf(it.width, it.height))
                    Bitmap.createScaledBitmap(it, maxOf(1, (it.width * scale).toInt()), maxOf(1, (it.height * scale).toInt()), true)
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Builds a complete RemoteViews that hides the grid, so it replaces any thumbnails pushed
         * earlier for this widget.
         */
        private fun showStatus(
            context: Context,
            mgr: AppWidgetManager,
            id: Int,
            msg: String
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_eltemex)
            views.setViewVisibility(R.id.widget_grid, View.GONE)
            views.setViewVisibility(R.id.widget_status, View.VISIBLE)
            views.setTextViewText(R.id.widget_status, msg)
            mgr.updateAppWidget(id, views)
        }
    }

    /**
     * Each id gets its own updateWidget call and so its own background thread.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so that the standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(context, intent)
        // The action sent by TokenBridgeModule.refreshWidget; a broadcast without the ids extra
        // does nothing.
        if (intent.action == "com.eltemex.WIDGET_UPDATE") {
            val manager = AppWidgetManager.getInstance(context)
            val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (ids != null) onUpdate(context, manager, ids)
        }
    }
}
