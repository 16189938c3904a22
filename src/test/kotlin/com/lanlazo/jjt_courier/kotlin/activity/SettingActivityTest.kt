/*
 * Drives SettingActivity under Robolectric against the shared Backend. Each test builds the
 * activity through open, clicks one row and then checks what follows: a toast, a dialog, a started
 * intent or the saved account preferences. The update test edits the server's "version" record
 * between two clicks on the same row. The first click therefore sees the current version and the
 * second sees version 2.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * Resets Backend before signing in, so every test starts from the same server data and
     * account. setup() takes the activity through create, start and resume before it is returned.
     */
    private fun open(): SettingActivity {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    @Test
    fun versionRowChecksForUpdate() {
        val activity = open()
        assertEquals("V1.0", activity.findViewById<TextView>(R.id.setting_tv_version_code).text.toString())
        activity.findViewById<View>(R.id.setting_rl_version).performClick()
        // With the version record untouched, the check ends in a toast saying the app is already
        // the latest version rather than in a dialog.
        waitFor { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
        // Raises the first "version" record to code 2, name 2.0 and mandatory Y, so the next click
        // on the same row finds an update.
        Backend.server.data.getValue("version").first().putAll(mapOf("ver_code" to "2", "ver_name" to "2.0", "is_mandatory" to "Y"))
        activity.findViewById<View>(R.id.setting_rl_version).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("最新版本: 2.0"))
        // A mandatory update hides the negative button, so the dialog offers no way to skip it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun rowsOpenTheirScreens() {
        val activity = open()
        for ((row, screen) in listOf(R.id.setting_rl_edit_pwd to EditPasswordActivity::class.java,
                R.id.setting_rl_suggest to SuggestActivity::class.java, R.id.setting_rl_about to AboutActivity::class.java)) {
            activity.findViewById<View>(row).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the screen opened by that pass's own click.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun logOutAsksThenClearsSavedPasswordAndOpensLogin() {
        val activity = open()
        activity.findViewById<View>(R.id.setting_tv_exit).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals("是否退出登录？", popup.contentView.findViewById<TextView>(R.id.base_popupwindow_tv_con).text.toString())
        popup.contentView.findViewById<View>(R.id.base_popupwindow_tv_sure).performClick()
        // Runs the work the confirm click left on the main looper, so log-out has finished before
        // the preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        val account = activity.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, 0)
        // Log-out writes an empty password but leaves the saved account as Backend.PHONE.
        assertEquals("", account.getString("pwd", null))
        assertEquals(Backend.PHONE, account.getString("account", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
