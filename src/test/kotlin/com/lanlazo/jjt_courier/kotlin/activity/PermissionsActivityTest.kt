/*
 * Tests PermissionsActivity under Robolectric by driving it as its callers do. A helper launches
 * the screen, opens it with the intent that launchForResult produced, and checks which permissions
 * it asked for. Each test then hands a grant result to onRequestPermissionsResult and checks how
 * the screen finishes. The steps must run in order: launch, then the result callback, then any
 * dialog clicks, each followed by idling the main looper.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {
    /**
     * The launch, the permission check and both result callbacks all use this one array, so every
     * grant array passed back must hold two entries in the same order.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Opens PermissionsActivity the way its callers do, through launchForResult, and checks what it requests. */
    private fun launch(): PermissionsActivity {
        // setup() takes the caller through its start-up, so its shadow records the
        // startActivityForResult call that launchForResult makes.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        PermissionsActivity.launchForResult(caller, 0, permissions)
        // The intent is taken from what launchForResult actually started, not built here, so the
        // test exercises the extras the real launcher writes.
        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, intent).setup().get()
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        return activity
    }

    @Test
    fun allGrantedFinishesWithSuccess() {
        val activity = launch()
        // Request code 0 matches the code passed to launchForResult; both permissions are granted.
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
        assertEquals(PermissionsActivity.resultSuccess, shadowOf(activity).resultCode)
    }

    @Test
    fun denialShowsDialogWithSettingsAndQuit() {
        val activity = launch()
        // One denial out of two is enough to bring up the dialog instead of finishing.
        activity.onRequestPermissionsResult(0, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button must open this app's details page in system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets any work the click posted run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        // The negative button must end the screen with resultFailure.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(PermissionsActivity.resultFailure, shadowOf(activity).resultCode)
    }
}
