/*
 * Logs screen-on and screen-off broadcasts between register and unregister. The registering
 * context is kept so that unregister uses the same one.
 */
package com.aldaza.javavncsrv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.chat2.AppLog

/**
 * 亮屏、灭屏广播（记入日志）；Listener 为聊天界面的关闭确认
 */
class ScreenReceiver(listener: Listener) : BroadcastReceiver() {
    interface Listener {
        fun onCloseCanceled()
        fun onCloseConfirmed()
    }

    private var registeredContext: Context? = null

    fun register(context: Context) {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(this, filter)
        registeredContext = context
    }

    fun unregister() {
        // Without a prior register this does nothing. The context is cleared, so a second call
        // does nothing as well.
        registeredContext?.unregisterReceiver(this)
        registeredContext = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.info("screen " + intent.action)
    }
}
