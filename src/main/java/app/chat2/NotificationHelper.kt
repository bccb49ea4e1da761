/*
 * Posts a tappable notification that opens a given intent. getInstance wraps the application
 * context in a new helper on each call, so no activity is held. show creates the channel on first
 * use, then builds and posts the notification.
 */
package app.chat2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.aldaza.javavncsrv.R

class NotificationHelper private constructor(private val context: Context) {

    /**
     * 发送通知 id，点击打开 intent；渠道不存在时先创建
     */
    fun show(intent: Intent, title: String, text: String, id: Int, channelId: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The SDK check comes first so that getNotificationChannel, which exists only from O, is
        // never called on older versions. The channel's name is its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // id doubles as the request code, so each id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_log)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the shown notification, and auto-cancel removes
        // it on tap.
        manager.notify(id, notification)
    }

    companion object {
        fun getInstance(context: Context): NotificationHelper {
            return NotificationHelper(context.applicationContext)
        }
    }
}
