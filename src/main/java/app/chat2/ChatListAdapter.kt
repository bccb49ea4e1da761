/*
 * Turns a list of ChatInfo entries into ListView rows, choosing a row layout for each ChatType.
 * getView picks a branch by type, inflates or builds the row, and fills its text or image. At the
 * end it writes "sender<TAB>time" into the row's label, so every branch must set both label and
 * container. Received text with extension entries of type 1 or 2 is drawn as an HTML page in a
 * WebView whose width is estimated from the text and image widths; other rows use plain TextViews
 * and image views. File transfer rows are built by ReceiveFileView and SendFileView, which share
 * the TransferListener given to the constructor.
 */
package app.chat2

import android.content.Context
import android.graphics.BitmapFactory
import android.text.Layout
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.TextView
import app.chat.view.ReceiveFileView
import app.chat.view.SendFileView
import com.aldaza.javavncsrv.R
import com.aldaza.javavncsrv.util.ChatInfo
import com.aldaza.javavncsrv.util.ChatInfo.ChatType
import com.aldaza.javavncsrv.util.ChatInfo.ExtMessage
import com.aldaza.javavncsrv.util.RoundCornerImageView
import java.io.InputStream

/**
 * 聊天信息适配器
 *
 */
class ChatListAdapter(mContext: Context, mDataList: List<ChatInfo>,
                      mUserName: String, mMonitor: TransferListener): BaseAdapter() {
    /** 列表信息 */
    private val dataList: List<ChatInfo> = mDataList

    /** 视图加载器 */
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    /** 上下文 */
    private val context: Context = mContext

    /** 点对点聊天时的名称 */
    private val userName: String = mUserName

    /** 传输过程监听器 */
    private val monitor: TransferListener = mMonitor

    /** 己方标签 */
    private val selfLabel = "我"

    /** 屏幕宽度 */
    private var screenWidth: Int = 0

    /** 屏幕像素密度 */
    private val densityDpi: Int

    /** 缩放后的尺寸 */
    private val thumbnailSize: Int

    /**
     * Display values are read once when the adapter is built. thumbnailSize rounds densityDpi down
     * to a bucket using strict comparisons: 480 gives 320, exactly 320 gives 240, 200 gives 160,
     * and 160 or less gives 120.
     */
    init {
        var mm: DisplayMetrics = mContext.resources.displayMetrics
        screenWidth = mm.widthPixels
        densityDpi = mm.densityDpi
        thumbnailSize = if (densityDpi > 320) {
            320
        } else if (densityDpi > 240) {
            240
        } else if (densityDpi > 160) {
            160
        } else {
            120
        }
    }

    override fun getCount(): Int {
        // The adapter reads the list it was given rather than a copy of it, so changes to that
        // list show only after the ListView is told to refresh.
        return dataList!!.size
    }

    /**
     * 获得某一位置的数据
     */
    override fun getItem(position: Int): Any {
        return dataList!!.get(position)
    }

    /**
     * 获得唯一标识
     */
    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so an id changes whenever an entry is inserted or
        // removed above it.
        return position.toLong()
    }

    /**
     * 构建当前的项显示内容
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View? {
        // The entry at pos decides the branch below; label and sender are filled per branch and
        // combined after the when.
        val info = dataList!!.get(pos)
        var container: View? = null
        var label: TextView? = null
        var sender: String = ""
        var iterator: Iterator<ExtMessage>? = null
        when (info.chatType) {
        /** 接收到的文本 */
            ChatType.InputMsg -> {
                var containsImage: Boolean = false
                var content = info.msg
                var extList: List<ExtMessage>? = info.extList
                // containsImage turns true at the first entry of type 1 or 2. A list holding only
                // type 0 entries leaves it false, which sends the message to the plain layout in
                // the else branch.
                if (extList != null && !extList.isEmpty()) {
                    iterator = extList.iterator()
                    while (iterator.hasNext()) {
                        val ext = iterator.next()
                        if (1 == ext.type || 2 == ext.type) {
                            containsImage = true
                            break
                        }
                    }
                }
                // Screen width is read again from the current display metrics, so the width cap
                // below uses the size at bind time, not the size at construction.
                var dm: DisplayMetrics = context!!.resources.displayMetrics
                screenWidth = dm.widthPixels
                if (containsImage) {
                    var builder: StringBuilder = StringBuilder(256)
                    var oldPos: Int = 0
                    var option: BitmapFactory.Options = BitmapFactory.Options()
                    // With inJustDecodeBounds set, the decode calls below fill only outWidth and
                    // outHeight and return no bitmap. The same options object is reused for every
                    // entry.
                    option.inJustDecodeBounds = true
                    var exist: WebView? = null
                    if (convertView != null) {
                        exist = convertView.tag as? WebView
                    }

                    var webRow: View? = null
                    // Only a recycled row of this layout carries its web view as the tag.
                    if (exist == null) {
                        webRow = inflater!!.inflate(R.layout.chat_from_msg_ext, parent, false)
                    } else {
                        webRow = convertView!!
                    }
                    builder.append("<html><head></head><body>")
                    val webView = webRow.findViewById(R.id.chat_from_img) as WebView
                    // Zero is a fully transparent colour, so the bubble drawn by the row layout
                    // shows through the page.
                    webView.setBackgroundColor(0)
                    var setting: WebSettings = webView.settings
                    setting.javaScriptEnabled = false
                    setting.allowFileAccess = false
                    // Storing the web view as the tag lets the recycled-row check above accept
                    // this row the next time it is passed in as convertView.
                    webRow.tag = webView
                    container = webRow
                    label = container.findViewById(R.id.chat_from_label) as TextView
                    // maxLen estimates the bubble width in pixels. Example: the widest text line
                    // measures 100, times 1.15 gives 115, and adding 30 and 20 gives 165.
                    var maxLen = 0f
                    var lines = content.split("\n").toTypedArray()// 按行分割字符串
                    for (line in lines) {
                        var len = Layout.getDesiredWidth(line, label!!.paint)
                        if (len > maxLen)
                            maxLen = len
                    }
                    maxLen*=1.15f
                    maxLen += 30//两边的padding
                    maxLen += 20//两边内容间距

                    var sf:Float //缩放比例
                    // Each entry's index marks one placeholder character in msg. The text before
                    // it is HTML-encoded and appended, and oldPos skips past that one character.
                    // For "ab#cd" with index 2, "ab" is emitted, then the image, and "cd" is
                    // emitted later as the tail. Indices must rise through the list, or substring
                    // throws.
                    for (ext in extList!!) {
                        val start = ext.index
                        val subText = content.substring(oldPos, start)
                        oldPos = ext.index + 1
                        if (subText.length != 0) {
                            builder.append(TextUtils.htmlEncode(subText))
                        }
                        if (ext.type == 0) {
                            setting.allowFileAccess = true
                            builder.append("<img")
                            builder.append(" class=\"shrinkToFit\"")
                            builder.append(" src=\"file://")
                            builder.append(ext.path)
                            builder.append("\"></img>")
                            BitmapFactory.decodeFile(ext.path, option)
                            // A type 0 image counts at twice its decoded width: a 50 px wide file
                            // adds 100 to maxLen.
                            sf=2.0f
                            maxLen+=option.outWidth.toFloat()*sf
                        } else if (1 == ext.type) {
                            builder.append("<img")
                            builder.append(" class=\"transparent\"")
                            builder.append(" src=\"file:///android_asset/")
                            builder.append(ext.path)
                            builder.append("\"></img>")
                            // Type 1 entries are read from the app's assets. If opening or
                            // decoding fails, the image tag is still written but no width is
                            // added.
                            try {
                                val inputStream = context.getAssets().open(ext.path)
                                BitmapFactory.decodeStream(inputStream, null, option)
                                maxLen+=option.outWidth.toFloat()+15
                                inputStream.close()
                            }catch(ignored:java.lang.Exception){
                            }
                        } else if (2 == ext.type) {
                            builder.append("<img")
                            builder.append(" class=\"transparent\"")
                            builder.append(" src=\"file://")// android 本地需要前面加file://
                            builder.append(ext.path)
                            builder.append("\"></img>")
                            BitmapFactory.decodeFile(ext.path, option)
                            // A type 2 image adds its width plus 15: a 40 px wide file adds 55, so
                            // the example width of 165 grows to 220.
                            maxLen+=option.outWidth.toFloat()+15
                        }
                    }// end for
                    // Whatever follows the last placeholder, or the whole message if no entry
                    // consumed any, is appended as the tail.
                    val subText = content.substring(oldPos)
                    if (subText.length != 0) {
                        builder.append(TextUtils.htmlEncode(subText))
                    }
                    builder.append("</body></html>")
                    var pageText : String = builder.toString()
                    // htmlEncode leaves newline characters alone, so they are turned into <br/>
                    // here to keep the message's line breaks in the rendered page.
                    pageText=pageText.replace("\n", "<br/>")
                    webView.loadDataWithBaseURL(null, pageText, "text/html", "utf-8", null)
                    //reset width
                    if(maxLen<screenWidth-30){
                        var params: ViewGroup.LayoutParams = webView.getLayoutParams()
                        params.width=maxLen.toInt()
                        webView.layoutParams = params
                    }
                } else {
                    // Plain received messages, including those whose entries are all type 0,
                    // always inflate a fresh row here.
                    container = inflater.inflate(R.layout.chat_from_msg, parent, false)
                    label = container!!.findViewById(R.id.chat_from_label) as TextView
                    val chatText: TextView = container!!.findViewById(R.id.chat_from_msg) as TextView
                    var image: RoundCornerImageView = container!!.findViewById(R.id.chat_from_img) as RoundCornerImageView

                    // When entries exist, the image view replaces the text. The inner loop decodes
                    // every entry's path into the same view, so the bitmap left showing belongs to
                    // the last entry.
                    if (extList != null && !extList.isEmpty()) {
                        for (msg in extList) {
                            image.visibility = View.VISIBLE
                            chatText.visibility = View.GONE
                            // The view's height and width are taken from info.imageHeight and
                            // info.imageWidth right after this call.
                            ToastUtil.setChatImageBounds(context, msg.path, info)
                            var params: ViewGroup.LayoutParams = image.getLayoutParams()
                            params.height = info.imageHeight
                            params.width = info.imageWidth
                            image.layoutParams = params
                            for (element in extList) {
                                image.setImageBitmap(BitmapFactory.decodeFile(element.path))
                            }
                        }
                    } else {
                        chatText.text = info.msg
                        image.visibility = View.GONE
                        chatText.visibility = View.VISIBLE
                    }
                }
                // Both received-text layouts label the row with the peer's name.
                sender = userName
            }
        /** 发送文本 */
            ChatType.OutputMsg -> {
                // Sent text uses the send layout, and the label reads the fixed self label.
                container = inflater.inflate(R.layout.chat_send_msg, parent, false)
                label = container!!.findViewById(R.id.chat_send_label) as TextView
                sender = selfLabel
                val chatText = container!!.findViewById(R.id.chat_send_text) as TextView
                chatText.visibility = View.VISIBLE
                chatText.text = info.msg
            }
        /** 接收表情 */
            ChatType.InputPhiz -> {
                container = inflater.inflate(R.layout.chat_from_msg, parent, false)
                label = container!!.findViewById(R.id.chat_from_label) as TextView
                sender = userName
                val image = container!!.findViewById(R.id.chat_from_img) as RoundCornerImageView
                image.visibility = View.VISIBLE
                // The stream is closed in finally whether decoding succeeds or not. On failure the
                // stack trace is printed and the image view stays empty.
                var inputStream: InputStream? = null
                try {
                    val assetManager = context!!.assets
                    inputStream = assetManager.open(info.msg)
                    image!!.setImageBitmap(BitmapFactory.decodeStream(inputStream))
                } catch (exp: Exception) {
                    exp.printStackTrace()
                } finally {
                    if (inputStream != null) {
                        inputStream!!.close()
                    }
                }
            }
        /** 接收耳语图片 */
            ChatType.InputImg -> {
                container = inflater.inflate(R.layout.chat_from_msg, parent, false)
                label = container!!.findViewById(R.id.chat_from_label) as TextView
                sender = userName
                val image = container!!.findViewById(R.id.chat_from_img) as RoundCornerImageView
                image.visibility = View.VISIBLE
                // The image size comes from the values stored on the ChatInfo. The full-size file
                // is then decoded, since no sampling options are passed.
                val params = image.layoutParams
                params.height = info.imageHeight
                params.width = info.imageWidth
                image.layoutParams = params
                image!!.setImageBitmap(BitmapFactory.decodeFile(info.imagePath))
            }
        /** 发送耳语图片 */
            ChatType.OutputImg -> {
                container = inflater.inflate(R.layout.chat_send_msg, parent, false)
                label = container!!.findViewById(R.id.chat_send_label) as TextView
                sender = selfLabel
                val image = container!!.findViewById(R.id.chat_send_image) as RoundCornerImageView
                image.visibility = View.VISIBLE
                val params = image.layoutParams
                params.height = info.imageHeight
                params.width = info.imageWidth
                image.layoutParams = params
                image!!.setImageBitmap(BitmapFactory.decodeFile(info.imagePath))
            }
        /** 接收文件 */
            ChatType.InputFile -> {
                // The custom view builds its own row from the given layout. updateState fills in
                // the transfer state before the row is shown, and getLabel supplies the TextView
                // for the shared label line.
                val receiveView: ReceiveFileView = ReceiveFileView(context, monitor, info, R.layout.chat_from_file)
                receiveView.updateState()
                label = receiveView.getLabel()
                sender = userName
                container = receiveView
            }
        /** 发送文件 */
            ChatType.OutputFile -> {
                val sendView: SendFileView = SendFileView(context, monitor, info, R.layout.chat_send_file)
                sendView.updateState()
                label = sendView.getLabel()
                sender = selfLabel
                container = sendView
            }
        /** 耳语抖动 */
            ChatType.InputShake -> {
                // sender is the message time here, so the text reads "time    <shake string>" and
                // the label becomes "time<TAB>time".
                container = inflater.inflate(R.layout.chat_doudong, parent, false)
                label = container.findViewById(R.id.chat_send_label) as TextView
                sender = info.time
                val text = container.findViewById(R.id.chat_send_text) as TextView
                text.visibility = View.VISIBLE
                text.text = sender + "    " + context.getString(R.string.chat_remote_shake)
            }
        /** 耳语抖动 */
            ChatType.OutputShake -> {
                container = inflater.inflate(R.layout.chat_doudong, parent, false)
                label = container.findViewById(R.id.chat_send_label) as TextView
                sender = info.time
                val text = container.findViewById(R.id.chat_send_text) as TextView
                text.visibility = View.VISIBLE
                text.text = sender + "    " + context.getString(R.string.chat_send_shake)
            }
        /** 接收记录 */
            ChatType.InputRecord -> {
                container = inflater.inflate(R.layout.chat_from_msg, parent, false)
                label = container.findViewById(R.id.chat_from_label) as TextView
                sender = userName
                val text = container.findViewById(R.id.chat_from_msg) as TextView
                text.visibility = View.VISIBLE
                text.text = context.getString(R.string.chat_switch_record) + info.msg
            }
        /** 本地记录 */
            ChatType.LocalRecord -> {
                // The history separator has an empty sender, so its label shows only a tab
                // followed by the time.
                container = inflater.inflate(R.layout.chat_record_flag, parent, false)
                label = container.findViewById(R.id.chat_label) as TextView
                sender = ""
                val text = container.findViewById(R.id.chat_record_flag) as TextView
                text.text = "- --  " + context.getString(R.string.chat_history_record) + "  -- -"
            }
        /** 接收取消传输文件 */
            ChatType.InputFileCancellation -> {
                // A remote file cancellation reuses the shake layout and its time-prefixed text
                // format.
                container = inflater.inflate(R.layout.chat_doudong, parent, false)
                label = container.findViewById(R.id.chat_send_label) as TextView
                sender = info.time
                val text = container.findViewById(R.id.chat_send_text) as TextView
                text.visibility = View.VISIBLE
                text.text = sender + "    " + context.getString(R.string.chat_file_state_remote_cancel)
            }
            else -> {
                // Any other type gets a hidden empty TextView, so getView still returns a view and
                // the label write below has a target.
                run {
                    label = TextView(context)
                    label.setVisibility(View.GONE)
                    container = label
                    sender = ""
                }
            }
        }
        // Every row's label ends up as sender, a tab, and info.time. The !! relies on each branch
        // above having assigned label.
        label!!.text = sender + "\t" + info.time
        return container
    }

}
