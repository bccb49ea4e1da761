/*
 * Two callbacks that cancel a transfer entry or start its download.
 */
package app.chat2

import com.aldaza.javavncsrv.util.ChatInfo

interface TransferListener {
    fun cancelTransfer(info: ChatInfo)	// 取消文件传输
    fun requestData(info: ChatInfo)		// 具体下载文件的请求
}
