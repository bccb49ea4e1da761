package app.chat2

import android.app.Activity
import android.view.View

/**
 * Gives a screen's status-bar spacer view the height of the status bar.
 */
object StatusBarUtil {
    @JvmStatic
    fun setConstraintStatusBarHeight(activity: Activity, view: View) {
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val params = view.layoutParams
        params.height = if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
        view.layoutParams = params
    }
}
