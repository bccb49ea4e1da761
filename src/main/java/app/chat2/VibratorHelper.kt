/*
 * Starts vibrations and keeps the last Vibrator used in vibrator, so a caller can cancel it later.
 */
package app.chat2

import android.content.Context
import android.os.Vibrator

object VibratorHelper {
    /** 最近一次启动的震动，由调用方取消 */
    var vibrator: Vibrator? = null

    fun vibrate(context: Context, milliseconds: Long) {
        start(context).vibrate(milliseconds)
    }

    fun vibrate(context: Context, pattern: LongArray, repeat: Boolean) {
        // Repeat index 0 loops the whole pattern until cancelled, while -1 plays it once.
        start(context).vibrate(pattern, if (repeat) 0 else -1)
    }

    private fun start(context: Context): Vibrator {
        val started = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator = started
        return started
    }
}
