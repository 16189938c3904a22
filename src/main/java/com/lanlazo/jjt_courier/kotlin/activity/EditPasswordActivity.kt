/*
 * Lets the user set a new password. It shows the cached phone number as the account, plus two
 * password fields with clear icons and show/hide checkboxes. Submitting posts the account, the
 * cached old password and the new password to the edit-password path. On success it clears the
 * cached password, broadcasts the exit action and sends the user to LoginActivity. All cached
 * values are read from and written to the private preferences file named by
 * AppConfig.PreferenceKeys.accountCacheKey.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper

class EditPasswordActivity : BaseActivity() {

    /**
     * Inside the anonymous listener and callback objects below, this refers to the object itself,
     * so the Activity is reached through this field.
     */
    private val activity: Activity = this

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_editpassword)
		val headView = findViewById<View>(R.id.title_action_bar)
		// Runs before initViews, which sets the title only when titleText is non-null.
		initHeadView(headView)
		initViews()
	}

	fun initViews() {
		if (titleText != null)
			titleText!!.setText(resources.getString(R.string.edit_password))

		// The account shown is the cached "tel" value, or empty if none is stored.
		// submitNewPassword later sends this displayed text as the account.
		val account = this.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
		(findViewById<View>(R.id.textview_editpwd_account) as TextView).text = account.getString("tel", "")

		val et_new_pwd = findViewById<View>(R.id.reset_password_et_pwd) as EditText
		val iv_new_pwd_clear = findViewById<View>(R.id.reset_password_iv_pwd_clear) as ImageView
		PopupHelper.bindClearIcon(et_new_pwd, iv_new_pwd_clear)

		val et_new_sure_pwd = findViewById<View>(R.id.reset_password_et_pwd_sure) as EditText
		val iv_new_sure_pwd_clear = findViewById<View>(R.id.reset_password_iv_pwd_sure_clear) as ImageView
		PopupHelper.bindClearIcon(et_new_sure_pwd, iv_new_sure_pwd_clear)

		(findViewById<View>(R.id.reset_password_tv_sure) as TextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                submitNewPassword()
            }
        })


		(findViewById<View>(R.id.checkbox_reset_password_showpwd) as CheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Swapping the transformation method can move the cursor, so after switching
                // between plain and masked text the selection is put back at the end of the entry.
                if (isChecked) {
                    (findViewById<View>(R.id.reset_password_et_pwd) as EditText).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                } else {
                    (findViewById<View>(R.id.reset_password_et_pwd) as EditText).setTransformationMethod(PasswordTransformationMethod.getInstance())
                }
                (findViewById<View>(R.id.reset_password_et_pwd) as EditText).setSelection((findViewById<View>(R.id.reset_password_et_pwd) as EditText).length())
            }
        })


		(findViewById<View>(R.id.checkbox_reset_password_showpwd_sure) as CheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Same toggle as above, applied to the confirmation field.
                if (isChecked) {
                    (findViewById<View>(R.id.reset_password_et_pwd_sure) as EditText).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                } else {
                    (findViewById<View>(R.id.reset_password_et_pwd_sure) as EditText).setTransformationMethod(PasswordTransformationMethod.getInstance())
                }
                (findViewById<View>(R.id.reset_password_et_pwd_sure) as EditText).setSelection((findViewById<View>(R.id.reset_password_et_pwd_sure) as EditText).length())
            }
        })
	}

	/**
	 * 新密码提交操作
	 */
	fun submitNewPassword() {
		val newPwd = (findViewById<View>(R.id.reset_password_et_pwd) as EditText).text.toString().trim()
		val newPwdSure = (findViewById<View>(R.id.reset_password_et_pwd_sure) as EditText).text.toString().trim()
		// Checks run in order and stop at the first blank field, so only one toast is shown. Both
		// values were trimmed, so input made only of whitespace counts as blank.
		if (CommonUtil.isBlank(newPwd)) {
			CommonUtil.showToast(activity, "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801")
		} else if (CommonUtil.isBlank(newPwdSure)) {
			CommonUtil.showToast(activity,"\u8bf7\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801")
		} else {
			// The old password is whatever is cached under "pwd", or empty if absent. The new one
			// is the confirmation entry passed through CommonUtil.md5.
			val map = mapOf("account" to (findViewById<View>(R.id.textview_editpwd_account)as TextView).text.toString(),
					"old" to getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE).getString("pwd", ""),
					"new" to CommonUtil.md5(newPwdSure))
			val utils = HttpUtils()
			utils.executePostByStream(this, AppConfig.ApiPaths.editPwdPath, map, object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    // Success is decided by comparing result.result with
                    // AppConfig.AppSettings.typeCodeOne.
                    if (AppConfig.AppSettings.typeCodeOne == result.result) {
                        CommonUtil.showToast(activity, "\u4fee\u6539\u6210\u529f")
                        val account = activity.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
                        val editor = account.edit()
                        // The preferences are rewritten with account and tel kept and pwd emptied.
                        // commit writes synchronously, so the change is stored before the
                        // broadcast and navigation below.
                        editor?.putString("account", account.getString("account", ""))
                        editor?.putString("tel", account.getString("tel", ""))
                        editor?.putString("pwd", "")
                        editor?.commit()
                        // The exit broadcast goes out before LoginActivity starts, and this screen
                        // then finishes so the user signs in again.
                        val intent = Intent(AppConfig.BroadcastActions.exitAction)
                        sendBroadcast(intent)
                        startActivity(Intent(activity, LoginActivity::class.java))
                        this@EditPasswordActivity.finish()
                    } else {
                        // On failure the server's resultInfo is shown and the entered text stays
                        // in the form.
                        CommonUtil.showToast(activity, result.resultInfo)
                    }
                }
            })
		}
	}


}
