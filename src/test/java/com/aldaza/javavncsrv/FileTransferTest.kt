/*
 * Exercises file transfer in both directions through ChatActivity. To send, pickFile presses the
 * tool button and answers the GET_CONTENT pick with a uri. The peer then gets a trans_file? offer
 * and pulls data with receive_file_data, each answer holding at most 8192 bytes from the asked
 * position. To receive, offer sends trans_file? and waits for a new row, chunk pushes
 * send_file_data, and the activity asks for the next position and writes under chat.fileDir.
 * TestFiles serves a content uri with a name and size but no path. Each test ends by checking row
 * states, row texts and the stored chat records.
 */
package com.aldaza.javavncsrv

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import app.chat.ChatRecordStore
import com.aldaza.javavncsrv.util.ChatInfo.ChatType
import com.aldaza.javavncsrv.util.ChatInfo.TransFileState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** A document provider that gives a name and a size but no file path. */
class TestFiles : ContentProvider() {
    companion object {
        /**
         * Companion fields are shared by every provider instance. Tests must set them before the
         * provider is queried or opened.
         */
        var file: File? = null
        /**
         * Reported by query independently of the real file length, so a test can claim 300 MiB
         * without writing such a file.
         */
        var size = 0L
    }

    override fun onCreate() = true
    /**
     * Every query, whatever its uri or projection, returns a single row named notes.txt with the
     * current size.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("notes.txt", size)) }
    /**
     * Opens the companion file read-only for any uri.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    private val peer = TestPeer()
    private val controller = openChat()
    private val chat = controller.get()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 20000 bytes patterned by index times 7, so a chunk taken from the wrong offset would not
     * match. 20000 splits into chunks of 8192 + 8192 + 3616.
     */
    private val bytes = ByteArray(20000) { (it * 7).toByte() }

    @After
    fun tearDown() {
        controller.destroy()
        peer.close()
    }

