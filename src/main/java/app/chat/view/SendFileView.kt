/*
 * Shows an outgoing file transfer as a chat row with a cancel button and a progress ring. The
 * constructor runs initViews once to bind the widgets from the send layout, hook cancel to the
 * TransferListener, and fill the name, icon and size from the ChatInfo. Each time updateState
 * runs, it redraws progress and status from the ChatInfo. Unlike the receive row, it has no accept
 * or open actions.
 */
package app.chat.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.chat2.TransferListener
import com.github.yanjiabin.extendsringprogressbarlib.RingProgressBar
import com.aldaza.javavncsrv.R
import com.aldaza.javavncsrv.util.ChatInfo
import java.util.Locale

class SendFileView(context: Context, monitor: TransferListener, chatInfo: ChatInfo, layoutID: Int) :
    BaseFileView(context, monitor, chatInfo, layoutID) {

    init {
        initViews()
    }

    /**
     * Runs from init after the base class has inflated the layout, so mRootView already holds the
     * widgets; every lateinit field of the base must be set here.
     */
    fun initViews() {
        mTitle = mRootView.findViewById(R.id.chat_send_label) as TextView
        mFileName = mRootView.findViewById(R.id.chat_send_file_name) as TextView
        mFileSize = mRootView.findViewById(R.id.chat_send_file_size) as TextView
        mState = mRootView.findViewById(R.id.chat_send_file_state) as TextView
        mCancel_bt = mRootView.findViewById(R.id.chat_send_file_cancle) as Button
        mProgress = mRootView.findViewById(R.id.chat_send_file_progress) as RingProgressBar
        file_image_lay = mRootView.findViewById(R.id.chat_updata_ti) as ConstraintLayout
        file_image = mRootView.findViewById(R.id.file_image) as ImageView

        mProgress.max = 100
        mProgress.progress = 0

        mCancel_bt.setOnClickListener {
            mMonitor?.cancelTransfer(mChatInfo)
        }


        mFileName.text = mChatInfo.fileName()
        //根据文件后缀显示文件图标
        if (mChatInfo.fileName().endsWith("pdf"))
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.pdf))
        else if (mChatInfo.fileName().endsWith("doc") || mChatInfo.fileName().endsWith("docx"))
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.word))
        else if (mChatInfo.fileName().endsWith("xlsx"))
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.excel))
        else
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.txt))

        //文件大小处理
        val fileSize = mChatInfo.fileSize()
        var sFileSize: String
        // Above 1048576 bytes shows megabytes and above 1024 shows kilobytes, both with two
        // decimals, e.g. 2048 gives "2.00 K". Anything up to 1024 is the raw byte count.
        if (fileSize > 1024 * 1024) {
            val nSize = fileSize * 1.0 / (1024 * 1024)
            sFileSize = java.lang.String.format(Locale.getDefault(), "%.2f M", nSize)
        } else if (fileSize > 1024) {
            val nSize = fileSize * 1.0 / 1024
            sFileSize = java.lang.String.format(Locale.getDefault(), "%.2f K", nSize)
        } else
            sFileSize = "" + fileSize
        mFileSize.text = sFileSize

    }

    fun updateState() {
        // an empty file counts as fully sent
        var nProgress = if (0L == mChatInfo.fileSize()) {
            100L
        } else {
            (mChatInfo.transferredSize() * 100) / mChatInfo.fileSize()
        }
        // Integer percent, e.g. 300 of 1200 bytes gives 25.
        mProgress.progress = nProgress.toInt()

        // display send file task state
        var nStateDesc: Int = R.string.chat_file_state_fail
        var transState = mChatInfo.getTransState()

        // Only the end states hide the cancel button. Waiting and running keep it, so the user can
        // still stop the send.
        when (transState) {
            ChatInfo.TransFileState.Send_Wait_Accept -> {
                nStateDesc = R.string.chat_file_state_wait_accept
            }
            ChatInfo.TransFileState.Send_Running -> {
                nStateDesc = R.string.chat_file_state_running
            }
            ChatInfo.TransFileState.Send_User_Cancel -> {
                mCancel_bt.visibility = View.GONE
                nStateDesc = R.string.chat_file_state_user_cancle
            }
            ChatInfo.TransFileState.Send_Remote_Cancel -> {
                mCancel_bt.visibility = View.GONE
                nStateDesc = R.string.chat_file_state_remote_cancel
            }
            ChatInfo.TransFileState.Send_Finish -> {
                mCancel_bt.visibility = View.GONE
                nStateDesc = R.string.chat_file_state_finish
                // Completion also hides the icon area.
                file_image_lay.visibility = View.GONE
            }
            else -> {
                mCancel_bt.visibility = View.GONE
            }
        }

        mState.setText(nStateDesc)
    }
}
