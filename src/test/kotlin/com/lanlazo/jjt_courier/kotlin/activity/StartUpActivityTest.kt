/*
 * Exercises the branches StartUpActivity can take at launch: missing permissions, no network, a
 * saved account and a newer version offered by the server. startUp grants the three permissions
 * the launcher needs and then builds it. nextScreen waits until some activity has been started and
 * then consumes that intent. upgradeDialog edits the server's version record before calling
 * startUp, so the launcher meets an upgrade dialog.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle
import org.robolectric.shadows.ShadowAlertDialog
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class StartUpActivityTest {
    /**
     * Used both for the grant and for comparison with the array sent to PermissionsActivity.
     * assertArrayEquals compares position by position, so the order matters.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Starts the launcher as the user does once the permissions are granted. */
    private fun startUp(): StartUpActivity {
        // Granting before the build lets the launcher's permission check pass on its first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        return Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
    }

    private fun nextScreen(activity: StartUpActivity): Intent {
        // peekNextStartedActivity looks without removing, so the intent is still queued for the
        // nextStartedActivity call on the next line.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Offers version 2 (the app is 1) and returns the launcher with its upgrade dialog. */
    private fun upgradeDialog(mandatory: String): Pair<StartUpActivity, AlertDialog> {
        // The is_mandatory argument is written straight into the record, so the caller's Y or N
        // decides whether a later button appears.
        Backend.reset().data.getValue("version").first().putAll(mapOf("ver_code" to "2", "is_mandatory" to mandatory))
        val activity = startUp()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun launcherShowsSplashScreen() {
        // Built without granting permissions, yet the splash view is already visible once setup
        // returns.
        val activity = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.spalish_main).visibility)
    }

    @Test
    fun missingPermissionsOpenPermissionsActivity() {
        val activity = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        // Without the permissions, the launcher starts PermissionsActivity for a result and passes
        // the array under permissionExtraKey.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PermissionsActivity::class.java.name, intent.component!!.className)
        assertArrayEquals(permissions, intent.getStringArrayExtra(AppConfig.BroadcastActions.permissionExtraKey))
    }

    @Test
    fun noNetworkShowsSettingsOrQuitDialog() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // Marks the default network inactive, so the launcher's connectivity check fails and it
        // shows the settings-or-quit dialog.
        shadowOf(connectivity as ConnectivityManager).setDefaultNetworkActive(false)
        val activity = startUp()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the button click left on the main looper before the assertion reads the
        // started intent.
        idle()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The same dialog is used again after the positive click, and its negative button finishes
        // the launcher.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedAccountLogsInAndOpensMain() {
        Backend.reset()
        // Saves the phone and the MD5 of the password; commit writes them before startUp, and the
        // launcher logs in from them.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, 0).edit()
                .putString("account", Backend.PHONE).putString("pwd", CommonUtil.md5(Backend.PASSWORD)).commit()
        val activity = startUp()
        assertEquals(MainActivity::class.java.name, nextScreen(activity).component!!.className)
        // The launcher saved the logged-in user: the id is the one the server holds for this
        // phone, and pwd stays the hashed value.
        val user = UserInfoStore.loadUserInfo(activity)
        assertEquals("1001", user.userId)
        assertEquals(CommonUtil.md5(Backend.PASSWORD), user.pwd)
        assertTrue(user.token.isNotEmpty())
    }

    @Test
    fun mandatoryUpgradeHidesLaterAndInstallsDownloadedApk() {
        val (activity, dialog) = upgradeDialog("Y")
        // Mandatory Y hides the later button.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive click ends in an install intent, and nextScreen waits for it to be started.
        val install = nextScreen(activity)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The intent's data path names the downloaded file. It is opened as a zip, and its
        // version.txt must carry the offered ver_code 2.
        val apk = ZipFile(install.data!!.path!!)
        assertTrue(apk.getInputStream(apk.getEntry("version.txt")).reader().readText().contains("\"ver_code\":\"2\""))
    }

    @Test
    fun laterButtonGoesOnToLoginWithoutSavedAccount() {
        val (activity, dialog) = upgradeDialog("N")
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // With no saved account, skipping the upgrade sends the launcher on to LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextScreen(activity).component!!.className)
    }
}
