/*
 * Plays the control-request flow around MainActivity. The peer's ask_control? makes MainActivity
 * start ChatRequestActivity for a result. The test builds each started screen from its intent,
 * clicks a button and hands the result back with receiveResult. On acceptance the peer gets
 * accept_control and ChatActivity is started. When the chat returns, AppraiseActivity follows, and
 * its result produces a signed rating request to a MockWebServer. On refusal the peer gets
 * refuse_control and no chat is started.
 */
package com.aldaza.javavncsrv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.chat2.AppConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val peer = TestPeer()
    /**
     * Built but not yet created; each test calls setup itself when it needs the activity running.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun tearDown() {
        main.destroy()
        peer.close()
    }

    /** The peer's ask_control? reaches MainActivity, which opens the request screen. */
    private fun askControl(): Intent {
        peer.send("c1", 3, "header:ask_control?", "id:77", "username:小王", "companyname:ACME",
            "version:5.4.0.0", "companyid:9", "supportid:5")
        // waitFor polls until an activity has been started for a result, then returns its intent.
        return waitFor("request screen") { shadowOf(main.get()).nextStartedActivityForResult?.intent }
    }

    @Test
    fun launcherOpensHelpAndUpdate() {
        val activity = main.setup().get()
        activity.findViewById<View>(R.id.main_help).performClick()
        assertEquals(Help::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.main_update).performClick()
        assertEquals(UpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun acceptedRequestOpensChatThenRatingReachesApi() {
        val server = MockWebServer()
        // Queued in request order: the random-value reply comes first, then the answer to the
        // rating.
        server.enqueue(MockResponse().setBody("APIResult;12345;"))
        server.enqueue(MockResponse().setBody("APIResult;00;ok"))
        // The trailing slash is trimmed because request paths are appended starting with "/".
        AppConfig.get().apiUrl = server.url("").toString().trimEnd('/')
        main.setup()
        val request = askControl()
        assertEquals(ChatRequestActivity::class.java.name, request.component!!.className)

        val ask = Robolectric.buildActivity(ChatRequestActivity::class.java, request).setup()
        assertEquals("ACME - 小王\n想控制您的手机\n是否同意?", ask.get().findViewById<TextView>(R.id.promap).text.toString())
        ask.get().findViewById<View>(R.id.long_yes).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(ask.get()).resultCode)
        assertTrue(ask.get().isFinishing)
        ask.destroy()

        // Acceptance is delivered back to MainActivity, which is what sends accept_control and
        // opens the chat.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("77", peer.expect("accept_control").fields["id"])
        val chat = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("c1", chat.getStringExtra("clientid"))
        // The chat index 3 and version come from the peer's message.
        assertEquals(3, chat.getIntExtra("chatindex", 0))
        assertEquals("5.4.0.0", chat.getStringExtra("version"))

        // The session is created before the chat returns, so the rating carries sessionid s9. The
        // 300 ms idle gives the message time to arrive.
        peer.send("c1", 3, "header:create_session", "id:s9")
        idleFor(300)
        shadowOf(main.get()).receiveResult(chat, Activity.RESULT_OK, null)
        val rate = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(AppraiseActivity::class.java.name, rate.component!!.className)
        assertEquals("s9", rate.getStringExtra("sessionid"))
        assertEquals("100", rate.getStringExtra("appraise"))

        val appraise = Robolectric.buildActivity(AppraiseActivity::class.java, rate).setup()
        // The comment mixes CJK, a space and &, checking encoding: UTF-8 percent-escapes, + for
        // the space, and %26 for &.
        appraise.get().findViewById<TextView>(R.id.describe).text = "很好 & 快"
        appraise.get().findViewById<View>(R.id.submit).performClick()
        shadowOf(main.get()).receiveResult(rate, Activity.RESULT_OK, shadowOf(appraise.get()).resultIntent)
        appraise.destroy()

        // The random value is fetched before the rating. The rating's AuthCode is the MD5 of that
        // value, 12345, followed by the fixed suffix.
        assertEquals("/osp2016/gnapi/getrand.php", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        val submitted = server.takeRequest(5, TimeUnit.SECONDS)!!.path!!
        assertTrue(submitted, submitted.startsWith("/osp2016/gnapi/appraise.php?uniqueid="))
        for (part in listOf("socketid=c1", "companyid=9", "supportid=5", "sessionid=s9", "mark=5",
                "comment=%E5%BE%88%E5%A5%BD+%26+%E5%BF%AB", "finish=1", "AuthCode=${md5("12345SALT_PLACEHOLDER")}")) {
            assertTrue("$part in $submitted", submitted.contains(part))
        }
        server.shutdown()
    }

    @Test
    fun refusedRequestReachesPeer() {
        main.setup()
        val request = askControl()
        val ask = Robolectric.buildActivity(ChatRequestActivity::class.java, request).setup()
        ask.get().findViewById<View>(R.id.long_no).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask.get()).resultCode)
        ask.destroy()
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("77", peer.expect("refuse_control").fields["id"])
        // generateSequence stops at the first null, so this drains every activity MainActivity
        // started.
        val started = generateSequence { shadowOf(main.get()).nextStartedActivity }.map { it.component!!.className }
        assertTrue(started.none { it == ChatActivity::class.java.name })
    }
}
