/*
 * Runs the app's launch sequence each time this activity resumes: a runtime permission check, then
 * a network check, then a server version check, and finally an automatic login. Each step calls
 * the next only when it passes, so the order is checkPermissions, checkNetwork, checkVersion,
 * autoLogin, then login or goToLogin. The automatic login uses the account and password cached in
 * the accountCacheKey preferences plus a channel id from a separate preferences file. On success
 * it stores the returned user data through UserInfoStore and opens MainActivity, otherwise it
 * falls back to LoginActivity.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.pojo.UserInfo
import com.lanlazo.jjt_courier.kotlin.util.ApkDownloader
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import org.jetbrains.anko.startActivity

internal class StartUpActivity : BaseActivity() {
    private lateinit var splashLayout: RelativeLayout
    /**
     * Account cache opened in onCreate; autoLogin reads account and pwd from it, and it is the
     * same file whose pwd SettingActivity blanks on logout.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Holds this activity; it is used as the Context for the version name and the upgrade dialog.
     */
    private lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spalish)

        prefs = getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey,
                Context.MODE_PRIVATE)
        context = this
        // The startup chain is not started here but in onResume, which runs after onCreate.
        bindViews()
    }

    private fun bindViews() {
        splashLayout = findViewById(R.id.spalish_main)
    }

    /**
     * 6.0以上手机需要动态授权的权限
     */
    private fun checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // When CommonUtil.hasAnyPermission returns true, PermissionsActivity is launched for
            // result with request code 0 and the chain stops. It starts again only through
            // onResume when this activity comes back to the front.
            if (CommonUtil.hasAnyPermission(this, permissions)) {
                PermissionsActivity.launchForResult(this, 0, permissions)
                return
            }
            // Both branches continue to checkNetwork, so devices below Android 6.0 skip the
            // permission step entirely.
            checkNetwork()
        } else {
            checkNetwork()
        }
    }

    private fun checkNetwork() {
        val isOK = CommonUtil.isNetworkConnected(this)
        // Without a connection the chain halts on this dialog. Nothing here retries by itself, but
        // onResume reruns the chain when the user comes back from the settings screen.
        if (!isOK) {
            val builder = AlertDialog.Builder(this)
            builder.setIcon(android.R.drawable.stat_notify_error)
            builder.setTitle(R.string.alert_title_error)
            builder.setMessage(R.string.msg_no_open_network)
            builder.setPositiveButton(R.string.setting, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val intent = Intent()
                    // Above API level 10 the general settings screen is opened; on older releases
                    // an explicit intent targets the wireless settings activity of the system
                    // settings app.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent.action = android.provider.Settings.ACTION_SETTINGS
                    } else {
                        intent.component = ComponentName("com.android.settings",
                                "com.android.settings.WirelessSettings")
                        intent.action = Intent.ACTION_VIEW
                    }
                    startActivity(intent)
                }
            })
            builder.setNegativeButton(R.string.quit, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Quitting closes this activity without opening any other screen.
                    finish()
                }
            })
            builder.create().show()
        } else {
            checkVersion()
        }
    }

    private fun checkVersion() {
        // Same request as SettingActivity.checkUpdate, but here every outcome that does not show
        // the upgrade dialog continues into autoLogin.
        val params = mapOf("appName" to "jjt_courier")
        val httpUtils = HttpUtils()
        httpUtils.executePostByStream(this, AppConfig.ApiPaths.versionInfoPath, params, object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == resultParams.result) {
                    val rs = resultParams.rsMap
                    if (rs.size > 0) {
                        val versionCode = MapValues.getInt(rs, "ver_code")
                        val versionName = MapValues.getString(rs, "ver_name")
                        val verDesc = MapValues.getString(rs, "ver_desc")
                        val versionCodeNow = CommonUtil.getVersionCode(this@StartUpActivity)
                        val url = MapValues.getString(rs, "download_url")
                        val mandatory = MapValues.getString(rs, "is_mandatory")
                        if (versionCode > 0) {
                            // Example: ver_code 12 from the server against installed code 10 opens
                            // the upgrade dialog, while 10 against 10, or a ver_code of 0, goes
                            // straight to autoLogin.
                            if (versionCode > versionCodeNow) {
                                val sb = StringBuilder()
                                sb.append("当前版本: ").append(CommonUtil.getVersionName(context))
                                sb.append("\n最新版本: ").append(versionName)
                                        .append("\n更新信息:\n ").append(verDesc)
                                val db = AlertDialog.Builder(context)
                                        .setTitle("是否立即升级？")
                                        .setIcon(android.R.drawable.sym_def_app_icon)
                                        .setMessage(sb.toString())
                                        .setPositiveButton(R.string.upgrade_now, object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, which: Int) {
                                                // ApkDownloader is given the download_url from the
                                                // response. After it starts, nothing in this
                                                // callback continues the startup chain.
                                                val apkDownloader = ApkDownloader(this@StartUpActivity, url)
                                                apkDownloader.start()
                                            }
                                        })
                                        .setNegativeButton(R.string.ask_next_time, object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, which: Int) {
                                                // Declining the upgrade lets startup go on to the
                                                // automatic login.
                                                autoLogin()
                                            }
                                        }).create()
                                // Outside taps are ignored, so the dialog stays until a button is
                                // pressed.
                                db.setCanceledOnTouchOutside(false)
                                // getButton is used only after show(), once the dialog has created
                                // its buttons.
                                db.show()
                                // a mandatory update hides the "ask next time" button
                                if ("Y" == mandatory) {
                                    db.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
                                } else {
                                    db.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.VISIBLE
                                }
                            } else {
                                autoLogin()
                            }
                        } else {
                            autoLogin()
                        }
                    } else {
                        autoLogin()
                    }
                } else {
                    autoLogin()
                    // On a failed version request the login attempt starts first, and the server's
                    // resultInfo is still shown as a toast.
                    CommonUtil.showToast(this@StartUpActivity, resultParams.resultInfo)
                }
            }
        })
    }

    private fun autoLogin() {
        val account = prefs.getString("account", "")
        val pwd = prefs.getString("pwd", "")
        // A blank account or password, such as the blank pwd left by logout in SettingActivity,
        // skips the network login and opens LoginActivity.
        if (CommonUtil.isBlank(account) || CommonUtil.isBlank(pwd)) {
            goToLogin()
        } else {
            login(account, pwd)
        }
    }


    private fun login(account: String, pwd: String) {
        // This is a separate preferences file from the account cache. If no channelId has been
        // stored, the getString default is what gets sent as androidDeviceToken.
        val prefs = getSharedPreferences(
                AppConfig.PreferenceKeys.channelIdKey, Context.MODE_PRIVATE)
        val channelId = prefs.getString("channelId", "")

        val params = mapOf(
                "androidDeviceToken" to channelId,
                "account" to account,
                // The saved password is already its md5.
                "password" to pwd
        )
        val httpUtils = HttpUtils()

        httpUtils.executePostByStream(this, AppConfig.ApiPaths.loginPath, params, object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                // Only typeCodeOne counts as success; any other result drops to the manual login
                // screen.
                if (AppConfig.AppSettings.typeCodeOne == resultParams.result) {
                    val rs = resultParams.rsMap
                    if (rs != null) {
                        val userInfo = UserInfo()
                        userInfo.isAuth = MapValues.getString(rs, "isAuth")
                        // The password kept in UserInfo is the stored value that was sent, not one
                        // taken from the response.
                        userInfo.pwd = pwd
                        userInfo.picUrl = MapValues.getString(rs, "photoUrl")
                        userInfo.token = MapValues.getString(rs, "token")
                        userInfo.userCode = MapValues.getString(rs, "userCode")
                        userInfo.userId = MapValues.getString(rs, "userId")
                        userInfo.userName = MapValues.getString(rs, "userName")
                        userInfo.userType = MapValues.getString(rs, "userType")
                        // User data is saved before MainActivity is started, so it is already
                        // stored when that screen opens.
                        UserInfoStore.saveUserInfo(this@StartUpActivity,
                                userInfo)

                        startActivity<MainActivity>()
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        // finish removes the splash screen from the back stack, so pressing back
                        // in MainActivity does not reopen it and rerun the chain.
                        finish()
                    }
                } else {
                    goToLogin()
                }
            }
        })
    }


    private fun goToLogin() {
        // Reached both when no credentials are cached and when the server rejects the automatic
        // login.
        startActivity(Intent(this, LoginActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Starting the chain here means it restarts each time the activity returns to the front,
        // e.g. after the permission screen or the system settings opened from the no-network
        // dialog.
        checkPermissions()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
