/*
 * Applies the shared window setup of the chat screens: a portrait lock, no resize for the
 * keyboard, and a transparent status bar that content draws under.
 */
package app.chat2

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

object WindowHelper {
    /** 透明状态栏，内容从屏幕顶部开始，由各界面的 status_bar 占位 */
    @JvmStatic
    fun setupStatusBar(activity: Activity) {
        val window = activity.window
        // A translucent status bar would override statusBarColor, and DRAWS_SYSTEM_BAR_BACKGROUNDS
        // is required for the color to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // OR-ing keeps the flags already set, so this method and setLightStatusBar work in either
        // order.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** 浅色状态栏，图标为深色 */
    @JvmStatic
    fun setLightStatusBar(activity: Activity) {
        // The light status bar flag exists only from M, so older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /** 竖屏；软键盘盖在窗口上，不改变布局 */
    @JvmStatic
    fun setupWindow(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    @JvmStatic
    fun setup(activity: Activity) {
        // Orientation and keyboard mode are applied before the status bar; the two steps touch
        // separate settings.
        setupWindow(activity)
        setupStatusBar(activity)
    }
}
