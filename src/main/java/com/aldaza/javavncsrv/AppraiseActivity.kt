package com.aldaza.javavncsrv

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import app.chat2.StatusBarUtil
import app.chat2.ToastUtil
import app.chat2.WindowHelper
import com.aldaza.javavncsrv.util.StarBar
import java.util.Timer
import java.util.TimerTask

class AppraiseActivity : AppCompatActivity() {

    private lateinit var starView: StarBar//评分控件
    private lateinit var finishButton: TextView//已解决
    private lateinit var unFinishButton: TextView//未解决
    private lateinit var infoView: EditText//评论
    private lateinit var okButton: TextView//确定
    private lateinit var manyi: TextView//评分说明
    private var timer: Timer? = null//倒计时控制
    private var finished = true//是否已解决
    private var countdown = 10//倒计时时间

    // 记录数据
    private var uniqueId = ""
    private var socketId = ""
    private var companyId = ""
    private var supportId = ""
    private var sessionId = ""
    private var score = "100"
    /**
     * Created on the main thread, so Timer messages are handled there. 1000 is a countdown tick,
     * 1001 stops the countdown, 1002 asks for a comment.
     */
    private val handler: Handler = Handler { msg ->
        when(msg.what) {
            1000 ->{
                //倒计时语句
                if (countdown>0){
                    okButton.text = "提交(${countdown}s)"
                    countdown--
                } else {
                    okButton.text = "提交"
                    submit()
                }
            }

            1001 ->{
                //关闭倒计时
                timer?.cancel()
                timer = null
                okButton.text = "提交"
            }
            1002 ->{
                //提示填写意见
                ToastUtil.showCustomToast(MyApplication.appContext, "请留下您的宝贵意见")
                infoView.requestFocus()
            }
        }
        return@Handler true
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //全屏
        setContentView(R.layout.activity_appraise)
        WindowHelper.setupStatusBar(this)
        WindowHelper.setLightStatusBar(this)
        StatusBarUtil.setConstraintStatusBarHeight(this, findViewById<RelativeLayout>(R.id.status_bar))

        uniqueId = intent.getStringExtra("uniqueid")
        socketId = intent.getStringExtra("socketid")
        companyId = intent.getStringExtra("companyid")
        supportId = intent.getStringExtra("supportid")
        sessionId = intent.getStringExtra("sessionid")
        // "60" and "80" are matched below; any other value shows three stars.
        score = intent.getStringExtra("appraise")

        starView = findViewById(R.id.star) //评分控件
        finishButton = findViewById(R.id.finish)//已解决
        unFinishButton = findViewById(R.id.unfinish)//未解决
        finishButton.setOnClickListener {//已解决
            finishButton.setBackgroundResource(R.drawable.solve_back)
            finishButton.setTextColor(Color.parseColor("#006EFF"))
            unFinishButton.setBackgroundResource(R.drawable.solve_back_un)
            unFinishButton.setTextColor(Color.parseColor("#141F2B"))
            finished = true
        }
        unFinishButton.setOnClickListener {//未解决
            unFinishButton.setBackgroundResource(R.drawable.solve_back)
            unFinishButton.setTextColor(Color.parseColor("#006EFF"))
            finishButton.setBackgroundResource(R.drawable.solve_back_un)
            finishButton.setTextColor(Color.parseColor("#141F2B"))
            finished = false
        }

        infoView = findViewById(R.id.describe)//评论
        okButton = findViewById(R.id.submit)//确定
        manyi = findViewById(R.id.manyi)//评分说明
        // First tick after 1 s, then every second; it runs on the timer thread, hence the handler.
        timer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    handler.sendEmptyMessage(1000)
                }
            },1000, 1000)
        }



        infoView.hint = "您可以在此留下您的宝贵意见"
        infoView.setHintTextColor(resources.getColor(R.color.darkgray_color))
        infoView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                timer?.let {
                    handler.sendEmptyMessage(1001)
                }
            }
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        when(score) {
            "60" ->{
                //当评分为60时
                handler.sendEmptyMessage(1001)
                infoView.hint = "您对此次的服务不满意，请填写理由，以便我们更好的改进"
                starView.setStarMark(1.0F)
                manyi.text = "不满意(不足60分)"
            }
            "80" ->{
                //评分为80时
                starView.setStarMark(2.0F)
                manyi.text = "一般(80分)"
                manyi.setTextColor(Color.parseColor("#141F2B"))
                infoView.hint = "您可以在此留下您的宝贵意见"
            }
            else ->{
                //评分为100
                starView.setStarMark(3.0F)
                manyi.text = "满意(100分)"
                infoView.hint = "您可以在此留下您的宝贵意见"
            }
        }

        starView.setOnStarChangeListener { mark ->
            when{
                // One star shows the 60-point text, two the 80, three the 100.
                mark <1.1f -> {
                    infoView.hint = "您对此次的服务不满意，请填写理由，以便我们更好的改进"
                    manyi.text = "不满意(不足60分)"
                }
                mark >1.1f && mark <2.1f ->{
                    manyi.text = "一般(80分)"
                    manyi.setTextColor(Color.parseColor("#141F2B"))
                    infoView.hint = "您可以在此留下您的宝贵意见"
                }
                else -> {
                    manyi.text = "满意(100分)"
                    infoView.hint = "您可以在此留下您的宝贵意见"
                    infoView.setHintTextColor(resources.getColor(R.color.darkgray_color))
                    manyi.setTextColor(Color.parseColor("#141F2B"))
                }
            }
        }
        okButton.setOnClickListener {
          submit()
        }
    }

    // 判断是否停止计时任务
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Any touch on the screen ends the auto-submit countdown.
        timer?.let {
            handler.sendEmptyMessage(1001)
        }
        return super.dispatchTouchEvent(me)
    }

    // 拦截返回键
    override fun onBackPressed() {
        // Back submits the rating instead of leaving; with one star and no comment the screen
        // stays open.
        submit()
    }

    // 提交数据
    @SuppressLint("SetTextI18n")
    private fun submit() {
        // Stop the countdown first so no later tick calls submit again.
        handler.sendEmptyMessage(1001)

        if (starView.getStarMark() < 1.1F) {
            // 当评分小于60分时，不能为空值
            if (infoView.text.isBlank()) {
                // The timer is already stopped, so the user can write the reason without being
                // auto-submitted.
                handler.sendEmptyMessage(1002)
                return
            }
        }

        // Stars become the submitted mark: 1→1, 2→3, 3→5, anything else 0; fractions are
        // truncated, e.g. 2.5 gives 3.
        val value = when (starView.getStarMark().toInt()) {
            1 -> 1
            2 -> 3
            3 -> 5
            else -> 0
        }

        val intent = Intent()
        //先将关键数据放到Intent里,当MainActiviti返回时,从Intent里取出
        intent.putExtra("uniqueid",uniqueId )
        intent.putExtra("socketid", socketId)
        intent.putExtra("companyid", companyId)
        intent.putExtra("supportid", supportId)
        intent.putExtra("sessionid", sessionId)
        // All extras are strings, including mark and finish.
        intent.putExtra("mark", "$value")
        intent.putExtra("comment", infoView.text.toString())
        intent.putExtra("finish", if (finished) "1" else "0") // 解决了1, 未解决0
        setResult(RESULT_OK, intent)

        // 关闭评价界面
        ToastUtil.showCustomToast(MyApplication.appContext, "服务评价提交成功")
        finish()
    }
}
