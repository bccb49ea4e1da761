/*
 * Robolectric tests of the chat screen for client c1 at index 3. TestPeer injects socket messages
 * and claims the ones the screen sends. The tests cover sending and storing text, splitting
 * received text around pictures and fetching them, offering picked pictures, malformed messages,
 * shakes, clearing, and paging stored history. Each test gets a fresh screen from the field
 * initializers, and tearDown destroys the screen and closes the peer.
 */
package com.aldaza.javavncsrv

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.AbsListView
import app.chat.ChatRecord
import app.chat.ChatRecordStore
import com.aldaza.javavncsrv.util.ChatInfo.ChatType
import com.aldaza.javavncsrv.util.RoundCornerImageView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val peer = TestPeer()
    /**
     * A var, so a test can destroy the screen and open a new one for the same client.
     */
    private var controller = openChat()
    /**
     * A getter, so chat refers to the new activity once controller is replaced.
     */
    private val chat get() = controller.get()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        controller.destroy()
        peer.close()
    }

    /**
     * Using Long.MAX_VALUE as the bound returns up to 50 stored c1 records, whatever their time.
     */
    private fun stored() = ChatRecordStore.getInstance(chat).queryMessagesBefore("c1", Long.MAX_VALUE, 50)

    @Test
    fun sendTextShowsStoresAndSends() {
        // Sending with an empty input adds no row and sends nothing, as the single row and the
        // empty headers list below confirm.
        chat.findViewById<View>(R.id.chat_send).performClick()
        chat.inputView.setText("你好")
        chat.findViewById<View>(R.id.chat_send).performClick()
        idleFor(100)
        assertEquals(listOf(ChatType.OutputMsg), chat.rows().map { it.chatType })
        assertTrue(chat.rowView(0).texts().contains("你好"))
        val sent = peer.expect("chat_message")
        assertEquals("你好", sent.fields["text"])
        assertEquals("c1", sent.clientId)
        assertEquals(3, sent.index)
        // time is the days-since-1900 value, which for a current clock is well above 45000.
        assertTrue(sent.fields["time"]!!.toDouble() > 45000)
        assertEquals(listOf("你好"), stored().map { it.message })
        assertEquals(emptyList<String?>(), peer.headers())
    }

    @Test
    fun receivedTextIsCutAroundPicturesAndPictureIsFetched() {
        // image_pos gives the index of each '#', here 2 and 5 in "ab#cd#ef". The '#' signs split
        // the text, and the trailing spaces are dropped.
        peer.send("c1", 3, "header:chat_message", "text:ab#cd#ef  ", "image0:p.png", "image_type0:0",
            "image_pos0:2", "image1:face/1.gif", "image_type1:1", "image_pos1:5")
        waitUntil("rows") { chat.rows().size == 4 }
        // The type 1 picture becomes its own row in place, with its name as the text. The type 0
        // picture is fetched rather than shown at once.
        assertEquals(listOf("ab", "cd", "face/1.gif", "ef"), chat.rows().map { it.msg })
        assertEquals(ChatType.InputPhiz, chat.rows()[2].chatType)
        chat.rowView(2)
        // The request names the picture and its position in the text.
        val ask = peer.expect("ask_chat_image")
        assertEquals("p.png", ask.fields["image"])
        assertEquals("2", ask.fields["image_pos"])

        val picture = png(40, 30)
        // The reply carries the bytes after the header, and data_length gives their count.
        peer.send("c1", 3, "header:reply_chat_image", "image:p.png", "data_length:${picture.size}", data = picture)
        waitUntil("picture row") { chat.rows().size == 5 }
        // The picture is saved in the chat's file folder as "c1_" plus its name.
        assertArrayEquals(picture, File(chat.fileDir + "c1_p.png").readBytes())
        val image = chat.rowView(4).findViewById<RoundCornerImageView>(R.id.chat_from_img)
        assertEquals(View.VISIBLE, image.visibility)
        // The 40 px picture keeps its own width in the row.
        assertEquals(40, image.layoutParams.width)
        val record = stored().first()
        // Stored as message type 3, the same type the history test uses for a stored picture.
        assertEquals(3, record.messageType)
        assertEquals(40, record.imageWidth)

        // Once the screen is paused, an incoming message also posts notification id 8.
        controller.pause()
        peer.send("c1", 3, "header:chat_message", "text:在吗")
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil("notification") { shadowOf(notifications).getNotification(8) != null }
    }

    @Test
    fun pickedPictureIsOfferedThenSentOnceAndLargeOneGoesAsFile() {
        // Read permission is granted first. The picker is the ACTION_PICK on the external images
        // Uri that DeviceUtils.openImagePicker builds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.tool_picture_image).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "shot.png").apply { writeBytes(png(40, 30)) }
        // The result is a file: Uri, which DeviceUtils.getFilePathFromUri reads directly.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // Picking sends an offer naming the file, as type 0, before any bytes go out.
        val offer = peer.expect("chat_message")
        assertEquals("shot.png", offer.fields["image0"])
        assertEquals("0", offer.fields["image_type0"])
        waitUntil("picture row") { chat.rows().size == 1 }
        assertEquals(ChatType.OutputImg, chat.rows()[0].chatType)
        assertEquals(40, chat.rowView(0).findViewById<View>(R.id.chat_send_image).layoutParams.width)

        peer.send("c1", 3, "header:ask_chat_image", "image:shot.png", "image_pos:0", "image_type:0")
        // The bytes go out only when the peer asks for them.
        val reply = peer.expect("reply_chat_image")
        assertArrayEquals(file.readBytes(), reply.data)
        peer.send("c1", 3, "header:ask_chat_image", "image:shot.png", "image_pos:0", "image_type:0")
        // A second ask for the same picture gets no reply.
        assertEquals(emptyList<String?>(), peer.headers())

        chat.findViewById<View>(R.id.tool_picture_image).performClick()
        // This 600 KiB file of zeros is offered as a file transfer with file_size 614400, not as a
        // picture.
        val big = File(RuntimeEnvironment.getApplication().cacheDir, "big.png").apply { writeBytes(ByteArray(600 * 1024)) }
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(big)))
        assertEquals("${600 * 1024}", peer.expect("trans_file?").fields["file_size"])
    }

    @Test
    fun chatMessageEdgesAndPictureNamesOutsideTheFolder() {
        // A picture at position 0 leaves the row "x" and is still requested.
        peer.send("c1", 3, "header:chat_message", "text:#x", "image0:a.png", "image_type0:0", "image_pos0:0")
        // Position 5 lies past the end of "ab ", so the row "ab" is kept and b.png is never
        // requested.
        peer.send("c1", 3, "header:chat_message", "text:ab ", "image0:b.png", "image_type0:0", "image_pos0:5")
        // Text made only of spaces adds no row.
        peer.send("c1", 3, "header:chat_message", "text:   ")
        assertEquals("a.png", peer.expect("ask_chat_image").fields["image"])
        assertEquals(listOf("x", "ab"), chat.rows().map { it.msg })
        // A name with ../ parts is rejected, giving no reply, no row, and no file two levels above
        // the chat folder.
        peer.send("c1", 3, "header:reply_chat_image", "image:../../../escape.png", "data_length:4", data = ByteArray(4))
        assertEquals(emptyList<String?>(), peer.headers())
        assertEquals(2, chat.rows().size)
        assertTrue(File(chat.fileDir).parentFile!!.parentFile!!.listFiles()!!.none { it.name.contains("escape") })
    }

    @Test
    fun shakeGoesBothWays() {
        // This tool button sends chat_shake.
        chat.findViewById<View>(R.id.tool_wenjian_image).performClick()
        peer.expect("chat_shake")
        peer.send("c1", 3, "header:chat_shake")
        waitUntil("shake rows") { chat.rows().size == 2 }
        assertTrue(chat.rowView(0).texts().contains("你发送了一个窗口抖动"))
        assertTrue(chat.rowView(1).texts().contains("对方发送了一个窗口抖动"))
        // The incoming shake also starts the vibrator.
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
    }

    @Test
    fun clearKeepsWaitingTransfersOnly() {
        chat.inputView.setText("hi")
        chat.findViewById<View>(R.id.chat_send).performClick()
        // Two incoming offers arrive, and cancelling 8 makes the third row an
        // InputFileCancellation.
        peer.send("c1", 3, "header:trans_file?", "id:7", "file_name:a.txt", "file_size:10", "source_file:a.txt")
        peer.send("c1", 3, "header:trans_file?", "id:8", "file_name:b.txt", "file_size:10", "source_file:b.txt")
        peer.send("c1", 3, "header:cancel_send_file", "id:8")
        waitUntil("rows") { chat.rows().size == 3 && chat.rows()[2].chatType == ChatType.InputFileCancellation }
        chat.findViewById<View>(R.id.chat_clear).performClick()
        idleFor(50)
        // Clearing drops the sent text and the cancelled transfer and keeps only transfer 7, which
        // is still waiting.
        assertEquals(listOf(7), chat.rows().map { it.id })
    }

    @Test
    fun reopenedChatShowsNewestHistoryAndLoadsOlderAtTop() {
        val store = ChatRecordStore.getInstance(chat)
        for (i in 1..25) {
            // Odd i stores type 2 and even i type 1, at times 1000 to 25000.
            store.insertMessage(ChatRecord().apply { chatRoomJid = "c1"; message = "m$i"; messageTime = 1000L * i; messageType = 1 + i % 2 })
        }
        // A record of another client must not appear.
        store.insertMessage(ChatRecord().apply { chatRoomJid = "c2"; message = "other"; messageTime = 500; messageType = 1 })
        val picture = File(app.cacheDir, "old.png").apply { writeBytes(png(40, 30)) }
        // The newest record is a picture with a stored size of 40 x 30.
        store.insertMessage(ChatRecord().apply { chatRoomJid = "c1"; messageTime = 26000; messageType = 3; filePath = picture.path; imageWidth = 40; imageHeight = 30 })
        controller.destroy()
        controller = openChat()
        // The first page holds the 20 newest c1 rows, oldest first: m7 to m25, then the picture
        // row, whose text is empty.
        assertEquals((7..25).map { "m$it" } + "", chat.rows().map { it.msg })
        assertEquals(ChatType.InputImg, chat.rows()[19].chatType)
        val old = chat.rowView(19)
        assertEquals(40, old.findViewById<View>(R.id.chat_from_img).layoutParams.width)
        assertTrue(old.findViewById<android.widget.TextView>(R.id.chat_from_label).text.startsWith("小王"))
        // A picture row hides its text view.
        assertEquals(View.GONE, old.findViewById<View>(R.id.chat_from_msg).visibility)
        // m7 has type 2 and shows as OutputMsg; m8 has type 1 and shows as InputMsg.
        assertEquals(listOf(ChatType.OutputMsg, ChatType.InputMsg), chat.rows().take(2).map { it.chatType })
        // Scrolling to the top and going idle loads the six older records above the first page.
        chat.list().setSelection(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shadowOf(chat.list()).onScrollListener.onScrollStateChanged(chat.list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        assertEquals((1..25).map { "m$it" } + "", chat.rows().map { it.msg })
    }
}
