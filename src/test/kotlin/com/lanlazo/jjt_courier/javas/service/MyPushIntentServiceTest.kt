/*
 * Signs the seeded courier in, hands a push message JSON to MyPushIntentService, and checks what
 * the app starts. For userId "1001" it expects a PushDialogActivity and a notification, with a
 * button that opens MessageListActivity. For "1002" it expects nothing.
 */
package com.lanlazo.jjt_courier.javas.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.activity.MessageListActivity
import com.lanlazo.jjt_courier.kotlin.activity.PushDialogActivity
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyPushIntentServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Delivers a push message for [userId] the way the push service does: an intent with the message JSON in "body". */
    private fun deliver(userId: String) {
        // Each delivery starts from a fresh server state and a saved session; the two tests differ
        // only in the userId in "extra".
        Backend.reset()
        Backend.signIn(app)
        val body = """{"body":{"title":"投递提醒","text":"您有新的投递消息","ticker":"新消息"},"extra":{"userId":"$userId"}}"""
        // Creates the service with the intent and runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(MyPushIntentService::class.java, Intent().putExtra("body", body)).create().startCommand(0, 1)
    }

    @Test
    fun pushForTheSavedUserOpensTheDialogWhoseButtonOpensMessages() {
        deliver("1001")
        var started: Intent? = null
        // The activity start arrives asynchronously, so the main looper is polled until one
        // appears, and that one is kept.
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(PushDialogActivity::class.java.name, started!!.component!!.className)
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val dialog = Robolectric.buildActivity(PushDialogActivity::class.java, started).setup().get()
        assertEquals("您有新的投递消息", dialog.findViewById<TextView>(R.id.popupwindow_main_tv_con).text.toString())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals("投递提醒", notifications.getNotification(0).extras.getString("android.title"))
        dialog.findViewById<TextView>(R.id.popupwindow_main_tv_accrpt).performClick()
        assertEquals(MessageListActivity::class.java.name, shadowOf(dialog).nextStartedActivity.component!!.className)
        // Besides opening the list, the button cancels notification 0 and finishes the dialog.
        assertNull(notifications.getNotification(0))
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun pushForAnotherUserOpensNothing() {
        deliver("1002")
        // There is no event to wait for, so a fixed pause and one looper idle give the service
        // time to act before checking that nothing started.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
