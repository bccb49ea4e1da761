package com.aldaza.javavncsrv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensHelpAndUpdate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.view.View>(R.id.main_help).performClick()
        assertEquals(Help::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<android.view.View>(R.id.main_update).performClick()
        assertEquals(UpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        controller.destroy()
    }
}
