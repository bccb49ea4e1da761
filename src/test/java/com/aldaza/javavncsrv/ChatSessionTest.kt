/*
 * Drives ChatActivity under Robolectric against a TestPeer that plays the remote side: a test
 * sends header and field strings and checks what the activity sends back, whether it finishes, and
 * which toasts and dialogs appear. ManualTimer keeps the heartbeat TimerTask instead of scheduling
 * it. tickAfterSilence backdates the private lastActiveTime by reflection and then runs one
 * heartbeat check when the test chooses. JUnit builds a fresh instance per test, so every test
 * gets its own peer, timer and activity, and tearDown destroys the activity before closing the
 * peer.
 */
package com.aldaza.javavncsrv

import android.app.AlertDialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import app.chat2.DensityUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Timer
import java.util.TimerTask

/** Keeps the chat's heartbeat task so that a test runs it at its own time. */
class ManualTimer : Timer() {
    /**
     * lateinit, so reading it before the activity has scheduled its heartbeat throws instead of
     * returning a stale task.
     */
    lateinit var task: TimerTask
    /**
     * Only this fixed-delay overload is intercepted. The task is stored and never run by the timer
     * itself, and a later call replaces it.
     */
    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        this.task = task
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatSessionTest {
    private val peer = TestPeer()
    private val timer = ManualTimer()
    /**
     * The lambda gives the activity this ManualTimer as its heartbeatTimer, so the heartbeat task
     * ends up in timer.task.
     */
    private val controller = openChat { it.heartbeatTimer = timer }
    private val chat = controller.get()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        controller.destroy()
        peer.close()
    }

    /** Runs the heartbeat task as if the peer had been silent for [millis]. */
    private fun tickAfterSilence(millis: Long) {
        // lastActiveTime is private, hence the reflective write; now minus millis makes the task
        // see exactly that much silence.
        ChatActivity::class.java.getDeclaredField("lastActiveTime").apply { isAccessible = true }
            .set(chat, System.currentTimeMillis() - millis)
        timer.task.run()
        idleFor(50)
    }

    private fun answerLatestDialog(button: Int) {
        // The cast throws if no dialog has been shown yet, which fails the test at this step.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(button).performClick()
        idleFor(50)
    }

    @Test
    fun peerMessagesAreAnsweredAndDisconnectCloses() {
        // A heartbeat without a repaly field is answered with a heartbeat2 whose repaly is "1".
        // One that already carries repaly:1 gets no answer, as the empty headers list below
        // confirms.
        peer.send("c1", 3, "header:heartbeat2", "index:5")
        assertEquals("1", peer.expect("heartbeat2").fields["repaly"])
        peer.send("c1", 3, "header:heartbeat2", "index:6", "repaly:1")
        peer.send("c1", 3, "header:free_service?", "id:4")
        assertEquals("4", peer.expect("accept_free_service").fields["id"])
        peer.send("c1", 3, "header:vnc_socket_close", "socket_index:2")
        assertEquals("2", peer.expect("vnc_socket_close").fields["socket_index"])
        peer.send("c1", 3, "header:create_session", "id:s1")
        // A disconnect from client c9 is ignored because this chat belongs to c1. The empty
        // headers list and the unfinished activity check that.
        peer.send("c9", 3, "header:disconnect")
        assertEquals(emptyList<String?>(), peer.headers())
        assertEquals("s1", chat.sessionId)
        assertFalse(chat.isFinishing)
        peer.send("c1", 3, "header:disconnect")
        waitUntil("closed") { chat.isFinishing }
    }

    @Test
    fun heartbeatIsSentThenSilenceCloses() {
        // Worked thresholds: 1 s of silence sends nothing, 14 s sends heartbeat2 with index 1, and
        // 36 s sends disconnect and closes. So the heartbeat limit lies between 1 and 14 s, and
        // the close limit lies between 14 and 36 s.
        tickAfterSilence(1000)
        assertEquals(emptyList<String?>(), peer.headers())
        tickAfterSilence(14000)
        assertEquals("1", peer.expect("heartbeat2").fields["index"])
        assertFalse(chat.isFinishing)
        tickAfterSilence(36000)
        peer.expect("disconnect")
        assertTrue(chat.isFinishing)
        assertEquals("远程连接已经断开，会话即将关闭", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oldAgentGetsNoHeartbeatAndOfflineCloses() {
        val old = ManualTimer()
        val oldChat = openChat("5.3.6.0") { it.heartbeatTimer = old }
        ChatActivity::class.java.getDeclaredField("lastActiveTime").apply { isAccessible = true }
            .set(oldChat.get(), System.currentTimeMillis() - 36000)
        old.task.run()
        assertEquals(emptyList<String?>(), peer.headers())
        assertFalse(oldChat.get().isFinishing)
        oldChat.destroy()

        // With the peer closed, a tick with zero silence still finishes the chat and shows the
        // offline toast. The lost connection is caught on the tick regardless of the silence time.
        peer.close()
        tickAfterSilence(0)
        assertTrue(chat.isFinishing)
        assertEquals("你已离线，会话即将关闭", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun endServiceAskIsAnsweredAndBackEndsTheSession() {
        peer.send("c1", 3, "header:end_service?")
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        answerLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        peer.expect("refuse_end_service")
        peer.send("c1", 3, "header:end_service?")
        // Waits for isShowing rather than non-null, because the first, dismissed dialog stays the
        // latest until the new one appears.
        waitUntil("second dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE)
        peer.expect("accept_end_service")

        // Back asks for confirmation. The negative button keeps the chat open, and the positive
        // one sends end_service then disconnect, in that order, and finishes.
        chat.onBackPressed()
        answerLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(chat.isFinishing)
        chat.onBackPressed()
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("end_service", "disconnect"), peer.headers())
        assertTrue(chat.isFinishing)
    }

    @Test
    fun toolBoxTogglesAgainstKeyboardAndOverlayHidesBoth() {
        val box = chat.findViewById<View>(R.id.box_view)
        // With the keyboard shown at 600 px, the tool box takes the keyboard's height. The toggle
        // then resizes it to 220 dip, and it stays visible after the keyboard hides.
        chat.onKeyboardShown(600)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(600, box.layoutParams.height)
        chat.findViewById<View>(R.id.send2toolOn_button).performClick()
        assertEquals(DensityUtil.dip2px(chat, 220F), box.layoutParams.height)
        chat.onKeyboardHidden(600)
        assertEquals(View.VISIBLE, box.visibility)

        // A touch on the chumoceng overlay hides the box. Pressing the toggle again brings back
        // the soft keyboard with focus in inputView.
        chat.findViewById<View>(R.id.chumoceng).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(View.GONE, box.visibility)
        chat.findViewById<View>(R.id.send2toolOn_button).performClick()
        val imm = chat.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
        assertTrue(chat.inputView.isFocused)
    }

    @Test
    fun floatButtonShowsInBackgroundMovesAndBringsAppBack() {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        // Pausing adds exactly one ImageButton to the window manager, and single() fails if there
        // are none or several.
        controller.pause()
        val button = windows.views.filterIsInstance<ImageButton>().single()
        val params = button.layoutParams as WindowManager.LayoutParams
        val x = params.x
        // Dragging from (100,100) to (130,160) moves params.x by the horizontal delta, 30.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130f, 160f, 0))
        assertEquals(x + 30, params.x)

        button.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Resuming removes the floating button again.
        controller.resume()
        assertTrue(windows.views.none { it is ImageButton })
    }
}
