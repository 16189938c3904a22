/*
 * Requests a set of runtime permissions for a calling activity and reports back through its
 * activity result. A caller starts it with launchForResult, which passes the permission names as
 * an intent extra. Each resume may trigger a permission request. A full grant finishes with
 * resultSuccess. A denial shows a dialog that either quits with resultFailure or opens the app's
 * system settings page.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil

class PermissionsActivity : BaseActivity() {
    /**
     * Controls whether the next onResume runs the check; after a denial it is false so that one
     * resume is skipped, then reset to true so a later return from settings checks again.
     */
    private var checked = false

    companion object {
        val resultSuccess = 0
        val resultFailure = 1
        private val requestCode = 0
        private val packagePrefix = "package:"


        /**
         * The caller's code comes back as the requestCode of its onActivityResult, with
         * resultSuccess or resultFailure as the result code.
         */
        fun launchForResult(activity: Activity, code: Int, permissions: Array<String>) {
            val intent = Intent(activity, PermissionsActivity::class.java)
            //需要申请的权限
            intent.putExtra(AppConfig.BroadcastActions.permissionExtraKey, permissions)
            ActivityCompat.startActivityForResult(activity, intent, code, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting without the extra fails fast, since requestedPermissions reads it on every
        // checked resume.
        if (intent == null || !intent.hasExtra(AppConfig.BroadcastActions.permissionExtraKey)) {
            throw RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!")
        }

        setContentView(R.layout.activity_spalish)
        checked = true
    }

    override fun onResume() {
        super.onResume()
        // When CommonUtil.hasAnyPermission returns true the permissions are requested; otherwise
        // the activity finishes with resultSuccess at once.
        if (checked) {
            val needPermissions = requestedPermissions
            if (CommonUtil.hasAnyPermission(this, needPermissions)) {
                requestPermissions(*needPermissions)
            } else {
                finishWithResult()
            }
        } else {
            // Skipped resume: re-arm the check without requesting again.
            checked = true
        }
    }

    private val requestedPermissions: Array<String>
        get() = intent.getStringArrayExtra(AppConfig.BroadcastActions.permissionExtraKey)

    private fun requestPermissions(vararg permissions: String) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    private fun finishWithResult() {
        setResult(resultSuccess)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A different request code is handled the same as a denial.
        if (requestCode == PermissionsActivity.requestCode && allGranted(grantResults)) {
            checked = true
            finishWithResult()
        } else {
            checked = false
            showPermissionDialog()
        }
    }

    /**
     * An empty grantResults array has no PERMISSION_DENIED entry, so it counts as all granted.
     */
    private fun allGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }

        return true
    }

    private fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.alert_title_permission)
        builder.setMessage(R.string.alert_con_permission)
        // The dialog has no cancel handling here, so only these two buttons set a result.
        builder.setNegativeButton(R.string.quit) { dialog, which ->
            setResult(PermissionsActivity.resultFailure)
            finish()
        }
        builder.setPositiveButton(R.string.setting) { dialog, which ->
            openAppSettings()
        }

        builder.show()
    }


    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds a "package:" URI for this app, so settings opens its details page.
        intent.data = Uri.parse(packagePrefix + packageName)
        startActivity(intent)
    }
}
