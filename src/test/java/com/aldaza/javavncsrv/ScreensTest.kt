/*
 * Robolectric tests that check four pieces on their own. They cover the contact web page and its
 * download handling, the help screen's sections that open and close, OnlyView's one-visible-child
 * switching, and ChatRecordStore's paging by room and time. Each test builds its subject directly
 * and reads shadow state, such as the last loaded URL, the next started intent or main-looper
 * time, rather than anything drawn. The store test calls resetSingletons first, so rows from an
 * earlier test's store cannot leak in.
 */
package com.aldaza.javavncsrv

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import app.chat.ChatRecord
import app.chat.ChatRecordStore
import com.aldaza.javavncsrv.util.OnlyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun contactPageLoadsAndHandsDownloadsToAViewer() {
        val page = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val web = page.findViewById<WebView>(R.id.webview)
        assertEquals("https://m.vendor.example/touchUs.php", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // An ordinary URL handed to the download listener must come out as an ACTION_VIEW intent
        // carrying the same URL as its data.
        shadowOf(web).downloadListener.onDownloadStart("https://m.vendor.example/a.pdf", "", "", "application/pdf", 10)
        val viewer = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("https://m.vendor.example/a.pdf", viewer.dataString)
        // From here on, starting an intent that no activity matches throws, so the blob: download
        // below passes only if the page does not start such an intent unhandled.
        shadowOf(page.application).checkActivities(true)
        shadowOf(web).downloadListener.onDownloadStart("blob:https://m.vendor.example/1", "", "", "application/pdf", 10)
        page.findViewById<View>(R.id.title_back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun helpSectionsOpenAndClose() {
        val help = Robolectric.buildActivity(Help::class.java).setup().get()
        val content = help.findViewById<View>(R.id.id11)
        // The first click opens section id1: its content id11 shows, image1 turns to 90 degrees
        // and viewxi hides; a second click undoes all three.
        help.findViewById<View>(R.id.id1).performClick()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(90f, help.findViewById<View>(R.id.image1).rotation)
        assertEquals(View.GONE, help.findViewById<View>(R.id.viewxi).visibility)
        help.findViewById<View>(R.id.id1).performClick()
        assertEquals(View.GONE, content.visibility)
        assertEquals(View.VISIBLE, help.findViewById<View>(R.id.viewxi).visibility)
        // Sections open independently: opening id2 and then id3 leaves both id22 and id33 visible.
        help.findViewById<View>(R.id.id2).performClick()
        help.findViewById<View>(R.id.id3).performClick()
        assertEquals(View.VISIBLE, help.findViewById<View>(R.id.id22).visibility)
        assertEquals(View.VISIBLE, help.findViewById<View>(R.id.id33).visibility)
        help.findViewById<View>(R.id.title_back).performClick()
        assertTrue(help.isFinishing)
    }

    @Test
    fun onlyViewShowsOneChildWithOrWithoutGrowing() {
        val context = RuntimeEnvironment.getApplication()
        val box = OnlyView(context, null)
        val children = List(3) { View(context).also { box.addView(it) } }
        // setChildView leaves exactly the given child VISIBLE and sets every other child GONE.
        box.setChildView(children[1])
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), children.map { it.visibility })
        // The animated switch shows the child at alpha 0 and needs main-looper time to reach alpha
        // 1 and scale 1; 400 ms of idling is enough.
        box.setChildViewWithAnimal(children[2])
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), children.map { it.visibility })
        assertEquals(0f, children[2].alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(1f, children[2].alpha)
        assertEquals(1f, children[2].scaleX)
        box.setChildView(children[1])
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), children.map { it.visibility })
        assertEquals(children[1], box.childView)
        // When OnlyView is inflated from a layout, childView starts as its first child.
        val inflated = LayoutInflater.from(context).inflate(R.layout.activity_chat, null).findViewById<OnlyView>(R.id.box_view)
        assertEquals(inflated.getChildAt(0), inflated.childView)
    }

    @Test
    fun storePagesBeforeATimePerRoomAndUpdatesFilesByTime() {
        resetSingletons()
        val store = ChatRecordStore.getInstance(RuntimeEnvironment.getApplication())
        // Four c1 rows at 100 to 400 and one c2 row at 300 let the query show both the room filter
        // and the time bound.
        for ((room, time) in listOf("c1" to 100L, "c1" to 200L, "c1" to 300L, "c1" to 400L, "c2" to 300L)) {
            store.insertMessage(ChatRecord().apply { chatRoomJid = room; messageTime = time; message = "$room@$time" })
        }
        // Only rows strictly before 400 in room c1, newest first, up to 2: so 300 and 200, but not
        // 400 or c2's 300.
        assertEquals(listOf(300L, 200L), store.queryMessagesBefore("c1", 400, 2).map { it.messageTime })
        // A null room gives an empty list, not every room's rows.
        assertEquals(emptyList<ChatRecord>(), store.queryMessagesBefore(null, 400, 2))
        // Rows are matched by messageTime 200, and the size passed as text "9" is read back as the
        // number 9.
        store.updateFileInfo(200, "/d/f.txt", 2, "9", "f.txt")
        val rows = store.queryMessagesBefore("c1", 500, 10).associateBy { it.messageTime }
        assertEquals("f.txt", rows[200]!!.fileName)
        assertEquals(2, rows[200]!!.fileLoadState)
        assertEquals(9L, rows[200]!!.fileSize)
        // Row 100 was not matched by the update and keeps load state 0.
        assertEquals(0, rows[100]!!.fileLoadState)
    }
}
