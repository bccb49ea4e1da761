package com.aldaza.javavncsrv

import android.os.Looper
import app.chat.ChatRecordStore
import app.chat2.RequestManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** A frame as the peer sees it. */
class Frame(val clientId: String, val index: Int, val fields: Map<String, String>, val data: ByteArray?) {
    val header get() = fields["header"]
}

/**
 * The support agent's side: a ServerSocket on 127.0.0.1 in the GNSocket stand-in's frame format,
 * with gnsocket.peer pointed at it.
 */
class TestPeer : Closeable {
    private val server = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
    private var socket: Socket? = null
    private lateinit var output: DataOutputStream
    val received = CopyOnWriteArrayList<Frame>()

    init {
        System.setProperty("gnsocket.peer", "127.0.0.1:${server.localPort}")
        resetSingletons()
    }

    /** Takes the app's connection; the app connects on its first use of GNSocket. */
    private fun connection(): DataOutputStream {
        if (socket == null) {
            server.soTimeout = 5000
            val accepted = server.accept()
            socket = accepted
            output = DataOutputStream(accepted.getOutputStream())
            Thread {
                val input = DataInputStream(accepted.getInputStream())
                try {
                    while (true) {
                        val clientId = input.readUTF()
                        val index = input.readInt()
                        val text = ByteArray(input.readInt()).also { input.readFully(it) }
                        val len = input.readInt()
                        val data = if (len < 0) null else ByteArray(len).also { input.readFully(it) }
                        val fields = String(text, Charsets.UTF_8).split('\u0000')
                            .filter { it.contains(':') }
                            .associate { it.substringBefore(':') to it.substringAfter(':') }
                        received.add(Frame(clientId, index, fields, data))
                    }
                } catch (e: Exception) {
                }
            }.apply { isDaemon = true }.start()
        }
        return output
    }

    fun send(clientId: String, index: Int, vararg fields: String, data: ByteArray? = null) {
        val out = connection()
        val text = fields.joinToString("\u0000").toByteArray(Charsets.UTF_8)
        out.writeUTF(clientId)
        out.writeInt(index)
        out.writeInt(text.size)
        out.write(text)
        out.writeInt(data?.size ?: -1)
        if (data != null) out.write(data)
        out.flush()
    }

    /** Waits, running the main looper, for the first frame with this header that [match] accepts. */
    fun expect(header: String, match: (Frame) -> Boolean = { true }): Frame {
        connection()
        val found = waitFor("frame $header") { received.firstOrNull { it.header == header && match(it) } }
        received.remove(found)
        return found
    }

    fun headers(): List<String?> {
        connection()
        idleFor(300)
        return received.map { it.header }
    }

    override fun close() {
        socket?.close()
        server.close()
        System.clearProperty("gnsocket.peer")
    }
}

/** Runs the main looper until [condition] holds, for at most 10 s. */
fun waitUntil(what: String, timeout: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Runs the main looper until [get] gives a value, and returns it. */
fun <T : Any> waitFor(what: String, get: () -> T?): T {
    var found: T? = null
    waitUntil(what) { found = get(); found != null }
    return found!!
}

fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The app and FileProvider keep these for the process; each test starts with new ones. */
fun resetSingletons() {
    ChatRecordStore.instance = null
    (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
    RequestManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** A solid w x h PNG. */
fun png(width: Int, height: Int): ByteArray {
    fun chunk(out: java.io.ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
        DataOutputStream(out).apply { writeInt(data.size); write(type.toByteArray()); write(data); writeInt(crc.value.toInt()) }
    }
    val raw = java.io.ByteArrayOutputStream()
    repeat(height) { raw.write(0); repeat(width) { raw.write(byteArrayOf(40, 120, -56)) } }
    val out = java.io.ByteArrayOutputStream()
    out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    val header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array()
    chunk(out, "IHDR", header)
    chunk(out, "IDAT", java.io.ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray())
    chunk(out, "IEND", ByteArray(0))
    return out.toByteArray()
}

/** Opens the chat as MainActivity does, with the peer c1 on index 3. */
fun openChat(version: String = "5.4.0.0", before: (ChatActivity) -> Unit = {}): org.robolectric.android.controller.ActivityController<ChatActivity> {
    val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChatActivity::class.java)
        .putExtra("clientid", "c1").putExtra("chatindex", 3).putExtra("username", "小王")
        .putExtra("companyname", "ACME").putExtra("version", version)
    return org.robolectric.Robolectric.buildActivity(ChatActivity::class.java, intent).also { before(it.get()) }.setup()
}

fun ChatActivity.list(): android.widget.ListView = findViewById(R.id.chat_list)

/** The chat rows as the list shows them. */
fun ChatActivity.rows(): List<com.aldaza.javavncsrv.util.ChatInfo> =
    (0 until list().adapter.count).map { list().adapter.getItem(it) as com.aldaza.javavncsrv.util.ChatInfo }

/** The row view the list builds for [position]. */
fun ChatActivity.rowView(position: Int): android.view.View = list().adapter.getView(position, null, list())

/** The row view the list shows now for [info]. */
fun ChatActivity.shownRow(info: com.aldaza.javavncsrv.util.ChatInfo): android.view.View =
    list().getChildAt(rows().indexOf(info) - list().firstVisiblePosition)

/** All text a row view shows. */
fun android.view.View.texts(): String = when (this) {
    is android.widget.TextView -> text.toString()
    is android.view.ViewGroup -> (0 until childCount).joinToString("|") { getChildAt(it).texts() }
    else -> ""
}

/** The auth code the API expects: lowercase hex MD5. */
fun md5(text: String) = java.security.MessageDigest.getInstance("MD5").digest(text.toByteArray())
    .joinToString("") { "%02x".format(it) }