    /** The file button and the picker's result; returns the id of the offer the peer gets. */
    private fun pickFile(uri: Uri): String {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.tool_camera_image).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Throws if the offer carries no id field.
        return peer.expect("trans_file?").fields["id"]!!
    }

    /**
     * Writes the bytes into the cache directory and picks them by a file uri, so this source has a
     * real path, unlike TestFiles.
     */
    private fun pickBytes() = pickFile(Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeBytes(bytes) }))

    private fun ask(id: String, position: Int): ByteArray? {
        peer.send("c1", 3, "header:receive_file_data", "id:$id", "position:$position")
        // The predicate skips send_file_data answers for other ids; the returned payload is the
        // chunk's bytes.
        return peer.expect("send_file_data") { it.fields["id"] == id }.data
    }

    private fun offer(id: Int, name: String = "report.pdf", size: Long = 10000) {
        val before = chat.rows().size
        peer.send("c1", 3, "header:trans_file?", "id:$id", "file_name:$name", "file_size:$size", "source_file:C:\\$name")
        // Waits until the offer has added a row, so the row lookups that follow find it.
        waitUntil("offer row") { chat.rows().size > before }
    }

    /**
     * length defaults to the payload size but can be given separately, so a test can send a
     * data_length that disagrees with the bytes.
     */
    private fun chunk(id: Int, position: Long, data: ByteArray, length: Int = data.size) =
        peer.send("c1", 3, "header:send_file_data", "id:$id", "position:$position", "data_length:$length", "data:", data = data)

    private fun row(id: Int) = chat.rows().first { it.id == id }

    /**
     * Reads up to 50 stored records for c1 before Long.MAX_VALUE, that is, the newest ones.
     */
    private fun stored() = ChatRecordStore.getInstance(chat).queryMessagesBefore("c1", Long.MAX_VALUE, 50)

    @Test
    fun pickedFileIsOfferedAndSentInChunks() {
        val id = pickBytes()
        assertEquals(TransFileState.Send_Wait_Accept, row(id.toInt()).state)
        var position = 0
        // Asks at 0, 8192 and 16384, and the last answer holds 20000 − 16384 = 3616 bytes, so the
        // loop ends at exactly 20000.
        while (position < bytes.size) {
            val data = ask(id, position)!!
            assertArrayEquals(bytes.copyOfRange(position, minOf(position + 8192, bytes.size)), data)
            position += data.size
        }
        peer.send("c1", 3, "header:receive_file_ok", "id:$id")
        waitUntil("finished") { row(id.toInt()).state == TransFileState.Send_Finish }
        assertEquals(20000L, row(id.toInt()).transferredSize())
        assertTrue(chat.rowView(0).texts().contains("已完成"))
        assertEquals(2, stored().single { it.messageType == 6 }.fileLoadState)
    }

    @Test
    fun contentWithoutPathIsStreamedAndOver200MbIsRefused() {
        TestFiles.file = File(app.cacheDir, "doc").apply { writeBytes(bytes) }
        TestFiles.size = bytes.size.toLong()
        Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
        val id = pickFile(Uri.parse("content://test.files/doc"))
        // A content uri without a path is still streamed, and the second ask returns bytes 8192 to
        // 16384.
        assertArrayEquals(bytes.copyOfRange(0, 8192), ask(id, 0))
        assertArrayEquals(bytes.copyOfRange(8192, 16384), ask(id, 8192))

        // 300 MiB is over the limit, so an alert is shown and no offer reaches the peer.
        TestFiles.size = 300L * 1024 * 1024
        chat.findViewById<View>(R.id.tool_camera_image).performClick()
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://test.files/doc")))
        idleFor(100)
        assertEquals("移动端不支持传输超过200M的文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(emptyList<String?>(), peer.headers())
    }

    @Test
    fun offeredFileIsAcceptedWrittenAndOpened() {
        // A 12000-byte file already sits at the target name. After the transfer it holds exactly
        // the 10000 received bytes, so it is overwritten, not appended to.
        File(chat.fileDir + "report.v2.txt").writeBytes(ByteArray(12000))
        offer(7, "report.v2.txt")
        assertEquals(TransFileState.Recv_Wait_Accept, row(7).state)
        chat.rowView(0).findViewById<View>(R.id.chat_from_file_accept).performClick()
        // Accepting asks for position 0. After the 8192-byte chunk it asks for 8192, and after the
        // final 1808 bytes it sends receive_file_ok.
        assertEquals("0", peer.expect("receive_file_data").fields["position"])
        chunk(7, 0, bytes.copyOfRange(0, 8192))
        assertEquals("8192", peer.expect("receive_file_data").fields["position"])
        chunk(7, 8192, bytes.copyOfRange(8192, 10000))
        peer.expect("receive_file_ok")
        assertArrayEquals(bytes.copyOfRange(0, 10000), File(chat.fileDir + "report.v2.txt").readBytes())

        waitUntil("finished") { row(7).state == TransFileState.Recv_Finish }
        val view = chat.rowView(0)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.chat_from_file_open).visibility)
        view.findViewById<View>(R.id.chat_from_file_open).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("text/*", open.type)
        assertEquals("com.aldaza.javavncsrv.fileProvider", open.data!!.authority)
        val record = stored().single { it.messageType == 5 }
        assertEquals(2, record.fileLoadState)
        assertEquals("report.v2.txt", record.fileName)
    }

    @Test
    fun cancelsAndFailuresReachBothSides() {
        val sent = pickBytes()
        chat.rowView(0).findViewById<View>(R.id.chat_send_file_cancle).performClick()
        assertEquals(sent, peer.expect("cancel_send_file").fields["id"])
        offer(7)
        chat.rowView(1).findViewById<View>(R.id.chat_from_file_cancle).performClick()
        assertEquals("7", peer.expect("cancel_receive_file").fields["id"])
        idleFor(50)
        assertTrue(chat.rowView(0).texts().contains("已取消"))
        assertEquals(TransFileState.Recv_User_Cancel, row(7).state)
        // A chunk arriving after the user cancelled is answered with receive_file_fail, and the
        // row stays Recv_User_Cancel.
        chunk(7, 0, bytes.copyOfRange(0, 8192))
        assertEquals("7", peer.expect("receive_file_fail").fields["id"])
        assertEquals(TransFileState.Recv_User_Cancel, row(7).state)

        offer(8)
        // A remote cancel of an incoming file and a refuse_trans of an outgoing one both turn the
        // row into InputFileCancellation.
        peer.send("c1", 3, "header:cancel_send_file", "id:8")
        val refused = pickBytes()
        peer.send("c1", 3, "header:refuse_trans", "id:$refused")
        waitUntil("remote cancels") { row(8).chatType == ChatType.InputFileCancellation && row(refused.toInt()).chatType == ChatType.InputFileCancellation }
        assertTrue(chat.rowView(2).texts().contains("对方已取消"))

        offer(9)
        // A remote send_file_fail marks the incoming row Recv_Fail, and a remote receive_file_fail
        // marks the outgoing row Send_Fail.
        peer.send("c1", 3, "header:send_file_fail", "id:9")
        val failed = pickBytes()
        peer.send("c1", 3, "header:receive_file_fail", "id:$failed")
        waitUntil("failures") { row(9).state == TransFileState.Recv_Fail && row(failed.toInt()).state == TransFileState.Send_Fail }

        // Data for an unknown id 99 and an ask for an unknown id 98 are each answered with a
        // failure for that id.
        chunk(99, 0, ByteArray(10))
        assertEquals("99", peer.expect("receive_file_fail").fields["id"])
        peer.send("c1", 3, "header:receive_file_data", "id:98", "position:0")
        assertEquals("98", peer.expect("send_file_fail").fields["id"])
        val vanishing = pickBytes()
        // Deleting the source after the offer makes the next ask fail with send_file_fail, and the
        // row shows the failure text.
        File(app.cacheDir, "notes.txt").delete()
        peer.send("c1", 3, "header:receive_file_data", "id:$vanishing", "position:0")
        assertEquals(vanishing, peer.expect("send_file_fail").fields["id"])
        assertTrue(chat.shownRow(row(vanishing.toInt())).texts().contains("传输失败"))
    }

    @Test
    fun badChunksFolderAndOversizeOffersAreRefused() {
        // Three bad chunks against a 10000-byte offer: position −1; data_length 20 with only 10
        // bytes; and 9995 + 10 = 10005, past the end. Each one fails the transfer.
        for ((id, position, length) in listOf(Triple(11, -1L, 10), Triple(12, 0L, 20), Triple(13, 9995L, 10))) {
            offer(id)
            chunk(id, position, ByteArray(10), length)
            assertEquals("$id", peer.expect("receive_file_fail").fields["id"])
            assertEquals(TransFileState.Recv_Fail, row(id).state)
            assertTrue(chat.shownRow(row(id)).texts().contains("传输失败"))
        }
        // The name "../../evil.txt" lands as evil.txt directly in fileDir, so the directory parts
        // of a remote name are dropped.
        offer(14, "../../evil.txt", 4)
        chunk(14, 0, byteArrayOf(1, 2, 3, 4))
        peer.expect("receive_file_ok")
        assertTrue(File(chat.fileDir + "evil.txt").exists())

        // Folder offers are always refused.
        peer.send("c1", 3, "header:trans_folder?", "id:15", "file_name:dir")
        assertEquals("15", peer.expect("refuse_trans").fields["id"])
        // 200 MiB + 1 byte is refused and adds no row, so the limit admits exactly 200 MiB.
        peer.send("c1", 3, "header:trans_file?", "id:16", "file_name:big", "file_size:${200L * 1024 * 1024 + 1}")
        assertEquals("16", peer.expect("refuse_trans").fields["id"])
        assertTrue(chat.rows().none { it.id == 16 })
    }

    @Test
    fun resumedSendsStartAtTheAskedPosition() {
        val id = pickBytes()
        // A first ask at 16384 returns the last 3616 bytes, and progress reads 20000. Progress
        // follows position plus length, not the sum of bytes sent.
        assertArrayEquals(bytes.copyOfRange(16384, 20000), ask(id, 16384))
        waitUntil("progress") { row(id.toInt()).transferredSize() == 20000L }

        TestFiles.file = File(app.cacheDir, "doc").apply { writeBytes(bytes) }
        TestFiles.size = bytes.size.toLong()
        Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
        val stream = pickFile(Uri.parse("content://test.files/doc"))
        // A streamed content source also starts at the asked position, skipping the first 8192
        // bytes.
        assertArrayEquals(bytes.copyOfRange(8192, 16384), ask(stream, 8192))
    }
}
