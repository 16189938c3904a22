/*
 * Runs the password reset screen: the user enters a phone number, asks the server for an SMS code,
 * then submits that code with a new password. The code button leads to sendSmsCode, which posts
 * the phone number and, on success, starts a two-minute countdown that keeps the button disabled
 * and shows the seconds left. The confirm button calls resetPassword, which checks the fields in
 * order and posts the phone, the md5 of the trimmed password and the code. Both requests answer
 * through ResultCallback, where success means result equals AppConfig.AppSettings.typeCodeOne, and
 * onDestroy stops the countdown.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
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
import com.lanlazo.jjt_courier.kotlin.util.Validator

class ForgotPwdActivity : BaseActivity() {

    /**
     * Kept so the anonymous listeners and callbacks below can hand the activity to toasts, since
     * inside them this means the listener object.
     */
    private val activity: Activity = this

    /**
     * The layout must be set before initHeadView and setupViews, because both look up views by id
     * in it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgotpwd)

        this.initHeadView(findViewById(R.id.title_action_bar))

        setupViews()
    }

    /**
     * Wires the clear icons, the code and confirm buttons and the show-password checkbox, and
     * every later lookup by id relies on this layout being set.
     */
    fun setupViews() {
        titleText?.text = resources.getString(R.string.forgot_pwd)

        val usernameView = findViewById<EditText>(R.id.edittext_forgotpwd_username)
        val usernameClearImg = findViewById<ImageView>(R.id.imageview_forgotpwd_username_clear)
        PopupHelper.bindClearIcon(usernameView, usernameClearImg)

        val pwdView = findViewById<EditText>(R.id.edittext_forgotpwd_pwd)
        val pwdClearImg = findViewById<ImageView>(R.id.imageview_forgotpwd_pwd_clear)
        PopupHelper.bindClearIcon(pwdView, pwdClearImg)

        // The blank and format checks run here, before sendSmsCode, so a bad number neither
        // disables the button nor reaches the server.
        findViewById<TextView>(R.id.textview_forgotpwd_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (CommonUtil.isBlank(findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString())) {
                    CommonUtil.showToast(activity, "请输入手机号")
                    return
                }
                if (!Validator.isPhoneNumber(findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString())) {
                    CommonUtil.showToast(activity, "请输入正确的手机号")
                    return
                }
                sendSmsCode()
            }
        })

        findViewById<TextView>(R.id.textview_forgotpwd_sure).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                resetPassword()
            }
        })

        findViewById<CheckBox>(R.id.checkbox_forgotpwd_showpwd).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                // When checked, the password shows as plain text. Swapping the transformation
                // moves the cursor, so the selection below puts it back at the end.
                if (b) {
                    findViewById<EditText>(R.id.edittext_forgotpwd_pwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<EditText>(R.id.edittext_forgotpwd_pwd).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                findViewById<EditText>(R.id.edittext_forgotpwd_pwd).setSelection(findViewById<EditText>(R.id.edittext_forgotpwd_pwd).length())
            }
        })
    }

    /**
     * Checks phone presence, phone format, code presence and password presence in that order, and
     * the first failing check shows one toast and stops. Only the password is trimmed, so the
     * phone and code go out as typed.
     */
    fun resetPassword() {
        var pwd:String = findViewById<EditText>(R.id.edittext_forgotpwd_pwd).text.toString().trim()

        if (CommonUtil.isBlank(findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString())) {
            CommonUtil.showToast(activity, "请输入手机号")
        } else if (!Validator.isPhoneNumber(findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString())) {
            CommonUtil.showToast(activity, "请输入正确的手机号")
        } else if (CommonUtil.isBlank(findViewById<EditText>(R.id.edittext_forgotpwd_code).text.toString())) {
            CommonUtil.showToast(activity, "请输入验证码")
        } else if (CommonUtil.isBlank(pwd)) {
            CommonUtil.showToast(activity, "请输入新密码")
        } else {
            // The password goes out as its md5, the same form the login screen sends.
            val params = mapOf(
                    "phone" to findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString(),
                    "password" to CommonUtil.md5(pwd),
                    "smsCode" to findViewById<EditText>(R.id.edittext_forgotpwd_code).text.toString()
            )
            HttpUtils().executePostByStream(this, AppConfig.ApiPaths.editPwdByForgetPath, params, object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    // On success the screen closes and returns to the previous one. Any other
                    // result shows the server's resultInfo and keeps the form filled.
                    if (AppConfig.AppSettings.typeCodeOne == result.result) {
                        CommonUtil.showToast(activity, "修改成功")
                        finish()
                    } else {
                        CommonUtil.showToast(activity, result.resultInfo)
                    }
                }
            })
        }
    }

    fun sendSmsCode() {
        // Disabled before the request so repeated taps can't send several codes while one is
        // pending. It is re-enabled when the server reports failure, and on success the countdown
        // keeps it off.
        findViewById<TextView>(R.id.textview_forgotpwd_code).isEnabled = false

        val phone = findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString()
        if (CommonUtil.isBlank(phone)) {
            CommonUtil.showToast(activity, "请输入手机号")
            return
        }

        val params = mapOf(
                "phone" to findViewById<EditText>(R.id.edittext_forgotpwd_username).text.toString()
        )

        HttpUtils().executePostByStream(this, AppConfig.ApiPaths.sendSmsByForgetPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    // The toast below shows resultInfo on both success and failure.
                    countDownTimer.start()
                } else {
                    findViewById<TextView>(R.id.textview_forgotpwd_code).isEnabled = true
                }
                CommonUtil.showToast(activity, result.resultInfo)
            }
        })
    }

    /**
     * Created with the activity, so the start in the callback and the cancel in onDestroy act on
     * one instance. Being an inner class lets it reach the activity's views.
     */
    private val countDownTimer = SmsCountDownTimer()
    /**
     * Counts 2 * 60 * 1000 = 120000 ms in 1000 ms steps. Each tick shows whole seconds by integer
     * division, so 59400 ms reads 59s.
     */
    private inner class SmsCountDownTimer : CountDownTimer(2 * 60 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.textview_forgotpwd_code).setTextColor(resources.getColor(R.color.orange_FF8C3A))
            findViewById<TextView>(R.id.textview_forgotpwd_code).setBackgroundResource(R.drawable.button_grey_style)
            findViewById<TextView>(R.id.textview_forgotpwd_code).text = (millisUntilFinished / 1000).toString() + "s"
            findViewById<TextView>(R.id.textview_forgotpwd_code).isEnabled = false
        }

        // Restores the code button to its clickable orange-frame look with a resend label.
        override fun onFinish() {
            findViewById<TextView>(R.id.textview_forgotpwd_code).text = "重新获取"
            findViewById<TextView>(R.id.textview_forgotpwd_code).isEnabled = true
            findViewById<TextView>(R.id.textview_forgotpwd_code).setBackgroundResource(R.drawable.button_orange_frame_style)
            findViewById<TextView>(R.id.textview_forgotpwd_code).setTextColor(resources.getColor(R.color.orange_FF8C3A))
        }
    }

    /**
     * onFinish resets the button first, then cancel stops any pending ticks from touching the
     * views after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (countDownTimer != null) {
            countDownTimer.onFinish()
            countDownTimer.cancel()
        }
    }
}
