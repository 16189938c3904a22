/*
 * Tests the password change. The account field shows the tel saved in the account preferences, and
 * the new password is entered twice. Once the screen starts LoginActivity, the server holds the
 * MD5 of the new password. The saved password is emptied and the account key holds the phone.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditPasswordActivityTest {

    @Test
    fun changeReachesServerClearsSavedPasswordAndReturnsToLogin() {
        Backend.reset()
        val context = RuntimeEnvironment.getApplication()
        Backend.signIn(context)
        val account = context.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, 0)
        // The screen reads the phone it shows from the tel key of this file, and commit writes it
        // before the activity is built.
        account.edit().putString("tel", Backend.PHONE).commit()
        val activity = Robolectric.buildActivity(EditPasswordActivity::class.java).setup().get()
        assertEquals(Backend.PHONE, activity.findViewById<TextView>(R.id.textview_editpwd_account).text.toString())
        activity.findViewById<EditText>(R.id.reset_password_et_pwd).setText("654321")
        activity.findViewById<EditText>(R.id.reset_password_et_pwd_sure).setText("654321")
        activity.findViewById<View>(R.id.reset_password_tv_sure).performClick()
        // The change goes through the server asynchronously, and the start of LoginActivity marks
        // when it is done.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(CommonUtil.md5("654321"), Backend.server.courier(Backend.PHONE)!!["pwdMd5"])
        // The password entry is set to an empty string rather than removed.
        assertEquals("", account.getString("pwd", null))
        assertEquals(Backend.PHONE, account.getString("account", null))
    }
}
