/*
 * Sends error and info lines to the Android log, all under the single tag chat.
 */
package app.chat2

import android.util.Log

object AppLog {
    private const val TAG = "chat"

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun errorWithCause(msg: String, cause: Throwable) {
        Log.e(TAG, msg, cause)
    }
}
