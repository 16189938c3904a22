/*
 * Signs a courier in with a phone number and password and opens the main screen on success.
 * setupViews fills the account field from the account cache, binds the clear icons, shows the
 * keyboard and wires the buttons for login, registration, password reset and the show-password
 * toggle. login validates the input and posts the account, the md5 password and a cached channel
 * id. On a successful result it builds a UserInfo from rsMap and hands it to UserInfoStore, then
 * saveAccountAndOpenMain writes the account cache and the login flag and replaces this screen with
 * MainActivity.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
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

class LoginActivity : BaseActivity() {

    /**
     * Kept so the anonymous listeners and the result callback can pass the activity to toasts and
     * UserInfoStore, since inside them this means the listener object.
     */
    private val activity: Activity = this
    /**
     * Both preference handles are set in setupViews. The safe calls in saveAccountAndOpenMain
     * write nothing if they are still null.
     */
    private var accountPrefs: SharedPreferences? = null
    private var loginPrefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupViews()
    }

    fun setupViews() {
        accountPrefs = getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
        loginPrefs = getSharedPreferences(AppConfig.PreferenceKeys.firstLoginKey, Context.MODE_PRIVATE)

        // Pre-fills the last saved account, reading an empty default when none is stored, and
        // moves the cursor to the end of it.
        val cachedAccount = accountPrefs?.getString("account", "")
        if (!CommonUtil.isBlank(cachedAccount)) {
            findViewById<EditText>(R.id.edittext_login_username).setText(cachedAccount)
            findViewById<EditText>(R.id.edittext_login_username).setSelection(findViewById<EditText>(R.id.edittext_login_username).length())
        }

        // 为账号，密码输入框的右侧添加清除小图标
        val usernameView = findViewById<EditText>(R.id.edittext_login_username)
        val usernameClearImg = findViewById<ImageView>(R.id.imageview_login_username_clear)
        PopupHelper.bindClearIcon(usernameView, usernameClearImg)

        val pwdView = findViewById<EditText>(R.id.edittext_login_pwd)
        val pwdClearImg = findViewById<ImageView>(R.id.imageview_login_pwd_clear)
        PopupHelper.bindClearIcon(pwdView, pwdClearImg)

        // 为用户名输入框弹出软键盘
        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<EditText>(R.id.edittext_login_username), 0)

        findViewById<TextView>(R.id.textview_login_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                login()
            }
        })

        // Opens the other screens without finishing this one, so the back button returns here.
        findViewById<TextView>(R.id.textview_login_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@LoginActivity.startActivity<RegisterActivity>()
            }
        })

        findViewById<TextView>(R.id.textview_login_forgetpwd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@LoginActivity.startActivity<ForgotPwdActivity>()
            }
        })

        findViewById<CheckBox>(R.id.checkbox_login_showpwd).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                // When checked, the password shows as plain text. Swapping the transformation
                // moves the cursor, so the selection below puts it back at the end.
                if (b) {
                    findViewById<EditText>(R.id.edittext_login_pwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<EditText>(R.id.edittext_login_pwd).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                findViewById<EditText>(R.id.edittext_login_pwd).setSelection(findViewById<EditText>(R.id.edittext_login_pwd).length())
            }
        })
    }

    /**
     * Both inputs are trimmed before the checks and before sending. The checks run in order, and
     * only the first failing one shows a toast.
     */
    fun login() {
        val username = findViewById<EditText>(R.id.edittext_login_username).text.toString().trim()
        val pwd = findViewById<EditText>(R.id.edittext_login_pwd).text.toString().trim()
        if (CommonUtil.isBlank(username)) { //如果手机号为空
            CommonUtil.showToast(activity, "请输入手机号")
        } else if (!Validator.isPhoneNumber(username)) {
            CommonUtil.showToast(activity, "请输入正确的手机号")
        } else if (CommonUtil.isBlank(pwd)) { //如果密码为空
            CommonUtil.showToast(activity, "请输入密码")
        } else {
            //登录
            val preferences = this.getSharedPreferences(AppConfig.PreferenceKeys.channelIdKey, Context.MODE_PRIVATE)
            val channelId = preferences.getString("channelId", "")
            val params = mapOf(
                    "androidDeviceToken" to channelId,
                    "account" to username,
                    "password" to CommonUtil.md5(pwd)
            )
            HttpUtils().executePostByStream(this, AppConfig.ApiPaths.loginPath, params, object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) {
                        CommonUtil.showToast(activity, "登录成功")
                        // If a successful response carries no rsMap, only the success toast
                        // appears: nothing is saved and the screen stays open.
                        val map = result.rsMap
                        if (map != null) {
                            val userInfo = UserInfo()
                            userInfo.isAuth = MapValues.getString(map, "isAuth") // 是否认证
                            // Stores the md5 of the trimmed password, the same value just sent,
                            // rather than the password itself.
                            userInfo.pwd = CommonUtil.md5(pwd)
                            userInfo.picUrl = MapValues.getString(map, "photoUrl")
                            userInfo.token = MapValues.getString(map, "token")
                            userInfo.userCode = MapValues.getString(map, "userCode")
                            userInfo.userId = MapValues.getString(map, "userId")
                            userInfo.userName = MapValues.getString(map, "userName")
                            userInfo.userType = MapValues.getString(map, "userType")

                            // Saved before saveAccountAndOpenMain, so the stored user exists by
                            // the time MainActivity starts.
                            UserInfoStore.saveUserInfo(activity, userInfo)

                            // 保存本地账号密码，并跳转到首页
                            saveAccountAndOpenMain()
                        }
                    } else {
                        // On failure the form is kept and the server's message is shown.
                        CommonUtil.showToast(activity, result.resultInfo)
                    }
                }
            })
        }
    }

    /**
     * 保存本地账号信息和进入首页
     */
    fun saveAccountAndOpenMain() {
        // Reads both fields again from the views rather than from login's locals. The account is
        // stored untrimmed, while the password hash uses the trimmed text.
        val editor = accountPrefs?.edit()
        editor?.putString("account", findViewById<EditText>(R.id.edittext_login_username).text.toString()) // 上次登陆成功的账号
        // The same phone text is stored under both account and tel.
        editor?.putString("tel", findViewById<EditText>(R.id.edittext_login_username).text.toString())
        // Only the password's md5, the form login sends, is kept on the device.
        editor?.putString("pwd", CommonUtil.md5(findViewById<EditText>(R.id.edittext_login_pwd).text.toString().trim()))
        // commit writes synchronously, so the cache is on disk before the next screen starts.
        editor?.commit()
        val loginEditor = loginPrefs?.edit()
        // Sets isLogin to false in the separate firstLoginKey preferences file.
        loginEditor?.putBoolean("isLogin", false)
        loginEditor?.commit()
        // Finishing after the start removes this screen from the back stack, so pressing back in
        // MainActivity does not return to the login form.
        this@LoginActivity.startActivity<MainActivity>()
        this@LoginActivity.finish()
    }
}
