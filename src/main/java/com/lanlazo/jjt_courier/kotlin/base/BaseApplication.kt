package com.lanlazo.jjt_courier.kotlin.base

import android.app.Application
import android.content.Context
import android.util.Log
import com.b.a.b.a.g
import com.b.a.b.c_2
import com.b.a.b.d.a_2
import com.b.a.b.d_2
import com.b.a.b.e_2
import com.lanlazo.jjt_courier.javas.service.MyPushIntentService
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initLibraries()
        initImageLoader()
        initPush()
    }

    private fun initLibraries() {
        org.b.c_2.a_2.a(this)
    }

    private fun initImageLoader() {
        val config = e_2.a_2(applicationContext)
            .a(480, 800)
            .a(3)
            .b(3)
            .a()
            .a(com.b.a.a.b.a.c(2097152))
            .c(2097152)
            .a(g.LIFO)
            .a(c_2.t())
            .a(a_2(applicationContext, AppConfig.AppSettings.timeout, AppConfig.AppSettings.timeout))
            .b()
        d_2.a().a(config)
    }

    private fun initPush() {
        //集成umeng分享，初始化
        UMShareAPI.get(this)
        PlatformConfig.setWeixin(AppConfig.AppSettings.wechatAppId, AppConfig.AppSettings.wechatAppId)
        PlatformConfig.setQQZone(AppConfig.AppSettings.qqAppId, AppConfig.AppSettings.qqAppId)

        val pushAgent = PushAgent.getInstance(this)
        //应用程序启动统计
        pushAgent.onAppStart()
        pushAgent.setPushIntentServiceClass(MyPushIntentService::class.java)
        pushAgent.setNotificationClickHandler(NotificationClickHandler())
        pushAgent.register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Log.d("info", "*********友盟推送注册成功*********$deviceToken")
                //保存当前手机的RegistrationId
                val editor = getSharedPreferences(AppConfig.PreferenceKeys.channelIdKey, Context.MODE_PRIVATE).edit()
                editor.putString("channelId", deviceToken)
                editor.commit()
            }

            override fun onFailure(s: String, s1: String) {
                Log.d("info", "*********友盟推送注册失败*********$s=======$s1")
            }
        })
    }

    /**
     * 自定义消息打开动作:
     */
    internal class NotificationClickHandler : UmengNotificationClickHandler() {
        override fun dealWithCustomAction(context: Context, msg: UMessage) {}
    }
}
