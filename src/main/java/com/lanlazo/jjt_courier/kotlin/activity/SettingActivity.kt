/*
 * Shows the settings screen, where each tappable row goes through the single onClick handler to
 * another screen, to a server version check or to logout. onCreate inflates the layout and passes
 * the title bar to initHeadView before setupViews fills in the title and version text. The version
 * check posts the app name to the version-info endpoint. It then compares the returned ver_code
 * with the installed version code and either shows an upgrade dialog or a toast. Logout keeps the
 * cached account and phone number but blanks the stored password, which StartUpActivity.autoLogin
 * reads on the next launch.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import org.jetbrains.anko.startActivity

internal class SettingActivity : BaseActivity(), View.OnClickListener {

    private object NoOpUpgradeListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {}
    }

    private object NoOpCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val titleBar = findViewById<View>(R.id.title_action_bar)
        initHeadView(titleBar)

        // titleText is written with a safe call, so if the head-view setup has not assigned it,
        // the title is simply left unset instead of throwing.
        setupViews()
    }

    private fun setupViews() {
        titleText?.text = resources.getString(R.string.setting)
        // All five views share this activity as their click listener; onClick tells them apart by
        // view id.
        findViewById<RelativeLayout>(R.id.setting_rl_edit_pwd).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.setting_rl_suggest).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.setting_rl_about).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.setting_rl_version).setOnClickListener(this)
        findViewById<TextView>(R.id.setting_tv_exit).setOnClickListener(this)
        val versionCodeTextView = findViewById<TextView>(R.id.setting_tv_version_code)
        // Prefixes the installed version name with "V", e.g. a version name of 1.2.3 is shown as
        // V1.2.3.
        versionCodeTextView.text = "V" + CommonUtil.getVersionName(this)
    }

    private fun checkUpdate() {
        // The request carries only the app name; the response's rsMap is then read for ver_code,
        // ver_name, ver_desc and is_mandatory.
        val params = mapOf("appName" to "jjt_courier")
        val httpUtils = HttpUtils()
        httpUtils.executePostByStream(this, AppConfig.ApiPaths.versionInfoPath, params, object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                // Only a result equal to typeCodeOne is treated as success; any other result shows
                // the server's resultInfo message as a toast.
                if (AppConfig.AppSettings.typeCodeOne == resultParams.result) {
                    val rs = resultParams.rsMap
                    // An empty result map counts as already up to date and shows the same toast as
                    // an equal version does.
                    if (rs.size > 0) {
                        val versionCode = MapValues.getInt(rs, "ver_code")
                        val versionName = MapValues.getString(rs, "ver_name")
                        val verDesc = MapValues.getString(rs, "ver_desc")
                        val versionCodeNow = CommonUtil.getVersionCode(this@SettingActivity)
                        val url = MapValues.getString(rs, "download_url")
                        val mandatory = MapValues.getString(rs, "is_mandatory")
                        // A ver_code of 0 or below leaves the callback with no dialog and no
                        // toast. For example, server 12 against installed 10 opens the dialog,
                        // while server 10 against installed 10 shows the already-latest toast.
                        if (versionCode > 0) {
                            if (versionCode > versionCodeNow) {
                                val sb = StringBuilder()
                                sb.append("当前版本: ").append(CommonUtil.getVersionName(this@SettingActivity))
                                sb.append("\n最新版本: ").append(versionName)
                                        .append("\n更新信息:\n ").append(verDesc)
                                val db = AlertDialog.Builder(this@SettingActivity)
                                        .setTitle("是否立即升级？")
                                        .setIcon(android.R.drawable.sym_def_app_icon)
                                        .setMessage(sb.toString())
                                        .setPositiveButton(R.string.upgrade_now, NoOpUpgradeListener)
                                        .setNegativeButton(R.string.ask_next_time, NoOpCancelListener)
                                        .create()

                                // Taps outside the dialog do not dismiss it, so a stray touch
                                // cannot close it.
                                db.setCanceledOnTouchOutside(false)
                                // getButton is only called after show(), once the dialog has
                                // created its buttons.
                                db.show()
                                // a mandatory update hides the "ask next time" button
                                if ("Y" == mandatory) {
                                    db.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
                                } else {
                                    // Visibility is set in both branches, so any is_mandatory
                                    // value other than exactly "Y" keeps the button shown.
                                    db.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.VISIBLE
                                }
                            } else {
                                CommonUtil.showToast(this@SettingActivity, "当前已是最新版本")
                            }
                        }
                    } else {
                        CommonUtil.showToast(this@SettingActivity, "当前已是最新版本")
                    }
                } else {
                    CommonUtil.showToast(this@SettingActivity, resultParams.resultInfo)
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.setting_rl_edit_pwd -> startActivity<EditPasswordActivity>()
            R.id.setting_rl_suggest -> startActivity<SuggestActivity>()
            R.id.setting_rl_about -> startActivity<AboutActivity>()
            R.id.setting_rl_version -> checkUpdate()
            R.id.setting_tv_exit -> {
                // The logout steps run only when PopupHelper invokes the listener's onStart;
                // onFinish is empty.
                PopupHelper.showConfirmPopup(this, "是否退出登录？", object : RequestListener {
                    override fun onStart() {
                        val prefs = getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        // account and tel are rewritten with their current values so they survive,
                        // while pwd is blanked. A blank pwd makes StartUpActivity.autoLogin send
                        // the user to the login screen on the next launch.
                        editor?.putString("account", prefs.getString("account", ""))
                        editor?.putString("tel", prefs.getString("tel", ""))
                        editor?.putString("pwd", "")
                        // commit writes synchronously, so the cleared password is stored before
                        // the login screen starts.
                        editor?.commit()
                        val exitBroadcast = Intent(AppConfig.BroadcastActions.exitAction)
                        // The exit broadcast goes out before LoginActivity starts, letting any
                        // receiver registered for exitAction react to the logout first.
                        sendBroadcast(exitBroadcast)
                        startActivity(Intent(this@SettingActivity, LoginActivity::class.java))
                        // finish removes the settings screen, so pressing back on the login screen
                        // does not return here.
                        finish()
                    }

                    override fun onFinish() {}
                })
            }
            else -> { }
        }
    }
}
