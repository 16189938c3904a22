/*
 * Runs the registration screen, a form with phone number, SMS code and password whose two buttons
 * each check input locally before posting to the server through HttpUtils. Requesting a code
 * disables the code button and, on a success result, hands it to the inner countdown timer, which
 * keeps it disabled and relabels it each second until it turns it back on. Submitting posts the
 * md5 of the trimmed password. A success result carrying a map of user fields is stored through
 * UserInfoStore, the account is cached in shared preferences, and MainActivity replaces this
 * screen. initView must run after setContentView, because every handler looks its views up by id.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Context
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
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.pojo.UserInfo
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.util.Validator
import org.jetbrains.anko.startActivity

class RegisterActivity : BaseActivity() {


    /**
     * Held as a typed reference so the anonymous listeners and callbacks below can pass the
     * activity to CommonUtil and UserInfoStore.
     */
    private val activity: Activity = this
    /**
     * One timer per screen, created with the activity. requestSmsCode starts it and onDestroy
     * stops it.
     */
    private val countDownTimer = CodeCountDownTimer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initHeadView(findViewById(R.id.title_action_bar))
        initView()
    }

    fun initView() {
        // titleText comes from the base class and may be null, in which case the title is left as
        // it is.
        if (titleText != null) {
            titleText!!.text = resources.getString(R.string.register)
        }
        var editTextUserName = findViewById(R.id.edittext_register_username) as EditText
        val imageViewByEdtUserName = findViewById(R.id.imageview_register_username_clear) as ImageView
        // PopupHelper wires the clear icons. The handlers below read the fields again by id
        // instead of using these locals.
        PopupHelper.bindClearIcon(editTextUserName, imageViewByEdtUserName)

        val editTextPwd = findViewById(R.id.edittext_register_pwd) as EditText
        val imageViewByEdtPwd = findViewById(R.id.imageview_register_pwd_clear) as ImageView
        PopupHelper.bindClearIcon(editTextPwd, imageViewByEdtPwd)

        (findViewById(R.id.textview_register_code) as TextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requestSmsCode()
            }
        })

        (findViewById(R.id.textview_register_sure) as TextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                submitRegister()
            }
        })

        (findViewById(R.id.checkbox_register_showpwd) as CheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Checked shows the password as plain text and unchecked masks it again. The
                // selection call afterwards puts the cursor back at the end of the text.
                if (isChecked) {
                    (findViewById(R.id.edittext_register_pwd) as EditText).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    (findViewById(R.id.edittext_register_pwd) as EditText).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                (findViewById(R.id.edittext_register_pwd) as EditText).setSelection((findViewById(R.id.edittext_register_pwd) as EditText).length())
            }
        })
    }

    /**
     * Checks run in a fixed order: blank phone, malformed phone, blank code, then blank password.
     * Only the first failure shows a toast, and it returns before any request. The password is
     * trimmed before it is checked and hashed, while the phone and code are sent as typed.
     */
    fun submitRegister() {
        var userPwd = (findViewById(R.id.edittext_register_pwd) as EditText).text.toString()
        userPwd = userPwd.trim()
        val userName = (findViewById(R.id.edittext_register_username) as EditText).text.toString()
        if (CommonUtil.isBlank(userName)) {
            CommonUtil.showToast(activity, "请输入手机号")
            return
        }
        if (!Validator.isPhoneNumber(userName)) {
            CommonUtil.showToast(activity, "请输入正确的手机号")
            return
        }
        val smsCode = (findViewById(R.id.edittext_register_code) as EditText).text.toString()
        if (CommonUtil.isBlank(smsCode)) {
            CommonUtil.showToast(activity, "请输入验证码")
            return
        }
        if (CommonUtil.isBlank(userPwd)) {
            CommonUtil.showToast(activity, "请输入密码")
            return
        }
        // The plain password is not in the request, only its md5.
        val paramMap = mapOf("account" to userName, "password" to CommonUtil.md5(userPwd), "smsCode" to smsCode)

        HttpUtils().executePostByStream(this@RegisterActivity, AppConfig.ApiPaths.regPath, paramMap, object : ResultCallback{
            override fun onResult(result: ResultParams) {
                // Success means the result field equals AppConfig.AppSettings.typeCodeOne. Any
                // other value shows the server's resultInfo instead.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    CommonUtil.showToast(activity, "注册成功")
                    // If rsMap is null, the success toast still appears, but nothing is stored and
                    // the user stays on this screen.
                    result.rsMap?.let {
                        val userInfo = UserInfo()
                        userInfo.isAuth = MapValues.getString(it, "isAuth")
                        // The stored pwd is the same hash sent in the request, computed from the
                        // trimmed password captured before the call.
                        userInfo.pwd = CommonUtil.md5(userPwd)
                        userInfo.picUrl = MapValues.getString(it, "photoUrl")
                        userInfo.token = MapValues.getString(it, "token")
                        userInfo.userCode = MapValues.getString(it, "userCode")
                        userInfo.userId = MapValues.getString(it, "userId")
                        userInfo.userName = MapValues.getString(it, "userName")
                        userInfo.userType = MapValues.getString(it, "userType")
                        UserInfoStore.saveUserInfo(activity, userInfo)
                        // Runs only after the user record is saved, so UserInfoStore already holds
                        // it when MainActivity opens.
                        saveAccountAndGoMain()
                    }
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }

        })

    }

    /**
     * Caches the phone number under both account and tel, read again from the still-visible field.
     * commit() writes synchronously, so the values are stored before MainActivity opens, and
     * finish() takes registration off the back stack.
     */
    fun saveAccountAndGoMain() {
        val sharedPreferences = getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor?.let {
            it.putString("account", (findViewById(R.id.edittext_register_username) as EditText).text.toString())
        }
        editor?.let {
            it.putString("tel", (findViewById(R.id.edittext_register_username) as EditText).text.toString())
        }
        editor?.let {
            // Only the trimmed password's md5, the form registration sends, is kept on the device.
            it.putString("pwd", CommonUtil.md5((findViewById(R.id.edittext_register_pwd) as EditText).text.toString().trim()))
        }
        editor?.let {
            it.commit()
        }
        startActivity<MainActivity>()
        finish()
    }

    /**
     * The button is disabled first so repeated taps cannot send several requests while one is
     * pending. Every exit path that does not start the timer turns it back on.
     */
    fun requestSmsCode() {
        (findViewById(R.id.textview_register_code) as TextView).isEnabled = false
        val userName = (findViewById(R.id.edittext_register_username) as EditText).text.toString()
        if (CommonUtil.isBlank(userName)) {
            CommonUtil.showToast(activity, "请输入手机号")
            (findViewById(R.id.textview_register_code) as TextView).isEnabled = true
            return
        }
        if (!Validator.isPhoneNumber(userName)) {
            CommonUtil.showToast(activity, "请输入正确的手机号")
            (findViewById(R.id.textview_register_code) as TextView).isEnabled = true
            return
        }
        val paramMap = mapOf("phone" to userName)
        HttpUtils().executePostByStream(this@RegisterActivity, AppConfig.ApiPaths.sendSmsByRegPath, paramMap, object : ResultCallback{
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    // On success the timer takes over the button and keeps it disabled until
                    // onFinish.
                    countDownTimer.start()
                } else {
                    (findViewById(R.id.textview_register_code) as TextView).isEnabled = true
                }
                // The server's resultInfo is shown for both outcomes.
                CommonUtil.showToast(activity, result.resultInfo)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // onFinish is called directly so the button gets its enabled label back, and cancel then
        // stops further ticks.
        countDownTimer.onFinish()
        countDownTimer.cancel()
    }

    // Locks the SMS code button for 120 seconds and shows the remaining time on it.
    inner class CodeCountDownTimer : CountDownTimer(120 * 1000, 1000) {
        /**
         * Reapplies the grey disabled look on each tick and shows whole seconds left by integer
         * division, so 119500 ms remaining shows as 119s.
         */
        override fun onTick(millisUntilFinished: Long) {
            (findViewById(R.id.textview_register_code) as TextView).setTextColor(getResources().getColor(R.color.orange_FF8C3A))
            (findViewById(R.id.textview_register_code) as TextView).setBackgroundResource(R.drawable.button_grey_style)
            (findViewById(R.id.textview_register_code) as TextView).text = (millisUntilFinished / 1000).toString() + "s"
            (findViewById(R.id.textview_register_code) as TextView).isEnabled = false
        }

        /**
         * Resets the label, orange frame and enabled state, whether reached when the timer runs
         * out or through the call in onDestroy.
         */
        override fun onFinish() {
            (findViewById(R.id.textview_register_code) as TextView).text = "重新获取"
            (findViewById(R.id.textview_register_code) as TextView).isEnabled = true
            (findViewById(R.id.textview_register_code) as TextView).setBackgroundResource(R.drawable.button_orange_frame_style)
            (findViewById(R.id.textview_register_code) as TextView).setTextColor(getResources().getColor(R.color.orange_FF8C3A))
        }
    }
}
