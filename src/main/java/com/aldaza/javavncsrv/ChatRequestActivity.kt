package com.aldaza.javavncsrv

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.TextView
import app.chat2.ActivityStack
import app.chat2.VibratorHelper

class ChatRequestActivity : AppCompatActivity() {

    private var noButton: TextView? = null
    private var yesButton: TextView? = null
    private var promptView: TextView? = null

    private val vibratePattern = LongArray(4)
    var clientId: String? = null
    private var username: String? = null
    private var companyName: String? = null
    var index: Int = 0

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy, so the stack holds this screen only while it
        // exists.
        ActivityStack.push(this)

        // 获取Intent中传递的请求标识
        clientId = intent.getStringExtra("sClientID")
        // Defaults to 0 when the caller passes no index.
        index = intent.getIntExtra("nIndex",0)
        username = intent.getStringExtra("username")
        companyName = intent.getStringExtra("companyname")

        setContentView(R.layout.activity_vnc_request)

        //点亮屏幕,显示在锁屏上面
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )

        // 启动震动
        with(vibratePattern) {
            this[0] = 1000
            this[1] = 500
            this[2] = 1000
            this[3] = 500
        }
        // Vibration is only cancelled in onDestroy, so it lasts until this screen is destroyed.
        VibratorHelper.vibrate(this, vibratePattern, true)

        // 初始化控件
        noButton = findViewById(R.id.long_no)
        yesButton = findViewById(R.id.long_yes)
        promptView = findViewById(R.id.promap)

        // With companyName "X" and username "Y" the first line is "X - Y"; without a company it is
        // just "Y".
        val text = (if (companyName.isNullOrEmpty()) "" else "$companyName - ") + "${username}\n想控制您的手机\n是否同意?"
        promptView?.text = text
        noButton?.setOnClickListener {
            val nextIntent = Intent(this@ChatRequestActivity, MainActivity::class.java)
            nextIntent.putExtra("sClientID", clientId)
            nextIntent.putExtra("nIndex", index)
            // Only the result code tells the caller the answer; no data Intent is returned.
            setResult(RESULT_CANCELED)
            overridePendingTransition(R.anim.vertical_out_old_show, R.anim.vertical_out_new_hide)
            finish()
        }
        yesButton?.setOnClickListener {
            val nextIntent = Intent(this@ChatRequestActivity, MainActivity::class.java)
            nextIntent.putExtra("sClientID", clientId)
            nextIntent.putExtra("nIndex", index)
            setResult(RESULT_OK)
            overridePendingTransition(R.anim.vertical_out_old_show, R.anim.vertical_out_new_hide)
            finish()
        }

        addWindowFlags()
    }

    // 透明状态栏和导航栏
    private fun addWindowFlags() {
        // The translucent flags only exist from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        VibratorHelper.vibrator!!.cancel()
        ActivityStack.remove(this)
    }

}
