/*
 * Keeps one process-wide list of open activities: push appends one, and remove drops its first
 * match.
 */
package app.chat2

import android.app.Activity

/**
 * 当前打开的界面
 */
object ActivityStack {
    private val activities = ArrayList<Activity>()

    @JvmStatic
    fun push(activity: Activity) {
        activities.add(activity)
    }

    @JvmStatic
    fun remove(activity: Activity) {
        activities.remove(activity)
    }
}
