/*
 * Container screen with a three-tab bottom bar. onCreate registers a receiver for
 * expressListAction, and onDestroy unregisters it; each broadcast marks the bar's child at index 1
 * as selected. After building the tabs, setupTabs reads the locally stored isAuth. When it is
 * neither "Y" nor "W", setupTabs schedules authHandler, which opens the authentication dialog 200
 * ms later. Back goes to exitOnDoubleBack.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent

import com.hjm.bottomtabbar.BottomTabBar
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.fragment.SettingFragment
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig.BroadcastActions
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import org.jetbrains.anko.startActivity

/**
 * 底部菜单项容器Activity
 */
class MainTabActivity : BaseActivity() {
    private val activity: Activity = this
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tab)
        // expressListReceiver and authHandler are property initializers, so they are built with
        // the instance, before onCreate runs, and are usable here. The registration is paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(expressListReceiver, IntentFilter().apply {
            addAction(BroadcastActions.expressListAction)
        })
        setupTabs()
    }

    /**
     * 收到广播后选中第二个标签
     */
    private val expressListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            findViewById<BottomTabBar>(R.id.bottom_tab_bar).getChildAt(1).setSelected(true)
        }
    }
    fun setupTabs() {
        // Tabs are added in order home, express, my, at positions 0 to 2. The tab-change listener
        // does nothing.
        findViewById<BottomTabBar>(R.id.bottom_tab_bar).init(supportFragmentManager)
                .addTabItem(resources.getString(R.string.home), R.mipmap.home_icon_sy_pressed, R.mipmap.home_icon_sy_normal, ExpressTabFragment::class.java)
                .addTabItem(resources.getString(R.string.express), R.mipmap.home_icon_kj_pressed, R.mipmap.home_icon_kj_normal, ExpressTabFragment::class.java)
                .addTabItem(resources.getString(R.string.my), R.mipmap.home_icon_wd_pressed, R.mipmap.home_icon_wd_normal, SettingFragment::class.java)
                .setTabBarBackgroundResource(R.color.white_FFFFFF).isShowDivider(false).setOnTabChangeListener { position, tag -> }
        // 12 px is converted to sp before being set as the tab font size.
        findViewById<BottomTabBar>(R.id.bottom_tab_bar).setFontSize(CommonUtil.pxToSp(12f, activity).toFloat())
        /***
         * function:校验是否认证
         */
        if (!"Y".equals(UserInfoStore.loadUserInfo(activity).isAuth) &&
            !"W".equals(UserInfoStore.loadUserInfo(activity).isAuth)
        ) {
            // Uses the stored user info, not the server, so any value other than Y or W prompts
            // (for example null, "" or "N"). After 200 ms an empty message is sent.
            authHandler.postDelayed(object : Runnable {
                override fun run() {
                    authHandler.sendEmptyMessage(0)
                }
            }, 200)
        }
    }

    /**
     * 收到消息后弹出认证提示
     */
    private val authHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The message content is ignored; any message shows the fixed-text dialog.
            showAuthDialog()
        }
    }

    /**
     * 认证弹窗
     */
    fun showAuthDialog() {
        PopupHelper.showConfirmPopupWithButtons(activity, "您未认证，认证成功后赠送30元", "马上认证", "取消", object : RequestListener {
            override fun onStart() {
                startActivity<AuthActivity>()
            }
            override fun onFinish() {}
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var flag = true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same handling as on the home screen: back is handled by exitOnDoubleBack, and super
            // is skipped for it.
            exitOnDoubleBack()
            flag = false
        } else {
            flag = super.onKeyDown(keyCode, event)
        }
        return flag
    }

    // 在动态注册的BroadcastReceiver对应的Activity或Service中注销广播
    override fun onDestroy() {
        super.onDestroy()
        // Must match the single registerReceiver in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(expressListReceiver)
    }
}
