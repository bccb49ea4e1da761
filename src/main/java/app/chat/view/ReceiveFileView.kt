/*
 * Shows an incoming file transfer as a chat row and lets the user accept, cancel or open it. The
 * constructor runs initViews once to bind every widget and click handler, and to fill the name,
 * icon and size from the ChatInfo. After that, updateState re-reads the ChatInfo progress and
 * receive state to set the ring, the status text and which buttons show. Accept and cancel go to
 * the TransferListener. Open builds a view intent for the finished file, with getMimeType picking
 * its type.
 */
package app.chat.view

import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.chat2.AppLog
import app.chat2.TransferListener
import com.github.yanjiabin.extendsringprogressbarlib.RingProgressBar
import com.aldaza.javavncsrv.R
import com.aldaza.javavncsrv.util.ChatInfo
import java.io.File
import java.util.Locale

class ReceiveFileView(
    context: Context,
    monitor: TransferListener,
    chatInfo: ChatInfo,
    layoutID: Int
) : BaseFileView(context, monitor, chatInfo, layoutID) {

    /**
     * These are declared before the init block so that their null initializers run first. Kotlin
     * runs initializers and init blocks in text order, so placing them below would reset what
     * initViews assigns.
     */
    var acceptButton: Button? = null
    var openButton: Button? = null
    private var down = false
    var chat_from_file_bg: ConstraintLayout? = null

    /**
     * Set by the first tap on the icon area, so that tap requests the data only once; the accept
     * button has no such guard.
     */
    var isDown: Boolean
        get() = down
        set(state) {
            down = state
        }

    init {
        initViews()
    }

    fun initViews() {
        mTitle = mRootView.findViewById<TextView>(R.id.chat_from_label)
        mFileName = mRootView.findViewById<TextView>(R.id.chat_from_file_name)
        mFileSize = mRootView.findViewById<TextView>(R.id.chat_from_file_size)
        mState = mRootView.findViewById<TextView>(R.id.chat_from_file_state)
        mCancel_bt = mRootView.findViewById<Button>(R.id.chat_from_file_cancle)
        acceptButton = mRootView.findViewById(R.id.chat_from_file_accept)
        openButton = mRootView.findViewById(R.id.chat_from_file_open)
        mProgress = mRootView.findViewById<RingProgressBar>(R.id.chat_from_file_progress)
        file_image_lay = mRootView.findViewById(R.id.chat_updata_ti)
        chat_from_file_bg = mRootView.findViewById(R.id.chat_from_file_bg)
        file_image = mRootView.findViewById(R.id.file_image)

        mProgress.max = 100
        mProgress.progress = 0
        // The open button stays hidden until updateState sees Recv_Finish.
        openButton!!.visibility = View.GONE

        mCancel_bt.setOnClickListener(View.OnClickListener {
            mMonitor?.cancelTransfer(mChatInfo)
        })

        acceptButton!!.setOnClickListener(View.OnClickListener {
            mMonitor?.requestData(mChatInfo)
        })

        // Delegates to the row background, so both paths share one open handler and its
        // Recv_Finish check.
        openButton!!.setOnClickListener { chat_from_file_bg!!.performClick() }

        file_image_lay.setOnClickListener {
            if (null != mMonitor && !isDown)
            {
                isDown =true
                mMonitor.requestData(mChatInfo)
            }
        }

        chat_from_file_bg!!.setOnClickListener {
            // Taps before the transfer has finished do nothing.
            if (null != mMonitor && mChatInfo.getTransState() == ChatInfo.TransFileState.Recv_Finish)
            {
                try {
                    val openIntent = Intent("android.intent.action.VIEW")
                    var sMimeType = getMimeType(mChatInfo.fileName())
                    AppLog.error("open file type :${sMimeType}")

                    val openFile = File(mChatInfo.filePath())
                    // A content URI from the file provider is used instead of the raw path, and
                    // read permission is granted below so the chosen app can read it. NEW_TASK
                    // lets startActivity run from a non-Activity context.
                    val openUri = FileProvider.getUriForFile(mContext.applicationContext, "com.aldaza.javavncsrv.fileProvider", openFile)
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    openIntent.setDataAndType(openUri,sMimeType)
                    mContext.startActivity(openIntent)

                } catch (e: Exception) {
                    AppLog.errorWithCause("Open " + mChatInfo + ".filePath fail:", e)
                    // Disabling the row stops further open attempts after a failure, and the toast
                    // asks the user to handle the file by hand.
                    it.setEnabled(false)
                    Toast.makeText(mContext, "打开文件失败，请手动处理", Toast.LENGTH_LONG).show()
                }
            }
        }

        //文件名显示
        mFileName.text = mChatInfo.fileName()

        //根据文件后缀显示文件图标
        if (mChatInfo.fileName().endsWith("pdf"))
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.pdf))
        else if (mChatInfo.fileName().endsWith("word") || mChatInfo.fileName().endsWith("doc") || mChatInfo.fileName().endsWith("docx"))
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.word))
        else if (mChatInfo.fileName().endsWith("excel"))
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.excel))
        else
            file_image.setImageDrawable(resources.getDrawable(R.mipmap.txt))

        //文件大小处理
        val fileSize = mChatInfo.fileSize()
        var sFileSize: String
        // The comparisons are strict: 1024 bytes shows as "1024" with no unit, 1536 becomes "1.50
        // K" and 3145728 becomes "3.00 M", using the default locale's decimal mark.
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

    /**
     * Progress is a whole percent from integer division, e.g. 512 of 2048 bytes gives 25. A
     * zero-size file shows 100, which avoids dividing by zero.
     */
    fun updateState() {
        // display fileimg task progress
        var nProgress = if (0L == mChatInfo.fileSize()) {
            100L
        } else {
            (mChatInfo.transferredSize() * 100) / mChatInfo.fileSize()
        }

        mProgress.progress = nProgress.toInt()

        // display fileimg task state
        var nStateDesc: Int = R.string.chat_file_state_fail
        val transState = mChatInfo.getTransState()

        when (transState) {
            ChatInfo.TransFileState.Recv_Wait_Accept -> {
                nStateDesc = R.string.chat_file_state_wait_accept
            }
            ChatInfo.TransFileState.Recv_Running -> {
                // Once running, accept and open are hidden but cancel stays.
                acceptButton!!.visibility = View.GONE
                openButton!!.visibility = View.GONE
                nStateDesc = R.string.chat_file_state_running
            }
            ChatInfo.TransFileState.Recv_User_Cancel -> {
                mCancel_bt.visibility = View.GONE
                acceptButton!!.visibility = View.GONE
                openButton!!.visibility = View.GONE
                nStateDesc = R.string.chat_file_state_user_cancle
            }
            ChatInfo.TransFileState.Recv_Remote_Cancel -> {
                mCancel_bt.visibility = View.GONE
                acceptButton!!.visibility = View.GONE
                openButton!!.visibility = View.GONE
                nStateDesc = R.string.chat_file_state_remote_cancel
            }
            ChatInfo.TransFileState.Recv_Finish -> {
                mCancel_bt.visibility = View.GONE
                acceptButton!!.visibility = View.GONE
                openButton!!.visibility = View.VISIBLE
                nStateDesc = R.string.chat_file_state_finish
                // Hiding the icon area also stops its tap from sending another request.
                file_image_lay.visibility = View.GONE
            }
            else -> {
                mCancel_bt.visibility = View.GONE
                acceptButton!!.visibility = View.GONE
                openButton!!.visibility = View.GONE
            }
        }
        mState.setText(nStateDesc)
    }


    /**
     * 通过文件名勾选匹配文件类型
     *
     * @param sFile 文件名称
     * @return 匹配的文件类型
     */
    fun getMimeType(sFile: String?):String {
        val nPos = sFile!!.lastIndexOf('.')
        var sType = "*/*"
        if (nPos > 0) {
            val sExt = sFile.substring(nPos + 1).toLowerCase(Locale.getDefault())
            if (sExt == "mp3" ||
                sExt == "mp4" ||
                sExt == "m4a" ||
                sExt == "ogg" ||
                sExt == "wav" ||
                sExt == "3gp" ||
                sExt == "aac" ||
                sExt == "amr" ||
                sExt == "mpeg" ||
                sExt == "mid" ||
                sExt == "xmf" ||
                sExt == "rm"
            ) {
                sType = "video/*"
            } else if (sExt == "jpg" ||
                sExt == "png" ||
                sExt == "jpeg" ||
                sExt == "gif" ||
                sExt == "bmp"
            ) {
                sType = "image/*"
            } else if (sExt == "txt") {
                sType = "text/*"
            } else if (sExt == "apk") {
                sType = "application/vnd.android.package-archive"
            }
        }
        return sType
    }
}
