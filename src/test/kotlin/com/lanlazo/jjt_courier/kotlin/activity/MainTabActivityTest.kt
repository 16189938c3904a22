/*
 * Walks MainTabActivity's bottom tabs with a signed-in courier whose isAuth is blanked. It checks
 * the order tab's counter, the verification reminder, and the expressListAction broadcast
 * switching tabs. It also checks the settings tab's text and actions, ending with logout.
 * Fragments are looked up in supportFragmentManager by the tags "bottom_tab_N", so each step waits
 * for its fragment and view before reading them. Logout ends the flow: the cached password is
 * emptied, the account kept, and LoginActivity started.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.RadioButton
import android.widget.TextView
import com.hjm.bottomtabbar.BottomTabBar
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.fragment.SettingFragment
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTabActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tabsShowOrdersAndTheCourierAndLogOut() {
        Backend.reset()
        Backend.signIn(app)
        // isAuth is blanked after signIn, so the stored user drives the not-verified reminder. On
        // this screen its text differs from the one on home.
        UserInfoStore.loadUserInfo(app).also { it.isAuth = "" }.let { UserInfoStore.saveUserInfo(app, it) }
        val activity = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val bar = activity.findViewById<BottomTabBar>(R.id.bottom_tab_bar)
        val fragments = activity.supportFragmentManager

        // The first tab shows the orders with their counts from the order list call.
        waitFor { (fragments.findFragmentByTag("bottom_tab_0") as? ExpressTabFragment)?.view != null }
        val orders = fragments.findFragmentByTag("bottom_tab_0")!!.view!!
        // The regex accepts any count after the label and two spaces, since the server's order
        // data is not fixed here.
        waitFor { orders.findViewById<RadioButton>(R.id.radiobutton_order_notaccept_tab).text.matches(Regex("未签收  \\d+")) }

        // The verification reminder as on home.
        waitForDelayed { shadowOf(app).latestPopupWindow?.isShowing == true }
        assertEquals("您未认证，认证成功后赠送30元", shadowOf(app).latestPopupWindow!!.contentView
                .findViewById<TextView>(R.id.base_popupwindow_tv_con).text.toString())
        shadowOf(app).latestPopupWindow!!.dismiss()

        // The expressListAction broadcast selects the order tab.
        app.sendBroadcast(Intent(AppConfig.BroadcastActions.expressListAction))
        // Tab 1's fragment is only looked for after the broadcast, so its appearance under its tag
        // is polled before the selected state is checked.
        waitFor { fragments.findFragmentByTag("bottom_tab_1") is ExpressTabFragment }
        assertTrue(bar.getChildAt(1).isSelected)
        // It lists the orders on its own pages too.
        val express = fragments.findFragmentByTag("bottom_tab_1")!!
        // Waits until the order list on tab 1 holds at least one data row.
        waitFor { express.view!!.findViewById<RefreshListView>(R.id.refreshlistview_task_data)?.let { mapRows(it).isNotEmpty() } == true }

        // "My": the courier from the user call, change password, hotline, log out after the confirm.
        bar.getChildAt(2).performClick()
        waitFor { (fragments.findFragmentByTag("bottom_tab_2") as? SettingFragment)?.view != null }
        val my = fragments.findFragmentByTag("bottom_tab_2")!!.view!!
        // The name and phone come from the user call, joined with two spaces.
        waitFor { my.findViewById<TextView>(R.id.tv_personal_message).text.toString() == "张师傅  13800138000" }
        // The tab sets no verification badge, so it shows none.
        assertEquals("", my.findViewById<TextView>(R.id.personalinfo_tv_auth).text.toString())
        my.findViewById<android.view.View>(R.id.rl_personal_password).performClick()
        assertEquals(EditPasswordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        my.findViewById<android.view.View>(R.id.rl_personal_hotline).performClick()
        // The hotline row starts a dial intent whose data is a tel: URI built from the
        // service_phone_num string resource.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + activity.getString(R.string.service_phone_num), dial.data.toString())
        my.findViewById<android.view.View>(R.id.textview_logout).performClick()
        // The logout confirm reuses the shared popup layout, so its text and confirm button have
        // the same ids as the reminders'.
        val confirm = shadowOf(app).latestPopupWindow!!.contentView
        assertEquals("是否退出登录？", confirm.findViewById<TextView>(R.id.base_popupwindow_tv_con).text.toString())
        confirm.findViewById<TextView>(R.id.base_popupwindow_tv_sure).performClick()
        // Idling runs the work the confirm posted before the started activity and preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The default is null, so reading "" shows the pwd key was written as empty rather than
        // removed.
        assertEquals("", app.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE).getString("pwd", null))
        assertEquals(Backend.PHONE, app.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE).getString("account", null))
        assertTrue(activity.isFinishing)
    }
}

/** Like waitFor, and lets the main looper's clock run on, so delayed posts (the reminders' 200 ms) come due. */
private fun waitForDelayed(timeoutMillis: Long = 5000, condition: () -> Boolean) = waitFor(timeoutMillis) {
    // A separate copy of the helper in MainActivityTest, because a private top-level Kotlin
    // function is visible only in its own file.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    condition()
}
