/*
 * Tests RegisterActivity's sign-up flow against the Backend stub server. Requesting a code starts
 * a countdown on the disabled button, and the stub records the code it sent. A wrong code is
 * refused without creating a courier. The right code creates the courier with an MD5 password,
 * saves the same hash and the user id locally, and opens MainActivity.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    @Test
    fun smsCodeCountsDownAndOnlyTheRightCodeRegisters() {
        // No courier with this phone exists after reset, so the courier lookup below shows whether
        // registration happened.
        val phone = "13900139000"
        Backend.reset()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edittext_register_username).setText(phone)
        val codeButton = activity.findViewById<TextView>(R.id.textview_register_code)
        codeButton.performClick()
        // The countdown text ends in "s" while it runs.
        waitFor { codeButton.text.endsWith("s") }
        assertFalse(codeButton.isEnabled)
        // The code is read from what the stub server recorded for this phone.
        val code = Backend.server.smsCodes.getValue(phone)
        activity.findViewById<EditText>(R.id.edittext_register_pwd).setText("abc123")
        val codeField = activity.findViewById<EditText>(R.id.edittext_register_code)
        // Prefixing "x" gives a code that cannot match.
        codeField.setText("x$code")
        activity.findViewById<View>(R.id.textview_register_sure).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(Backend.server.courier(phone))
        codeField.setText(code)
        activity.findViewById<View>(R.id.textview_register_sure).performClick()
        // peekNextStartedActivity waits for the start without using it up, so the next line can
        // still read it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The server stores the MD5 of the password, and the local account preferences hold the
        // same hash.
        assertEquals(CommonUtil.md5("abc123"), Backend.server.courier(phone)!!["pwdMd5"])
        assertEquals(CommonUtil.md5("abc123"), activity.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, 0).getString("pwd", null))
        assertEquals(Backend.server.courier(phone)!!["userId"], UserInfoStore.loadUserInfo(activity).userId)
    }
}
