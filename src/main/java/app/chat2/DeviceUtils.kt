/*
 * Groups stateless device helpers for the chat screens. They give the message clock in days,
 * compare versions for the update check, detect the foreground and bring the app back to it, open
 * the gallery picker, and turn a picked Uri into a file path. None of them keep anything between
 * calls.
 */
package app.chat2

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.TimeZone

object DeviceUtils {
    /** 1900-01-01 00:00 距 1970-01-01 的毫秒数 */
    private const val EPOCH_1900 = -2208988800000L

    /**
     * 自 1900-01-01 起的天数（当地时间，带小数），用作聊天消息的 time 字段
     */
    fun getDaysSince1900(): Double {
        val now = System.currentTimeMillis()
        // Adding the zone offset makes the count local time. At the Unix epoch in a zero-offset
        // zone the result is 2208988800000 / 86400000 = 25567.0.
        return (now + TimeZone.getDefault().getOffset(now) - EPOCH_1900) / 86400000.0
    }

    /**
     * 按数字逐段比较版本号（"5.10.0" 比 "5.9.1" 新），每段取开头的数字，缺的段当 0
     */
    fun compareVersion(a: String, b: String): Int {
        val x = a.split(".")
        val y = b.split(".")
        // The loop runs to the longer list, so "1.2" against "1.2.0" compares 0 with 0 and returns
        // 0. The result is positive when a is newer.
        for (i in 0 until maxOf(x.size, y.size)) {
            val diff = part(x.getOrNull(i)).compareTo(part(y.getOrNull(i)))
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Only leading digits count, so "0-beta" reads as 0. A missing, empty or non-numeric part also
     * reads as 0, and so does one too large for Int.
     */
    private fun part(s: String?): Int = s?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

    fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background, and only a process named exactly like the
        // package is checked.
        val processes = am.runningAppProcesses ?: return false
        return processes.any {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /** 把应用所在的任务带回前台 */
    fun bringAppToFront(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // NEW_TASK is required when the context is not an activity. A null launch intent has
        // already returned without doing anything.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        context.startActivity(intent)
    }

    fun openImagePicker(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The chosen picture comes back in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * file: 地址或提供了 _data 列的 content: 地址对应的可读文件路径，否则为 null，调用方改用内容流
     */
    fun getFilePathFromUri(context: Context, uri: Uri): String? {
        var path: String? = null
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            path = uri.path
        } else if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            try {
                // use closes the cursor, and a null cursor skips the block and leaves path null.
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                    // The column may be absent (index -1) or the cursor empty, and either case
                    // leaves path null.
                    if (column >= 0 && it.moveToFirst()) {
                        path = it.getString(column)
                    }
                }
            } catch (e: Exception) {
                AppLog.errorWithCause("query file path fail:", e)
            }
        }
        // path!! is needed because path is a var captured by the lambda, which Kotlin cannot
        // smart-cast. An existing but unreadable file also gives null.
        return if (path != null && File(path!!).canRead()) path else null
    }
}
