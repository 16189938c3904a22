/*
 * Runs the forgot-password flow end to end against Backend. It requests an SMS code, types the
 * code that Backend's server recorded for the phone, and sets a new password. It then shows that
 * the new password logs in on a freshly built LoginActivity. The two halves share only Backend's
 * state, so the login step passes only if the reset was stored on the server side.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgotPwdActivityTest {

    @Test
    fun smsCodeResetsPasswordForTheNextLogin() {
        // reset() gives every run the same server data, so the phone, its old password and the SMS
        // code map start from a known state.
        Backend.reset()
        val activity = Robolectric.buildActivity(ForgotPwdActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edittext_forgotpwd_username).setText(Backend.PHONE)
        val codeButton = activity.findViewById<TextView>(R.id.textview_forgotpwd_code)
        codeButton.performClick()
        // A code-button text ending in "s" means a countdown started after the code request. Only
        // then does smsCodes hold an entry for PHONE; getValue would throw without it.
        waitFor { codeButton.text.endsWith("s") }
        activity.findViewById<EditText>(R.id.edittext_forgotpwd_code).setText(Backend.server.smsCodes.getValue(Backend.PHONE))
        activity.findViewById<EditText>(R.id.edittext_forgotpwd_pwd).setText("newpass")
        activity.findViewById<View>(R.id.textview_forgotpwd_sure).performClick()
        // The screen finishing is the signal that the reset went through, and the success toast is
        // checked only after it.
        waitFor { activity.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edittext_login_username).setText(Backend.PHONE)
        login.findViewById<EditText>(R.id.edittext_login_pwd).setText("newpass")
        login.findViewById<View>(R.id.textview_login_login).performClick()
        // Idling the main looper runs the work the click posted before the poll for a started
        // activity begins.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }
}
