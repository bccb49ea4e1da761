/*
 * Reports the keyboard opening and closing by comparing the window's visible height on every
 * layout pass.
 */
package app.chat2

import android.app.Activity
import android.graphics.Rect

/**
 * 由窗口可见区域的高度变化判断软键盘的弹出与收起
 */
object SoftKeyboardListener {
    interface Callback {
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden(height: Int)
    }

    fun attach(activity: Activity, callback: Callback) {
        val rootView = activity.window.decorView
        // This baseline is shared across listener calls. 0 means no pass has run yet, and the
        // first pass only records it.
        var visibleHeight = 0
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val height = rect.height()
            if (visibleHeight == 0) {
                visibleHeight = height
            } else if (visibleHeight - height > 200) {
                callback.onKeyboardShown(visibleHeight - height)
                visibleHeight = height
            } else if (height - visibleHeight > 200) {
                callback.onKeyboardHidden(height - visibleHeight)
                visibleHeight = height
            }
        }
    }
}
