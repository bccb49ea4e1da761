/*
 * Robolectric tests of the rating screen, opened the way MainActivity opens it. They check the
 * label for the given appraise score, star touches, the result extras, the comment required for
 * one star, and the automatic submit after a countdown. Two stars are reported as mark 3 and three
 * stars as mark 5.
 */
package com.aldaza.javavncsrv

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.aldaza.javavncsrv.util.StarBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppraiseActivityTest {
    /** Opens the rating screen as MainActivity does after the chat. */
    private fun open(appraise: String): AppraiseActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppraiseActivity::class.java)
            .putExtra("uniqueid", "u1").putExtra("socketid", "c1").putExtra("companyid", "9")
            .putExtra("supportid", "5").putExtra("sessionid", "s1").putExtra("appraise", appraise)
        // setup() takes the activity through create, start and resume, so the views are laid out
        // and the star bar has a width.
        return Robolectric.buildActivity(AppraiseActivity::class.java, intent).setup().get()
    }

    private fun AppraiseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the extras of the intent that the screen passed to setResult.
     */
    private fun AppraiseActivity.result(key: String) = shadowOf(this).resultIntent.getStringExtra(key)

    @Test
    fun starsSolvedAndCommentMakeTheResult() {
        val rate = open("80")
        assertEquals("一般(80分)", rate.text(R.id.manyi))
        val star = rate.findViewById<StarBar>(R.id.star)
        // A DOWN at 90% of the width lands in the third cell and sets three stars.
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, star.width * 0.9f, 5f, 0))
        assertEquals(3f, star.starMark)
        assertEquals("满意(100分)", rate.text(R.id.manyi))
        // Clicking unfinish sets finish to "0"; without the click the result has "1", as the next
        // test shows.
        rate.findViewById<View>(R.id.unfinish).performClick()
        rate.findViewById<TextView>(R.id.describe).text = "还行"
        rate.findViewById<View>(R.id.submit).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(rate).resultCode)
        assertEquals("5", rate.result("mark"))
        assertEquals("0", rate.result("finish"))
        assertEquals("还行", rate.result("comment"))
        assertEquals("s1", rate.result("sessionid"))
    }

    @Test
    fun oneStarNeedsAComment() {
        val rate = open("60")
        assertEquals("不满意(不足60分)", rate.text(R.id.manyi))
        // Back with one star and no comment keeps the screen open and asks for a comment in a
        // toast.
        rate.onBackPressed()
        idleFor(50)
        assertFalse(rate.isFinishing)
        assertEquals("请留下您的宝贵意见", ShadowToast.getTextOfLatestToast())
        rate.findViewById<TextView>(R.id.describe).text = "太慢"
        rate.findViewById<View>(R.id.submit).performClick()
        assertEquals("1", rate.result("mark"))
        assertEquals("1", rate.result("finish"))
    }

    @Test
    fun twoStarsMapToThreeAndCountdownSubmits() {
        val rate = open("80")
        // Nothing is touched: the screen submits itself within 15 s, with the two stars that an
        // appraise of 80 gives.
        waitUntil("countdown", 15000) { rate.isFinishing }
        assertEquals("提交", rate.text(R.id.submit))
        assertEquals("3", rate.result("mark"))
    }
}
