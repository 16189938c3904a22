/*
 * Checks LoginActivity's input validation, its login call against Backend, and what a good login
 * leaves behind. That means the user record in UserInfoStore, the account cache preferences and a
 * started MainActivity. login() fills both fields, clicks the button and idles the main looper, so
 * toasts raised during validation are readable at once. Answers from the server still need
 * waitFor. open() builds a new activity on each call, and the first test uses this to see the
 * cached account typed in again.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun login(activity: LoginActivity, phone: String, pwd: String) {
        activity.findViewById<EditText>(R.id.edittext_login_username).setText(phone)
        activity.findViewById<EditText>(R.id.edittext_login_pwd).setText(pwd)
        activity.findViewById<View>(R.id.textview_login_login).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun goodLoginSavesUserAndAccountAndOpensMain() {
        Backend.reset()
        val activity = open()
        login(activity, Backend.PHONE, Backend.PASSWORD)
        // peekNextStartedActivity leaves the intent queued, so the nextStartedActivity call on the
        // next line still returns it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        val user = UserInfoStore.loadUserInfo(activity)
        assertEquals("1001", user.userId)
        assertEquals("Y", user.isAuth)
        // Mode 0 is Context.MODE_PRIVATE, the same mode the other tests use to read this cache.
        val account = activity.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, 0)
        assertEquals(Backend.PHONE, account.getString("account", ""))
        // Only the password's md5 is kept on the device.
        assertEquals(CommonUtil.md5(Backend.PASSWORD), account.getString("pwd", ""))
        assertEquals(CommonUtil.md5(Backend.PASSWORD), user.pwd)
        // the saved account is typed in for the next login
        assertEquals(Backend.PHONE, open().findViewById<EditText>(R.id.edittext_login_username).text.toString())
    }

    @Test
    fun inputChecksAndWrongPasswordShowTheirToasts() {
        Backend.reset()
        val activity = open()
        // The checks run in this order. An empty phone gets the phone prompt. "1380013800" has
        // only ten digits and gets the format toast. A password of a single space gets the
        // empty-password toast.
        login(activity, "", "x")
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login(activity, "1380013800", "x")
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        login(activity, Backend.PHONE, " ")
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        // Only this case reaches the server, so only its toast is polled. A wrong password must
        // start no activity.
        login(activity, Backend.PHONE, "654321")
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksOpenRegisterAndForgotPassword() {
        // Each nextStartedActivity call consumes the intent it returns, so the second assertion
        // sees only the start made by the forgot-password link.
        val activity = open()
        activity.findViewById<View>(R.id.textview_login_register).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.textview_login_forgetpwd).performClick()
        assertEquals(ForgotPwdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
