/*
 * Runs a one-to-one chat session with a remote client over GNSocket's STUN channel, where every
 * outgoing text, shake, image offer and control message is a NUL-separated "key:value" string sent
 * with the session's clientId and chatIndex. Incoming traffic arrives in OnRecvData, is filtered
 * to this session and dispatched by header; anything it does not recognise is passed to
 * FileTransferManager. New items go through appendChatItem, which adds them to chatInfoList,
 * stores most kinds in ChatRecordStore and posts message 1001 so MyHandler refreshes the list on
 * the main thread. A Timer started in onCreate sends heartbeats and closes the chat through
 * handler messages when the peer stays silent or the STUN state leaves 2, and onDestroy cancels
 * it, sends a disconnect and unregisters every listener registered in onCreate. While the activity
 * is paused, a draggable overlay button can bring the app back, and its position is kept in
 * floatX/floatY between showings.
 */
package com.aldaza.javavncsrv

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.OpenableColumns
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.chat.view.ResourceIds
import app.chat.ChatRecord
import app.chat.ChatRecordStore
import app.chat2.ActivityStack
import app.chat2.AppLog
import app.chat2.ChatListAdapter
import app.chat2.DensityUtil
import app.chat2.DeviceUtils
import app.chat2.DialogHelper
import app.chat2.FileTransferManager
import app.chat2.MessageEvent
import app.chat2.NotificationHelper
import app.chat2.SoftKeyboardListener
import app.chat2.StatusBarUtil
import app.chat2.TaskExecutor
import app.chat2.ToastUtil
import app.chat2.VibratorHelper
import app.chat2.WindowHelper
import com.aldaza.javavncsrv.util.ChatInfo
import com.aldaza.javavncsrv.util.OnlyView
import aldaza.com.util.GNSocket
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert

/**
 * Serves as the GNSocket data listener, the click listener for its own toolbar views, a
 * ScreenReceiver listener and the soft keyboard callback, so all of these callbacks share the
 * fields below.
 */
