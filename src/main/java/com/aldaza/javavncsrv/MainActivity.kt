/*
 * Drives one help session from the start screen. An ask_control? message from GNSocket saves the
 * client id, the index and the request fields, then opens the request screen. The answer goes back
 * as accept_control or refuse_control, and an accept opens the chat screen. When the chat screen
 * returns, whatever its result, the rating screen opens, and a confirmed rating is sent as an HTTP
 * query. The saved fields tie these steps together.
 */
package com.aldaza.javavncsrv

import aldaza.com.util.GNSocket
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import app.chat2.AppLog
import app.chat2.RequestManager
import java.net.URLEncoder
import java.util.UUID

/**
 * 启动界面：等待客服的控制请求，依次打开请求、聊天和评价界面
 */
class MainActivity : AppCompatActivity(), GNSocket.GNTcpDataListener {
    /**
     * These are set by the latest ask_control? and read by every later step, so a second request
     * that arrives before the first is answered overwrites them.
     */
    private var clientId = ""
    private var chatIndex = 0
    /**
     * Taken from create_session and passed on to the rating screen.
     */
    private var sessionId = ""
    private var request: HashMap<String, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.main_help).setOnClickListener {
            startActivity(Intent(this, Help::class.java))
        }
        findViewById<View>(R.id.main_update).setOnClickListener {
            startActivity(Intent(this, UpdateActivity::class.java))
        }
        // RequestManager 读取的设备标识
        val config = getSharedPreferences("UUID", Context.MODE_PRIVATE)
        // A new id is stored only when none exists yet, since getString gives null or empty until
        // then.
        if (config.getString("uniqueid", "").isNullOrEmpty()) {
            config.edit().putString("uniqueid", UUID.randomUUID().toString()).apply()
        }
        // Registered here and removed in onDestroy, so messages are received while this activity
        // exists.
        GNSocket.addTcpDataObserver(this)
    }

    override fun onDestroy() {
        GNSocket.removeTcpDataObserver(this)
        super.onDestroy()
    }

    override fun OnEvent(sClientID: String?, nIndex: Int, nEvent: Int): Boolean {
        return false
    }

    override fun OnRecvData(
        sClientID: String, nIndex: Int, sHeader: String, mapValue: HashMap<String, String>,
        transData: ByteArray?
    ): Boolean {
        when (sHeader) {
            "ask_control?" -> {
                clientId = sClientID
                chatIndex = nIndex
                request = mapValue
                val intent = Intent(this, ChatRequestActivity::class.java)
                intent.putExtra("sClientID", sClientID)
                intent.putExtra("nIndex", nIndex)
                intent.putExtra("username", mapValue["username"] ?: "")
                intent.putExtra("companyname", mapValue["companyname"] ?: "")
                startActivityForResult(intent, REQUEST_CONTROL)
                return true
            }
            // 聊天界面也要处理该消息
            "create_session" -> sessionId = mapValue["id"] ?: ""
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CONTROL -> {
                // Any result other than RESULT_OK, back included, refuses.
                val answer = if (resultCode == RESULT_OK) "accept_control" else "refuse_control"
                // Fields are key:value pairs separated by a NUL character, and the length passed
                // is the string's char count.
                val sMsg = "header:$answer\u0000id:${request["id"] ?: ""}"
                GNSocket.SendMsgByStun(clientId, chatIndex, sMsg, sMsg.length)
                if (resultCode == RESULT_OK) {
                    val intent = Intent(this, ChatActivity::class.java)
                    intent.putExtra("clientid", clientId)
                    intent.putExtra("chatindex", chatIndex)
                    intent.putExtra("username", request["username"] ?: "")
                    intent.putExtra("companyname", request["companyname"] ?: "")
                    intent.putExtra("version", request["version"] ?: "")
                    startActivityForResult(intent, REQUEST_CHAT)
                }
            }
            // Runs for every result of the chat screen. The rating screen gets the request's ids,
            // the session id and the stored device id.
            REQUEST_CHAT -> {
                val intent = Intent(this, AppraiseActivity::class.java)
                intent.putExtra("uniqueid", getSharedPreferences("UUID", Context.MODE_PRIVATE).getString("uniqueid", ""))
                intent.putExtra("socketid", clientId)
                intent.putExtra("companyid", request["companyid"] ?: "")
                intent.putExtra("supportid", request["supportid"] ?: "")
                intent.putExtra("sessionid", sessionId)
                // "100" is used when the request has no appraise field.
                intent.putExtra("appraise", request["appraise"] ?: "100")
                startActivityForResult(intent, REQUEST_APPRAISE)
            }
            // A cancelled rating, or one without data, is not submitted.
            REQUEST_APPRAISE -> if (resultCode == RESULT_OK && data != null) {
                submitAppraise(data)
            }
        }
    }

    /** 提交服务评价 */
    private fun submitAppraise(data: Intent) {
        var url = "/osp2016/gnapi/appraise.php?"
        // Each of the eight extras is URL-encoded in UTF-8, with missing ones sent as empty, so a
        // comment "a b" becomes comment=a+b. The rating screen's result carries these keys, as
        // AppraiseActivityTest checks for mark, finish, comment and sessionid.
        url += listOf("uniqueid", "socketid", "companyid", "supportid", "sessionid", "mark", "comment", "finish")
            .joinToString("&") { it + "=" + URLEncoder.encode(data.getStringExtra(it) ?: "", "UTF-8") }
        // The reply is only logged.
        RequestManager.obtain(this).httpGet(url) { bSuccess: Boolean, sData: String, _: List<String>? ->
            AppLog.info("appraise result:$bSuccess $sData")
        }
    }

    companion object {
        /**
         * These request codes route onActivityResult to the step whose screen has returned.
         */
        private const val REQUEST_CONTROL = 1
        private const val REQUEST_CHAT = 2
        private const val REQUEST_APPRAISE = 3
    }
}
