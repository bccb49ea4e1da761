/*
 * Shows the two modal questions of a chat session and passes the answer on. The end-of-service
 * answer goes out as an EventBus event, and the close-chat answer goes to a
 * ScreenReceiver.Listener.
 */
package app.chat2

import android.app.Activity
import android.app.AlertDialog
import com.aldaza.javavncsrv.ScreenReceiver
import org.greenrobot.eventbus.EventBus

class DialogHelper {
    /**
     * 客服请求结束服务：同意发送 MessageEvent("5")，拒绝发送 MessageEvent("4")
     */
    fun showShortAgreementDialog(activity: Activity, companyName: String, userName: String) {
        // With an empty company name only the user name is shown; otherwise the text reads
        // "company - user".
        val requester = if (companyName.isEmpty()) userName else "$companyName - $userName"
        // The dialog is not cancelable, so the user has to answer with one of the two buttons.
        AlertDialog.Builder(activity)
            .setTitle("结束服务")
            .setMessage("$requester 请求结束本次服务，是否同意?")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> EventBus.getDefault().post(MessageEvent("5")) }
            .setNegativeButton("拒绝") { _, _ -> EventBus.getDefault().post(MessageEvent("4")) }
            .show()
    }

    /**
     * 是否结束会话
     */
    fun showChatDialog(activity: Activity, listener: ScreenReceiver.Listener) {
        // Back or an outside touch dismisses this dialog without calling either listener method.
        AlertDialog.Builder(activity)
            .setMessage("确定要结束本次会话吗?")
            .setPositiveButton("确定") { _, _ -> listener.onCloseConfirmed() }
            .setNegativeButton("取消") { _, _ -> listener.onCloseCanceled() }
            .show()
    }
}
