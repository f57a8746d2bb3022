/*
 * Gives JavaScript a way to store or remove the auth token in the same preferences file and key
 * the widget reads. Every change ends in refreshWidget, which broadcasts the widget's custom
 * update action to all placed instances so they fetch again with the new token.
 */
package com.eltemex.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class TokenBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "TokenBridge"

    @ReactMethod
    fun setToken(token: String?) {
        val prefs = reactApplicationContext.getSharedPreferences("eltemex_prefs", Context.MODE_PRIVATE)
        // A null token is stored as an empty string, which the widget treats as logged out. apply
        // writes to disk in the background, but updates the in-memory value at once, so the widget
        // thread started by the broadcast already sees it.
        prefs.edit().putString("auth_token", token ?: "").apply()
        refreshWidget()
    }

    @ReactMethod
    fun clearToken() {
        val prefs = reactApplicationContext.getSharedPreferences("eltemex_prefs", Context.MODE_PRIVATE)
        prefs.edit().remove("auth_token").apply()
        refreshWidget()
    }

    @ReactMethod
    fun refreshWidget() {
        val ctx = reactApplicationContext
        val mgr = AppWidgetManager.getInstance(ctx)
        val ids = mgr.getAppWidgetIds(ComponentName(ctx, ElteMexWidget::class.java))
        // Nothing is sent when no widget is placed.
        if (ids.isNotEmpty()) {
            // An explicit component, so only ElteMexWidget receives this broadcast.
            val intent = Intent(ctx, ElteMexWidget::class.java)
            // This must equal the action checked in ElteMexWidget.onReceive.
            intent.action = "com.eltemex.WIDGET_UPDATE"
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            ctx.sendBroadcast(intent)
        }
    }
}