class ChatActivity : AppCompatActivity(), GNSocket.GNTcpDataListener, View.OnClickListener,
    ScreenReceiver.Listener, SoftKeyboardListener.Callback {
    /**
     * Keyboard height in pixels, cached in memory. 0 means not yet known, which makes
     * getKeyboardHeight read the saved preference.
     */
    private var keyboardHeight = 0
    /**
     * Cancelling the close leaves the session running, so there is nothing to undo.
     */
    override fun onCloseCanceled() {}

    /**
     * A confirmed close ends the session through closeSession, which sends end_service and
     * disconnect before finishing.
     */
    override fun onCloseConfirmed() {
        closeSession()
    }

    lateinit var titleView: TextView
    lateinit var clientId: String
    private lateinit var userName: String
    private lateinit var companyName: String
    lateinit var inputView: EditText
    private lateinit var chatList: ListView
    private lateinit var chatInfoList: MutableList<ChatInfo>
    private lateinit var chatAdapter: ChatListAdapter
    /**
     * Channel index of this session on GNSocket. OnEvent and OnRecvData ignore traffic for any
     * other index, and every send uses this value.
     */
    var chatIndex: Int = 0
    /**
     * Set true by getKeyboardHeight and false by onKeyboardHidden. The tool toggle reads it to
     * decide whether to hide the keyboard or show it.
     */
    var keyboardShown = false
    /**
     * Cleared by the tool toggle just before it hides the keyboard, so the following
     * onKeyboardHidden skips its own hide-and-resize step. onKeyboardHidden always sets it back to
     * true afterwards.
     */
    var keyboardHideEnabled = true
    /**
     * True between onPause and onResume. Incoming chat_message and reply_chat_image raise a
     * notification only while it is true.
     */
    var inBackground = false
    /**
     * Created during construction, which happens on the main thread, so its messages run there.
     * The timer thread and the picker results use it to get onto the UI thread.
     */
    private var handler: MyHandler = MyHandler(this)
    /**
     * Always ends with "/" so that file names can be appended directly. Set in initViews before
     * transFile is built.
     */
    lateinit var fileDir: String
    private lateinit var transFile: FileTransferManager
    /**
     * Incremented before each heartbeat2 is sent, so the first heartbeat carries index 1.
     */
    private var heartbeatIndex: Int = 0
    /**
     * 0 before the first history load, 1 when the last page came back full so older records may
     * exist, and 2 when a short page showed that history is exhausted. Scrolling to the top loads
     * more only while it is 1.
     */
    private var pageState: Int = 0
    /**
     * Scheduled once in onCreate and cancelled in onDestroy. A cancelled java.util.Timer cannot be
     * scheduled again.
     */
    var heartbeatTimer: Timer = Timer()
    /**
     * Refreshed on every incoming message that passes the session filter in OnRecvData. The timer
     * measures silence against it.
     */
    private var lastActiveTime: Long = System.currentTimeMillis()
    private lateinit var programVersion: String
    /**
     * The pair -1,-1 means no saved overlay position, and showFloatButton then computes a
     * bottom-right default. hideFloatButton stores the last on-screen position here.
     */
    var floatX = -1
    var floatY = -1
    private var floatButton: ImageButton? = null
    /**
     * Maps an image name to its local path for images announced to the peer but not yet delivered.
     * It is written on the main thread and read by ChatImageSender on a TaskExecutor thread, which
     * is why a ConcurrentHashMap is used.
     */
    private var pendingImages: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Set false just before a picker is launched and back to true in onActivityResult for request
     * codes 1000 and 1001, whatever the result. showFloatButton returns early while it is false,
     * so no overlay appears when the activity is paused for the picker.
     */
    var resultPending = true
    lateinit var backButton: TextView
    lateinit var clearButton: Button
    lateinit var shakeButton: ImageView
    lateinit var pictureButton: ImageView
    lateinit var cameraButton: ImageView
    private lateinit var sendButton: TextView
    private lateinit var toolToggleButton: ImageView
    /**
     * Assigned only when a create_session message arrives. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionId: String
    private lateinit var screenReceiver: ScreenReceiver
    lateinit var boxView: OnlyView
    lateinit var overlayView: View

    //获取虚拟键盘高度，首次从sp中读取保存的值
    fun getKeyboardHeight(): Int {
        // Marking the keyboard as shown is a side effect of every call. The preference is read
        // only while the cached value is 0, so later heights saved by onKeyboardShown are not
        // picked up by this instance. The result is 0 if no height was ever saved.
        keyboardShown = true;
        if (keyboardHeight == 0) {
            val spCache = getSharedPreferences("sys_variable", Context.MODE_PRIVATE)
            keyboardHeight = spCache.getInt("virtual_keyboard_height", 0)
        }
        return keyboardHeight;
    }

    /**
     * Reused for every end-of-service prompt. It is filled with 1000, 500, 1000, 500 and passed to
     * VibratorHelper with the repeat flag set to true.
     */
    private val vibratePattern = LongArray(4)
    /**
     * Built on the main thread at construction. Message 1007 prompts the user about ending the
     * service and starts a repeating vibration, which onReceiveMessage cancels when the answer
     * arrives as event "4" or "5". Returning false lets the Handler fall through to its default
     * handleMessage.
     */
    var uiHandler: Handler = Handler { msg ->
        if (msg.what == 1007) {
            DialogHelper().showShortAgreementDialog(
                this@ChatActivity,
                companyName,
                userName
            )
            vibratePattern[0] = 1000
            vibratePattern[1] = 500
            vibratePattern[2] = 1000
            vibratePattern[3] = 500
            VibratorHelper.vibrate(this@ChatActivity, vibratePattern, true)
        } else if (msg.what == 200) {
            if (chatInfoList.size > 0) {
                chatList.setSelection(chatInfoList.size - 1)
            }
        }
        false
    }

    /**
     * Event 0 for this exact client and index is treated as a broken connection: a toast is shown
     * and the activity finishes. The method returns false in every case.
     */
    override fun OnEvent(sClientID: String?, nIndex: Int, nEvent: Int): Boolean {
        if (sClientID == clientId && chatIndex == nIndex && nEvent == 0) {
            Toast.makeText(this, "连接已经中断", Toast.LENGTH_LONG).show()
            finish()
        }
        return false
    }

    /**
     * Step order matters here: the intent extras must be read before initViews, because the title
     * and the adapter use userName and companyName. The socket observer and the timer are started
     * only after the views and the history exist.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Removed again in onDestroy and also earlier in closeSession.
        ActivityStack.push(this)

        setContentView(R.layout.activity_chat)
        WindowHelper.setupStatusBar(this)
        WindowHelper.setupWindow(this)

        // Keyboard visibility then arrives through onKeyboardShown and onKeyboardHidden.
        SoftKeyboardListener.attach(this, this)

        screenReceiver = ScreenReceiver(this)
        screenReceiver.register(this)

        // Each of the four string extras must be present: assigning a null platform String to
        // these non-null lateinit properties throws.
        chatIndex = intent.getIntExtra("chatindex", 0)
        clientId = intent.getStringExtra("clientid")
        userName = intent.getStringExtra("username")
        companyName = intent.getStringExtra("companyname")
        programVersion = intent.getStringExtra("version")
        // 注册EventBus
        EventBus.getDefault().register(this)
        initViews()
        // From this point OnRecvData and OnEvent receive callbacks. The observer is removed in
        // onDestroy.
        GNSocket.addTcpDataObserver(this)
        // The task runs on the Timer's own thread, first after 30 s and then every 13 s, so all UI
        // work is handed off to MyHandler as messages 1004 and 1005.
        heartbeatTimer.schedule(object : TimerTask() {
            override fun run() {
                if(DeviceUtils.compareVersion(programVersion, "5.3.6.0") > 0){
                    var curr = System.currentTimeMillis();
                    if(curr - lastActiveTime > 35000){
                        //超过35秒，退出
                        AppLog.error("Close by timeout")
                        var retString = "header:disconnect"
                        GNSocket.SendMsgByStun(
                            clientId,
                            chatIndex,
                            retString,
                            retString.length
                        )
                        // Message 1004 shows a toast and finishes the activity on the main thread.
                        handler.sendEmptyMessage(1004)
                    }else if(curr - lastActiveTime > 13000){
                        //超过13秒，发送心跳
                        heartbeatIndex += 1;
                        // Header and index are joined by a NUL. The peer answers with repaly:1,
                        // which OnRecvData accepts without replying again. The length passed is
                        // the Kotlin String length in characters.
                        var data = "header:heartbeat2\u0000index:$heartbeatIndex"
                        GNSocket.SendMsgByStun(
                            clientId,
                            chatIndex,
                            data,
                            data.length
                        )
                    }
                }

                // This check runs on every tick, whatever the version. Any state other than 2
                // posts 1005, which closes the chat as offline.
                var state = GNSocket.GetTeamlinkState()
                if(2 != state){
                    AppLog.error("session closed by stun state:" + state)
                    handler.sendEmptyMessage(1005)
                }
            }
        }, 30000, 13000);

        // The result is set to OK up front, so the caller receives RESULT_OK however the chat
        // ends.
        setResult(Activity.RESULT_OK);
    }

    /**
     * Request code 1000 belongs to the image picker and 1001 to the file picker; the same codes
     * are used for the permission requests. resultPending is restored even when the user cancels,
     * so the overlay button works again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageData: Intent?) {
        if (1000 == requestCode || 1001 == requestCode) {
            resultPending = true
        }
        if (Activity.RESULT_OK == resultCode) {
            if (1000 == requestCode) {
                val uri1 = imageData?.data
                if (uri1 != null) {
                    // The URI is handed to MyHandler rather than processed here, so that message
                    // 1002 (image) and message 1003 (file) share code with the oversize-image
                    // path, which posts 1003 again.
                    val msg = handler.obtainMessage(1002)
                    msg.obj = uri1
                    handler.sendMessage(msg)
                }
            } else if (1001 == requestCode) {
                val uri1 = imageData?.data
                if (uri1 != null) {
                    val msg = handler.obtainMessage(1003)
                    msg.obj = uri1
                    handler.sendMessage(msg)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, imageData)
    }

    /**
     * Only the first grant result is checked. On a grant, the action named by the request code is
     * retried, and a denial does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (1000 == requestCode) {
                    pickImage()
                } else if (1001 == requestCode) {
                    pickFile()
                }
            }
        }
    }

    /**
     * The order is: remove the overlay, stop the timer so no further heartbeats are sent, tell the
     * peer to disconnect, then undo every registration made in onCreate.
     */
    override fun onDestroy() {
        hideFloatButton()
        heartbeatTimer.cancel()
        var retString = "header:disconnect"
        GNSocket.SendMsgByStun(
            clientId,
            chatIndex,
            retString,
            retString.length
        )
        GNSocket.removeTcpDataObserver(this)
        AppLog.error("disconnect by chat destroy:" + clientId + '-' + chatIndex)
        // 注销EventBus
        EventBus.getDefault().unregister(this)
        screenReceiver.unregister()
        ActivityStack.remove(this)
        // Makes up to three attempts to bring the app to the foreground, stopping as soon as it is
        // in front. Each attempt sleeps 800 ms on this thread, so destruction can be delayed by up
        // to 2.4 s.
        for (i in 1..3) {
            if (DeviceUtils.isAppInForeground(this)) {
                AppLog.info("app run in front");
                break;
            }

            DeviceUtils.bringAppToFront(this);
            AppLog.info("wait for front")
            Thread.sleep(800)
        }
        super.onDestroy()
    }


    /**
     * Back never finishes directly; it opens the close dialog, whose outcome arrives in
     * onCloseConfirmed or onCloseCanceled.
     */
    override fun onBackPressed() {
        DialogHelper().showChatDialog(this, this)
    }

    /**
     * Returning to the chat removes the overlay button, and its last position is kept for the next
     * showing.
     */
    override fun onResume() {
        super.onResume()
        inBackground = false
        hideFloatButton()

    }

    /**
     * The overlay is offered only when the activity is paused without finishing. showFloatButton
     * also skips it while a picker result is pending.
     */
    override fun onPause() {
        inBackground = true
        if(!isFinishing){
            showFloatButton();
        }

        super.onPause()
    }

    /**
     * Binds the views, fills the title, sets up the list, the adapter and the history paging. It
     * must run after clientId, userName and companyName are set.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initViews() {
        StatusBarUtil.setConstraintStatusBarHeight(this, findViewById(R.id.status_bar))
        toolToggleButton = findViewById(R.id.send2toolOn_button)
        overlayView = findViewById<View>(R.id.chumoceng)
        backButton = findViewById(R.id.chat_back)
        titleView = findViewById(R.id.chat_title)
        clearButton = findViewById(R.id.chat_clear)
        chatList = findViewById(R.id.chat_list)
        pictureButton = findViewById(R.id.tool_picture_image)
        cameraButton = findViewById(R.id.tool_camera_image)
        shakeButton = findViewById(R.id.tool_wenjian_image)
        sendButton = findViewById(R.id.chat_send)
        inputView = findViewById(R.id.chat_input)
        boxView = findViewById(R.id.box_view)
        if (companyName.isEmpty()) {
            titleView.text = userName
        } else {
            titleView.text = companyName + " - " + userName
        }
        backButton.setOnClickListener(this)
        clearButton.setOnClickListener(this)
        pictureButton.setOnClickListener(this)
        cameraButton.setOnClickListener(this)
        shakeButton.setOnClickListener(this)
        sendButton.setOnClickListener(this)
        overlayView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {

                    // 隐藏弹出框
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // Views are looked up through findViewCached, so repeated touches do not
                    // search the view tree again.
                    val etLabel = (findViewCached(ResourceIds.chatInputId) as EditText)

                    imm.hideSoftInputFromWindow(etLabel.windowToken, 0)
                    val toolBar = (findViewCached(ResourceIds.boxViewId) as OnlyView)

                    // The tool box is hidden only here. onKeyboardHidden resizes it but leaves it
                    // visible.
                    toolBar.visibility = View.GONE
                    // Return false to indicate that the touch event is not consumed here and should be propagated further
                }
                return false
            }
        })
        toolToggleButton.setOnClickListener(this)
        inputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Exactly one of the tool toggle and the send button is visible: send while there is
            // any text, the toggle while the field is empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                    toolToggleButton.visibility = View.GONE
                    sendButton.visibility = View.VISIBLE
                } else {
                    toolToggleButton.visibility = View.VISIBLE
                    sendButton.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // On emulated external storage the public Downloads folder is used; otherwise the
        // app-specific Downloads folder is used, and the !! throws if that is unavailable.
        fileDir = if (Environment.isExternalStorageEmulated()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/"
        } else {
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path + "/"
        }
        AppLog.error("chat default file dir[" + fileDir + ']')
        // transFile shares the handler and fileDir. OnRecvData forwards every header it does not
        // handle itself to transFile.
        transFile = FileTransferManager(this, handler, fileDir)
        chatInfoList = ArrayList()
        chatAdapter = ChatListAdapter(this, chatInfoList, userName, transFile)
        chatList.setAdapter(chatAdapter)
        // The first page is the 20 newest records before now. refreshChatList then scrolls to the
        // last item.
        loadHistory(System.currentTimeMillis(), 20)
        refreshChatList()
        chatList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView?, firstVisibleItem: Int,
                visibleItemCount: Int, totalItemCount: Int
            ) {
            }

            // When scrolling stops with the first row showing and more history may exist, the next
            // 10 records older than the first item are loaded. Selecting index count keeps the
            // previously first item on screen; for example, after 10 records are loaded, the old
            // first item sits at index 10.
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    val firstVisibleItem = chatList.getFirstVisiblePosition()
                    // 判断是否滚动到顶部
                    if (firstVisibleItem == 0 && pageState == 1) {
                        val firstInfo: ChatInfo = chatInfoList.get(0)
                        val utime: Long = firstInfo.getTimestamp()
                        val count: Int = loadHistory(utime, 10);
                        chatAdapter.notifyDataSetChanged();
                        chatList.setSelection(count);
                    }
                }
            }
        })
    }

    /**
     * Reads up to pagesize records for clientId older than utime and inserts each one at index 0,
     * so the last record returned ends up first. The return value counts every record read,
     * including the ones the type checks below skip.
     */
    fun loadHistory(utime: Long, pagesize: Int): Int {
        val store: ChatRecordStore = ChatRecordStore.getInstance(this);
        val chatMessages: ArrayList<ChatRecord> = store.queryMessagesBefore(clientId, utime, pagesize)
        // A page shorter than requested means there is nothing older, and pageState 2 stops
        // further paging.
        pageState = if (chatMessages.size < pagesize) 2 else 1;
        for (chatMessage: ChatRecord in chatMessages) {
            // Only the time of day, HH:mm:ss, is shown, with no date.
            val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val sTime: String = simpleDateFormat.format(chatMessage.getMessageTime())
            // Stored types map as follows: 1 incoming text, 2 outgoing text, 3 incoming image, 4
            // outgoing image, 5 incoming file, 6 outgoing file, 7 InputPhiz. Any other type is not
            // shown.
            if (chatMessage.getMessageType() == 1) {
                val chatInfo = ChatInfo(ChatInfo.ChatType.InputMsg, sTime, chatMessage.getMessage())
                chatInfo.setTimestamp(chatMessage.getMessageTime())
                chatInfoList.add(0, chatInfo);
            } else if (chatMessage.getMessageType() == 2) {
                val chatInfo = ChatInfo(ChatInfo.ChatType.OutputMsg, sTime, chatMessage.getMessage())
                chatInfo.setTimestamp(chatMessage.getMessageTime())
                chatInfoList.add(0, chatInfo);
            } else if (chatMessage.getMessageType() == 3) {
                val chatInfo = ChatInfo(ChatInfo.ChatType.InputImg, sTime, "", chatMessage.getFilePath(), chatMessage.getImageWidth(), chatMessage.getImageHeight())
                chatInfo.setTimestamp(chatMessage.getMessageTime())
                chatInfoList.add(0, chatInfo);
            } else if (chatMessage.getMessageType() == 4) {
                val chatInfo = ChatInfo(ChatInfo.ChatType.OutputImg, sTime, "", chatMessage.getFilePath(), chatMessage.getImageWidth(), chatMessage.getImageHeight())
                chatInfo.setTimestamp(chatMessage.getMessageTime())
                chatInfoList.add(0, chatInfo);
            } else if (chatMessage.getMessageType() == 5) {
                // File records are shown only with load state 2. appendChatItem stores new
                // transfers with state 1, so those stay hidden until something else marks them 2.
                if(chatMessage.getFileLoadState() == 2) {
                    val chatInfo = ChatInfo(ChatInfo.ChatType.InputFile, sTime, "")
                    chatInfo.setFilePath(chatMessage.getFilePath())
                    chatInfo.setTransState(ChatInfo.TransFileState.Recv_Finish)
                    chatInfo.setFileSize(chatMessage.getFileSize())
                    chatInfo.setFileName(chatMessage.getFileName())
                    chatInfo.setTimestamp(chatMessage.getMessageTime())
                    chatInfoList.add(0, chatInfo);
                }
            } else if (chatMessage.getMessageType() == 6) {
                if(chatMessage.getFileLoadState() == 2) {
                    val chatInfo = ChatInfo(ChatInfo.ChatType.OutputFile, sTime, "")
                    chatInfo.setFilePath(chatMessage.getFilePath())
                    chatInfo.setTransState(ChatInfo.TransFileState.Send_Finish)
                    chatInfo.setFileSize(chatMessage.getFileSize())
                    chatInfo.setFileName(chatMessage.getFileName())
                    chatInfo.setTimestamp(chatMessage.getMessageTime())
                    chatInfoList.add(0, chatInfo);
                }
            } else if (chatMessage.getMessageType() == 7) {
                val chatInfo = ChatInfo(ChatInfo.ChatType.InputPhiz, sTime, chatMessage.getMessage(), chatMessage.getFilePath(), chatMessage.getImageWidth(), chatMessage.getImageHeight())
                chatInfo.setTimestamp(chatMessage.getMessageTime())
                chatInfoList.add(0, chatInfo);
            }
        }
        return chatMessages.size;
    }

    /**
     * Synchronized on the activity because it is called both from socket callbacks and from
     * MyHandler. The list is changed on the calling thread, and only the list refresh is moved to
     * the main thread through notifyChatChanged.
     */
    @Synchronized
    fun appendChatItem(chatType: ChatInfo.ChatType, sMsg: String, item: ChatInfo.Item?): ChatInfo {

        val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val now = Date()
        val sTime: String = simpleDateFormat.format(now)
        val chatInfo = ChatInfo(chatType, sTime, sMsg)
        chatInfo.setTimestamp(now.time)
        if (item != null) {
            chatInfo.setItem(item)
        }
        chatInfoList.add(chatInfo)
        var chatMessage = ChatRecord()
        chatMessage.setMessage(sMsg)
        chatMessage.setMessageTime(now.time)
        chatMessage.setChatRoomJid(clientId)
        println(chatType)
        // Persisted types: InputMsg with an item becomes 3 (a received image, path taken from the
        // item) and without one becomes 1; OutputMsg 2; OutputImg 4 with sMsg as path; InputFile 5
        // and OutputFile 6, both with load state 1; InputPhiz 7 with sMsg as both path and text.
        // Any other chat type, such as shakes, is shown but not stored, so it disappears after the
        // history is reloaded.
        if (ChatInfo.ChatType.InputMsg == chatType) {
            if (item != null) {
                chatMessage.setMessageType(3)
                chatMessage.setFilePath(item.getFilePath())
                ToastUtil.setImageBounds(this, item.getFilePath(), chatMessage);
            } else {
                chatMessage.setMessageType(1)
            }
            ChatRecordStore.getInstance(this).insertMessage(chatMessage);
        } else if (ChatInfo.ChatType.OutputMsg == chatType) {
            chatMessage.setMessageType(2)
            ChatRecordStore.getInstance(this).insertMessage(chatMessage);
        } else if (ChatInfo.ChatType.OutputImg == chatType) {
            chatMessage.setMessageType(4)
            chatMessage.setFilePath(sMsg)
            ToastUtil.setImageBounds(this, sMsg, chatMessage)
            ChatRecordStore.getInstance(this).insertMessage(chatMessage)
        } else if (ChatInfo.ChatType.InputFile == chatType) {
            chatMessage.setMessageType(5)
            chatMessage.setFileLoadState(1)
            ChatRecordStore.getInstance(this).insertMessage(chatMessage);
        } else if (ChatInfo.ChatType.OutputFile == chatType) {
            chatMessage.setMessageType(6)
            chatMessage.setFileLoadState(1)
            ChatRecordStore.getInstance(this).insertMessage(chatMessage);
        } else if (ChatInfo.ChatType.InputPhiz == chatType) {
            chatMessage.setMessageType(7)
            chatMessage.setFilePath(sMsg)
            chatMessage.setMessage(sMsg)
            ToastUtil.setImageBounds(this, sMsg, chatMessage)
            ChatRecordStore.getInstance(this).insertMessage(chatMessage);
        }
        notifyChatChanged(chatType)
        return chatInfo
    }

    /**
     * The default text is a single space, which the shake and image callers rely on.
     */
    fun addChatInfo(
        chatType: ChatInfo.ChatType,
        sMsg: String = " ",
        item: ChatInfo.Item? = null
    ): ChatInfo {
        return appendChatItem(chatType, sMsg, item)
    }

    /**
     * Synchronized with appendChatItem because both change chatInfoList. Only the in-memory list
     * is cleared; the stored records stay, so history paging can bring them back.
     */
    @Synchronized
    fun clearMessages() {
        val nSize = chatInfoList.size
        var i = nSize - 1
        var cInfo: ChatInfo

        // The list is walked from the end so that removeAt never shifts an index that has not been
        // visited yet. File items that are waiting for acceptance or still transferring are kept.
        while (i >= 0) {
            cInfo = chatInfoList[i]
            if (ChatInfo.ChatType.InputFile == cInfo.getChatType() || ChatInfo.ChatType.OutputFile == cInfo.getChatType()) {
                // Every file item must have a transfer state, or the !! throws.
                val e = cInfo.getTransState()!!
                if (ChatInfo.TransFileState.Send_Wait_Accept == e ||
                    ChatInfo.TransFileState.Send_Running == e ||
                    ChatInfo.TransFileState.Recv_Wait_Accept == e ||
                    ChatInfo.TransFileState.Recv_Running == e
                ) {
                    // 正在传输的文件项保留
                    i--
                    continue
                }
            }

            chatInfoList.removeAt(i)
            i--
        }

        notifyChatChanged(ChatInfo.ChatType.ClearMsg)
    }

    /**
     * Touches the adapter and the ListView, so it must run on the main thread; the normal route is
     * message 1001 through notifyChatChanged.
     */
    fun refreshChatList() {
        chatAdapter.notifyDataSetChanged()
        if (chatInfoList.size > 0) {
            chatList.setSelection(chatInfoList.size - 1)
            println("123123123123");
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.chat_back -> onBackPressed()
            R.id.chat_clear -> {
                clearMessages()
            }

            R.id.chat_send -> {
                // The local item is added before the send. For "hi" the wire text is
                // header:chat_message, text:hi, the time from DeviceUtils.getDaysSince1900 and
                // fixed font fields, each separated by a NUL.
                var sMsg: String = inputView.text.toString()
                if (sMsg.isNotEmpty()) {
                    inputView.setText("")
                    addChatInfo(ChatInfo.ChatType.OutputMsg, sMsg)
                    sMsg = "header:chat_message\u0000text:$sMsg\u0000"
                    sMsg += "time:" + DeviceUtils.getDaysSince1900() + '\u0000';
                    sMsg += "font_name:微软雅黑\u0000font_size:16\u0000font_color:0x0"
                    GNSocket.SendMsgByStun(clientId, chatIndex, sMsg, sMsg.length);


                }
            }

            R.id.send2toolOn_button -> {

                // When the keyboard is up, it is hidden while the tool box keeps a fixed 220 dp
                // height, and keyboardHideEnabled stops onKeyboardHidden from repeating that work.
                // Otherwise the input gets focus and the keyboard is requested, after which
                // onKeyboardShown sizes the box to the keyboard.
                if (keyboardShown) {
                    keyboardHideEnabled = false
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    val etLabel = (findViewCached(ResourceIds.chatInputId) as EditText)

                    imm.hideSoftInputFromWindow(etLabel.windowToken, 0)
                    var layoutParams: ConstraintLayout.LayoutParams =
                        (boxView.layoutParams as ConstraintLayout.LayoutParams)
                    layoutParams.height = DensityUtil.dip2px(this, 220F);
                    boxView.layoutParams = layoutParams;

                } else {
                    inputView.requestFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput((findViewCached(ResourceIds.chatInputId) as EditText), InputMethodManager.SHOW_IMPLICIT)
                }
            }

            // The view with id tool_camera_image opens the generic file picker, not a camera.
            R.id.tool_camera_image -> {
                pickFile()
            }

            R.id.tool_picture_image -> {
                pickImage()
            }

            // The view with id tool_wenjian_image sends a shake. The local shake item is not
            // stored in ChatRecordStore.
            R.id.tool_wenjian_image -> {
                var sMsg = "header:chat_shake"
                addChatInfo(ChatInfo.ChatType.OutputShake)
                GNSocket.SendMsgByStun(clientId, chatIndex, sMsg, sMsg.length)
            }

            else -> {
                AppLog.error("invalid " + v.id + ", " + v.javaClass.simpleName)
            }
        }
    }

    /**
     * Without READ_EXTERNAL_STORAGE, the permission is requested with code 1001 and
     * onRequestPermissionsResult calls pickFile again on a grant. Any openable content of any MIME
     * type may be chosen.
     */
    fun pickFile() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1001)
            return
        }
        resultPending = false
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, 1001)
    }

    /**
     * Follows the same permission-then-retry flow as pickFile, with code 1000. The picker itself
     * is opened by DeviceUtils.openImagePicker.
     */
    fun pickImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                1000
            )
            return
        }
        resultPending = false
        DeviceUtils.openImagePicker(this, 1000)
    }

    /**
     * Traffic for another index or client returns false before anything else happens. Accepted
     * traffic refreshes lastActiveTime. Headers handled here return true, and any other header
     * returns whatever transFile.handleMessage reports.
     */
    @Throws(IOException::class)
    override fun OnRecvData(
        sClientID: String, nIndex: Int, sHeader: String, mapValue: HashMap<String, String>,
        transData: ByteArray?
    ): Boolean {
        if (nIndex != chatIndex) return false
        if (sClientID != clientId) return false
        lastActiveTime = System.currentTimeMillis()
        AppLog.info("Chat Recv:" + sClientID + "-" + nIndex + "  " + sHeader)
        when (sHeader) {
            "heartbeat2" -> {
                // Only requests, meaning messages without a repaly field, are answered. The answer
                // echoes the index with repaly:1, so two peers never answer each other's answers.
                val index: String? = mapValue["index"]
                if(!index.isNullOrEmpty()){
                    val reply: String? = mapValue["repaly"]
                    if(reply.isNullOrEmpty()){
                        val response = "header:heartbeat2\u0000index:$index\u0000repaly:1"
                        GNSocket.SendMsgByStun(
                            clientId,
                            chatIndex,
                            response,
                            response.length
                        )
                    }

                }
            }
            "" -> {
            }

            "disconnect" -> {
                //被对方关闭了
                val repaly = mapValue["repaly"]
                if(repaly.isNullOrEmpty()){
                    //收到对方退出消息
                }
                // Whether or not repaly is present, the chat closes with the exit animation.
                overridePendingTransition(
                    R.anim.vertical_out_old_show,
                    R.anim.vertical_out_new_hide
                )
                println("222222222222222222222222222")
                finish()
            }

            "create_session" -> {
                // A create_session message without an id throws here.
                sessionId = mapValue["id"]!!
            }

            "accept_create_dlg" -> {

            }

            "end_service?" -> {
                // The user's answer returns as a MessageEvent handled in onReceiveMessage.
                uiHandler.sendEmptyMessage(1007);
            }

            "chat_message" -> {
                // The notification is raised only after the message has been added to the list.
                handleChatMessage(mapValue)
                if (inBackground) {
                    NotificationHelper.getInstance(this).show(
                        intent,
                        "示例助手", "你收到一条新消息", 8, "generalnotice"
                    )
                }
            }

            "chat_shake" -> {
                // Incoming shakes vibrate for 1 s and are shown but not stored.
                addChatInfo(ChatInfo.ChatType.InputShake)
                VibratorHelper.vibrate(this, 1000L)
            }

            "free_service?" -> {
                //收到会话请求
                val sAnswer = "header:accept_free_service\u0000id:" + mapValue["id"]
                // The received id is echoed back to accept the request.
                GNSocket.SendMsgByStun(clientId, chatIndex, sAnswer, sAnswer.length)
            }

            "accept_free_service" -> {
            }

            "ask_chat_image" -> {
                // Images of type "1" are not fetched. Any other type is served on a TaskExecutor
                // thread by ChatImageSender, which sends only if the name is still in
                // pendingImages.
                val imgType = mapValue["image_type"]
                if (imgType != "1") {
                    val sFile = mapValue["image"]!!
                    val sPos = mapValue["image_pos"]!!
                    val sType = mapValue["image_type"]!!
                    val chatImageSenderTask = ChatImageSender(sFile, sPos, sType)
                    TaskExecutor.execute(chatImageSenderTask)
                }
            }

            "reply_chat_image" -> {
                try {
                    // The file is saved as fileDir + clientId + "_" + the image name. The
                    // canonical-path check rejects names that resolve outside fileDir, such as
                    // "../x". Any failure is only logged, and no chat item is added.
                    val imageName = sClientID + "_" + mapValue["image"]!!

                    val item = ChatInfo.Item()
                    item.setType(2)
                    item.setState(0)
                    item.setProgress(0)
                    item.setFilePath(fileDir + imageName)
                    val nLen = mapValue["data_length"]!!.toInt()
                    val imgFile = File(item.getFilePath())
                    val baseDir = File(fileDir).canonicalPath
                    if (!imgFile.canonicalPath.startsWith(baseDir + File.separator)) {
                        throw IOException("invalid image name: " + imageName)
                    }
                    val FileoutImg = FileOutputStream(imgFile)
                    // Exactly data_length bytes of transData are written; a null or shorter array
                    // throws and ends up in the catch below.
                    FileoutImg.use { it.write(transData, 0, nLen) }
                    addChatInfo(ChatInfo.ChatType.InputMsg, " ", item)
                } catch (e: Exception) {
                    AppLog.errorWithCause("save file fail:", e)
                }
                // The notification is raised even when saving failed.
                if (inBackground) {
                    NotificationHelper.getInstance(this).show(
                        intent,
                        "示例助手", "你收到一条新消息", 8, "generalnotice"
                    )
                }
            }

            "vnc_socket_close" -> {
                // The same socket_index is echoed back.
                val msg = "header:vnc_socket_close\u0000socket_index:" + mapValue["socket_index"]
                GNSocket.SendMsgByStun(clientId, chatIndex, msg, msg.length)
            }

            else -> {
                println("222222222222222222222222222")
                // This covers file-transfer headers and anything else not matched above.
                return transFile.handleMessage(sClientID, nIndex, sHeader, mapValue, transData)
            }
        }

        return true
    }

    //确认结束远程服务
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessage(event: MessageEvent) {
        // 在这里处理接收到的消息
        val msg = event.getMessage()
        // EventBus delivers this on the main thread. "4" refuses and "5" accepts the end of the
        // service, and both stop the prompt's vibration; the !! throws if no vibrator is held. Any
        // other message is ignored.
        if (msg == "4") {
            VibratorHelper.vibrator!!.cancel();
            //拒绝结束服务
            val msg_refuse_end = "header:refuse_end_service";
            GNSocket.SendMsgByStun(clientId, chatIndex, msg_refuse_end, msg_refuse_end.length);
        } else if (msg == "5") {
            println("233313123123123");
            VibratorHelper.vibrator!!.cancel();
            //接受结束服务
            val msg_accept_end = "header:accept_end_service"
            GNSocket.SendMsgByStun(clientId, chatIndex, msg_accept_end, msg_accept_end.length)
        }
    }

    /**
     * The text holds one placeholder character for each image. Images are described by image{i},
     * image_type{i} and image_pos{i} with i counting from 0, and the loop stops at the first
     * missing name. For text "ab#cd" with image0 at position 2, "ab" is added, the image is
     * requested or shown, and "cd" follows.
     */
    fun handleChatMessage(mapValue: HashMap<String, String>) {
        var index = 0
        var startPos = 0
        val text = mapValue["text"]!!
        AppLog.info("len=" + text.length + ",text=" + text)
        while (true) {
            val imageName = mapValue["image$index"]
            if (imageName.isNullOrEmpty()) break
            // A present image name without its type or position entry throws here.
            val imageType = mapValue["image_type$index"]!!
            val nImagePos = mapValue["image_pos$index"]!!.toInt()
            // A position at or past the end of the text ends the loop, and the remaining text is
            // emitted as the last segment.
            if (nImagePos >= text.length) break
            // Positions must not decrease; a position below startPos makes substring throw.
            val sMsg = text.substring(startPos, nImagePos)
            if (sMsg.isNotEmpty()) {
                addChatInfo(ChatInfo.ChatType.InputMsg, sMsg)
            }
            // Type "1" is shown at once as InputPhiz using the image name. Type "0" is requested
            // with ask_chat_image and arrives later as reply_chat_image. Other types are skipped.
            if (imageType == "1") {
                addChatInfo(ChatInfo.ChatType.InputPhiz, mapValue["image$index"]!!)
            } else if (imageType == "0") {

                val sReq =
                    "header:ask_chat_image\u0000image:$imageName\u0000image_pos:$nImagePos\u0000image_type:0"
                GNSocket.SendMsgByStun(clientId, chatIndex, sReq, sReq.length)
            }

            // The placeholder character itself is skipped.
            startPos = nImagePos + 1
            index++
        }

        // Only this last segment is trimmed; the segments before images keep their spaces.
        val sLastMsg = text.substring(startPos).trim()
        if (sLastMsg.isNotEmpty()) {
            addChatInfo(ChatInfo.ChatType.InputMsg, sLastMsg)
        }
    }

    /**
     * Safe to call from any thread because it only posts to MyHandler. Message 1001 does not read
     * arg1.
     */
    fun notifyChatChanged(chatType: ChatInfo.ChatType) {
        val msg = handler.obtainMessage(1001)
        msg.arg1 = chatType.ordinal
        handler.sendMessage(msg)
    }

    /**
     * Answers one ask_chat_image request on a TaskExecutor thread. fileName is the image name the
     * peer asked for, used as the key into pendingImages.
     */
    inner class ChatImageSender(
        private val fileName: String,
        private val imagePos: String,
        private val imageType: String
    ) : Runnable {
        override fun run() {
            var sMsg: String
            // The local fileName shadows the property: it holds the local path, while
            // this.fileName stays the key. The entry is removed before reading, so a second
            // request for the same name sends nothing.
            val fileName: String = pendingImages.get(this.fileName) ?: return
            if (fileName.isEmpty()) return
            pendingImages.remove(this.fileName)
            val imgFile = File(fileName)
            // The whole file is read into one array with a single read call; nread, the number of
            // bytes that call returned, is what is sent.
            val len = imgFile.length().toInt()
            sMsg = "header:reply_chat_image\u0000"
            sMsg += "text: \u0000image:" + this.fileName + '\u0000'
            sMsg += "image_pos:$imagePos\u0000"
            sMsg += "image_type:$imageType\u0000"
            sMsg += "data_length:$len\u0000data:"
            try {
                val dataBuff = ByteArray(len)
                val FileInStream = FileInputStream(imgFile)
                val nread = FileInStream.read(dataBuff, 0, dataBuff.size)
                FileInStream.close()
                GNSocket.SendFileDataByStun(clientId, chatIndex, sMsg, sMsg.length, dataBuff, nread)
            } catch (e: Exception) {
                AppLog.errorWithCause("read file fail:", e)
            }
        }
    }

    /**
     * Sends end_service and then disconnect before finishing. onDestroy later sends another
     * disconnect and removes the activity from ActivityStack a second time.
     */
    fun closeSession() {
        ActivityStack.remove(this)
        var sMsg: String
        sMsg = "header:end_service"
        GNSocket.SendMsgByStun(clientId, chatIndex, sMsg, sMsg.length)
        sMsg = "header:disconnect"
        GNSocket.SendMsgByStun(clientId, chatIndex, sMsg, sMsg.length)
        AppLog.error("disconnect by chat close")
        overridePendingTransition(
            R.anim.vertical_out_old_show,
            R.anim.vertical_out_new_hide
        )
        finish()
    }

    /**
     * A static nested Handler that holds the activity only weakly, so queued messages do not keep
     * a finished activity alive. It runs on the main thread because it is created there. Codes:
     * 1001 refresh, 1002 picked image, 1003 picked file, 1004 peer timeout, 1005 offline, 1006
     * bring the task to the front.
     */
    class MyHandler(activity: ChatActivity) : Handler() {
        private val activityRef: WeakReference<ChatActivity> = WeakReference(activity)

        @SuppressLint("ServiceCast")
        override fun handleMessage(msg: Message) {
            var imageName = ""
            var imageLen = 0
            var inputStream: InputStream? = null
            var cursor: Cursor? = null
            // Once the activity has been collected, every message is dropped.
            if (activityRef.get() == null) return
            val activity = activityRef.get()
            when (msg.what) {
                1001 -> activity?.refreshChatList()
                1003 -> {
                    // Message 1003: a URI that resolves to a local path is sent as a file.
                    // Otherwise its display name and size are read through the content resolver
                    // and its stream is sent.
                    val uri1 = msg.obj as Uri
                    var filePath: String? = DeviceUtils.getFilePathFromUri(activity!!, uri1)
                    if (filePath.isNullOrEmpty()) {
                        try {
                            cursor = activity.contentResolver?.query(uri1, null, null, null, null)
                            if (cursor != null) {
                                val name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                val size = cursor.getColumnIndex(OpenableColumns.SIZE)
                                cursor.moveToFirst()
                                imageLen = cursor.getInt(size)
                                imageName = cursor.getString(name)
                                cursor.close()
                            }
                            // Files over 200 MB get only an alert, and nothing is sent.
                            if (imageLen > FileTransferManager.MAX_FILE_SIZE) {
                                activity.alert("移动端不支持传输超过200M的文件", "信息提示") {}.show()
                                return
                            }
                            inputStream = activity.contentResolver?.openInputStream(uri1)
                        } catch (e: Exception) {
                            AppLog.errorWithCause("find file fail:", e)
                            cursor?.close()
                        }
                        // The stream is sent only with an open stream, a positive size and a
                        // non-empty name; otherwise the attempt is only logged.
                        if ((inputStream == null) || imageLen <= 0 || imageName.length <= 0) {
                            AppLog.error("not find file " + uri1)
                        } else {
                            activity.transFile.sendStream(imageName, imageLen, inputStream)
                        }
                    } else {
                        val sendFile = File(filePath)
                        // A resolved path must be an existing, non-empty regular file, or the user
                        // gets an invalid-file toast.
                        if (!sendFile.exists() || !sendFile.isFile || sendFile.length() <= 0) {
                            Toast.makeText(
                                activity,
                                R.string.chat_send_file_invalid,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            if(sendFile.length() > FileTransferManager.MAX_FILE_SIZE){
                                activity.alert("移动端不支持传输超过200M的文件", "信息提示") {}.show()
                            }else{
                                activity.transFile.sendFile(filePath)
                            }
                        }
                    }
                }

                // Message 1002: an image is sent inline only up to 512 KiB (524288 bytes). For
                // example, a 600 KB image is re-posted as 1003 and sent as a file.
                1002 -> {
                    val uri1 = msg.obj as Uri
                    var filePath: String? = DeviceUtils.getFilePathFromUri(activity!!, uri1)

                    val imageSize = 512 * 1024
                    if (filePath.isNullOrEmpty()) {
                        try {
                            cursor = activity.contentResolver?.query(uri1, null, null, null, null)
                            if (cursor != null) {
                                val name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                val size = cursor.getColumnIndex(OpenableColumns.SIZE)
                                cursor.moveToFirst()
                                imageLen = cursor.getInt(size)
                                imageName = cursor.getString(name)
                                //没有后缀时补上.jpg
                                val location = imageName.indexOf(".");
                                // A display name without any dot gets ".jpg" appended.
                                if(location < 0){
                                    imageName += ".jpg"
                                }
                                cursor.close()
                            }
                            //超过512K的图片改用传文件方式发送
                            if(imageLen > imageSize){
                                Toast.makeText(activity, "图片太大，转用传文件方式发送", Toast.LENGTH_LONG).show()
                                val msg = activity.handler.obtainMessage(1003)
                                msg.obj = uri1
                                activity.handler.sendMessage(msg)
                                return
                            }
                            // Content that has no usable path is copied into the external cache
                            // directory under its display name, so that the inline path below has
                            // a real file to serve.
                            inputStream = activity.contentResolver?.openInputStream(uri1)

                            filePath = activity.externalCacheDir?.path + "/" + imageName
                            var outputStream = FileOutputStream(filePath)
                            try {
                                val buffer = ByteArray(8192)
                                var bytesRead = 0
                                // Copies in 8 KiB chunks until read returns -1, writing only
                                // positive counts.
                                while (bytesRead != -1) {
                                    bytesRead = inputStream?.read(buffer)!!
                                    if (bytesRead > 0) {
                                        outputStream.write(buffer, 0, bytesRead)
                                    }
                                }
                            } finally {
                                outputStream.close()
                                inputStream?.close()
                            }
                        } catch (e: Exception) {
                            AppLog.errorWithCause("find file fail:", e)
                            cursor?.close()
                            inputStream?.close();
                        }
                    }
                    // Stays empty only when no path was resolved and the copy step never assigned
                    // one.
                    if (filePath.isNullOrEmpty()) {
                        return
                    }
                    val imgFile = File(filePath)
                    // This second size check covers images that came with a direct path; cache
                    // copies already passed the check above.
                    val len = imgFile.length().toInt()
                    //超过512K的图片改用传文件方式发送
                    if(len > imageSize){
                        Toast.makeText(activity, "图片太大，转用传文件方式发送", Toast.LENGTH_LONG).show()
                        val msg = activity.handler.obtainMessage(1003)
                        msg.obj = uri1
                        activity.handler.sendMessage(msg)
                    }else{
                        // The image name is the text after the last '/'. It is registered in
                        // pendingImages before the offer is sent, so the peer's ask_chat_image can
                        // find it. The offer carries text " " with image0 at position 0 and type
                        // 0.
                        val nPos = filePath.lastIndexOf('/')
                        if (nPos > 0) {
                            imageName = filePath.substring(nPos + 1)
                            activity.pendingImages[imageName] = filePath

                            var sMsg = "header:chat_message\u0000"
                            sMsg += "time:" + DeviceUtils.getDaysSince1900() + '\u0000';
                            sMsg += "text: \u0000"
                            sMsg += "image0:$imageName\u0000"
                            sMsg += "image_pos0:0\u0000image_type0:0\u0000"
                            sMsg += "font_name:微软雅黑\u0000font_size:16\u0000font_color:0x0"
                            GNSocket.SendMsgByStun(
                                activity.clientId,
                                activity.chatIndex,
                                sMsg,
                                sMsg.length
                            )

                            // The item keeps the bare name, while the ChatInfo's path is set to
                            // the full path right after. The stored record takes the full path as
                            // type 4.
                            val item = ChatInfo.Item()
                            item.setType(2)
                            item.setState(0)
                            item.setProgress(0)
                            item.setFilePath(imageName)
                            val chatInfo =
                                activity.addChatInfo(ChatInfo.ChatType.OutputImg, filePath, item)
                            chatInfo.setFilePath(filePath)
                            ToastUtil.setChatImageBounds(activity, filePath, chatInfo)
                        }
                    }
                }

                // Posted from the timer thread after too long a silence from the peer.
                1004 -> {
                    if (activity != null) {
                        Toast.makeText(activity, "远程连接已经断开，会话即将关闭", Toast.LENGTH_LONG).show()
                    }
                    activity?.overridePendingTransition(
                        R.anim.vertical_out_old_show,
                        R.anim.vertical_out_new_hide
                    )
                    activity?.finish()
                }

                // Posted from the timer thread when the STUN state is not 2.
                1005 -> {
                    if (activity != null) {
                        Toast.makeText(activity, "你已离线，会话即将关闭", Toast.LENGTH_LONG).show()
                    }
                    activity?.overridePendingTransition(
                        R.anim.vertical_out_old_show,
                        R.anim.vertical_out_new_hide
                    )
                    activity?.finish()
                }

                // Posted 300 ms after the overlay button is clicked. It moves the task to the
                // front and repeats every 500 ms until the app is in the foreground, with no limit
                // on attempts.
                1006 -> {
                    val am = activity!!.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
                    am.moveTaskToFront(activity.taskId, 0)
                    if (!DeviceUtils.isAppInForeground(activity))
                    {
                        sendEmptyMessageDelayed(1006, 500)
                    }
                }
                else -> {}
            }
        }
    }

    override fun onKeyboardShown(height: Int) {
        val spCache = getSharedPreferences("sys_variable", Context.MODE_PRIVATE)
        // The saved height is read back by getKeyboardHeight, but only while its cache is still 0.
        spCache.edit().putInt("virtual_keyboard_height", height).apply()
        println("键盘高度=" + height);
        showInputBox()
        // The tool box takes the keyboard's height, and the list scrolls to the end 100 ms later.
        uiHandler.sendEmptyMessageDelayed(200, 100);
    }

    //显示输入框
    fun showInputBox() {
        // The box is sized to the saved keyboard height, which also marks the keyboard as shown,
        // and is then made visible.
        var layoutParams: ConstraintLayout.LayoutParams =
            (boxView.layoutParams as ConstraintLayout.LayoutParams)
        layoutParams.height = getKeyboardHeight();
        boxView.layoutParams = layoutParams;

        boxView.setVisibility(View.VISIBLE);
    }

    override fun onKeyboardHidden(height: Int) {
        keyboardShown = false;
        // When enabled, the input is hidden and the box shrinks to 220 dp but stays visible. When
        // the tool toggle caused the hide, it has already set that size itself.
        if (keyboardHideEnabled) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            val etLabel = (findViewCached(ResourceIds.chatInputId) as EditText)

            imm.hideSoftInputFromWindow(etLabel.windowToken, 0)
            var layoutParams: ConstraintLayout.LayoutParams =
                (boxView.layoutParams as ConstraintLayout.LayoutParams)
            layoutParams.height = DensityUtil.dip2px(this, 220F);
            boxView.layoutParams = layoutParams;
        }
        keyboardHideEnabled = true;
    }

    /**
     * Created on first use by findViewCached and kept for the life of the activity.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Each id is searched with findViewById once and then served from the cache. A null result is
     * stored too, but it is looked up again on the next call.
     */
    fun findViewCached(res: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var obj = viewCache!![res]
        if (obj == null) {
            obj = findViewById<View>(res)
            viewCache!![res] = obj
        }
        return obj
    }

    /**
     * Adds the button as a system overlay window through the application context, using the
     * overlay window type on API 26+ and the system alert type below. Adding it needs overlay
     * permission; a failure is only logged, and floatButton stays set.
     */
    fun showFloatButton() {
        if (!resultPending) {
            return
        }

        floatButton = ImageButton(applicationContext)
        floatButton!!.setBackgroundResource(R.mipmap.ic_log)
        floatButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                DeviceUtils.bringAppToFront(this@ChatActivity);
                handler.sendEmptyMessageDelayed(1006, 300);
            }
        })
        val wm = applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager
        val params = WindowManager.LayoutParams().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 适用于 android 8.0 以上系统
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                // 适用于 android 8.0 以前系统
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            format = PixelFormat.RGBA_8888
            // 设置FLAG_NOT_TOUCH_MODAL不阻塞事件传递到后面的窗口
            flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

            gravity = Gravity.START or Gravity.TOP
        }
        // The default position is the screen's real size minus the icon's decoded size minus 50 px
        // and 350 px. For a 1080x2340 screen and a 144x144 icon this gives x=886, y=1846.
        if (floatX == -1 && floatY == -1) {
            val outSize = Point()
            wm.defaultDisplay.getRealSize(outSize)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeResource(resources, R.mipmap.ic_log, options)
            floatX = outSize.x - options.outWidth - 50
            floatY = outSize.y - options.outHeight - 350
        }

        params.x = floatX
        params.y = floatY
        // 设置悬浮窗口长宽数据
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        try {
            wm.addView(floatButton, params)
        } catch (ex: Exception) {
            AppLog.errorWithCause("add float button fail", ex)
        }
        // Dragging moves the window by the finger's raw offset from the down position. Returning
        // false leaves the event unconsumed, so the click listener still runs.
        floatButton?.setOnTouchListener(object : View.OnTouchListener {
            var downRawX: Int = 0
            var downRawY: Int = 0
            var startParamX: Int = 0
            var startParamY: Int = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downRawX = event.rawX.toInt()
                        downRawY = event.rawY.toInt()
                        startParamX = params.x
                        startParamY = params.y
                    }

                    MotionEvent.ACTION_MOVE -> {
                        var moveX = event.rawX.toInt() - downRawX
                        var moveY = event.rawY.toInt() - downRawY
                        params.x = startParamX + moveX
                        params.y = startParamY + moveY
                        wm.updateViewLayout(floatButton, params)
                    }
                }
                return false
            }
        })
    }

    fun hideFloatButton() {
        if (floatButton != null) {
            // The current on-screen position is saved so that the next showFloatButton places the
            // button in the same spot.
            val location = IntArray(2)
            floatButton!!.getLocationOnScreen(location)
            floatX = location[0]
            floatY = location[1]
            val wm = applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager
            try {
                wm.removeView(floatButton)
                // After removal, the status bar height is subtracted from the saved Y before it is
                // reused as params.y.
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    val statusBarHeight = resources.getDimensionPixelSize(resourceId)
                    floatY -= statusBarHeight
                }
            } catch (ex: Exception) {

            }
            // Cleared whether or not the removal succeeded, so repeated calls do nothing.
            floatButton = null
        }

    }
}
