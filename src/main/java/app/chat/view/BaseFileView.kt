/*
 * Holds the shared parts of one chat file-transfer row. It inflates the given layout into itself
 * and keeps the ChatInfo record and the TransferListener. Its lateinit widget fields must each be
 * assigned by a subclass from its own layout before any of them is read.
 */
package app.chat.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.chat2.TransferListener
import com.github.yanjiabin.extendsringprogressbarlib.RingProgressBar
import com.aldaza.javavncsrv.util.ChatInfo

abstract class BaseFileView(
    var mContext: Context,
    var mMonitor: TransferListener,
    var mChatInfo: ChatInfo,
    layoutID: Int
) : RelativeLayout(mContext) {

    /**
     * When a parent is given, inflate attaches the layout here and returns this view itself.
     */
    var mRootView: View = LayoutInflater.from(mContext).inflate(layoutID, this)

    lateinit var mTitle: TextView
    lateinit var mFileName: TextView
    lateinit var mFileSize: TextView
    lateinit var mState: TextView
    lateinit var mCancel_bt: Button
    lateinit var mProgress: RingProgressBar
    lateinit var  file_image_lay: ConstraintLayout
    lateinit var  file_image: ImageView

    fun getChatInfo(): ChatInfo {
        return mChatInfo
    }

    fun getLabel(): TextView {
        return mTitle
    }

}
