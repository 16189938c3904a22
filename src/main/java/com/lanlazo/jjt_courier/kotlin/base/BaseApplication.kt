/*
 * Sets up process-wide libraries when the app starts: the xUtils runtime, the global Universal
 * Image Loader, and Umeng share and push. onCreate runs these three steps in that order. When push
 * registration succeeds, the device token is written to shared preferences for later reads; when
 * it fails, the failure is only logged.
 */
package com.lanlazo.jjt_courier.kotlin.base

import android.app.Application
import android.content.Context
import android.util.Log
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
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
        org.xutils.x.Ext.init(this)
    }

    private fun initImageLoader() {
        // Decoded images in memory are capped at 480x800. Both the LRU cache and memoryCacheSize
        // are set to 2097152 bytes (2 MiB). LIFO loads the most recently requested image first.
        val config = ImageLoaderConfiguration.Builder(applicationContext)
            .memoryCacheExtraOptions(480, 800)
            .threadPoolSize(3)
            .threadPriority(3)
            .denyCacheImageMultipleSizesInMemory()
            .memoryCache(com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache(2097152))
            .memoryCacheSize(2097152)
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
            .imageDownloader(BaseImageDownloader(applicationContext, AppConfig.AppSettings.timeout, AppConfig.AppSettings.timeout))
            .build()
        // The singleton has to be initialized before any display call, which is why this runs at
        // application start.
        ImageLoader.getInstance().init(config)
    }

    private fun initPush() {
        //集成umeng分享，初始化
        UMShareAPI.get(this)
        PlatformConfig.setWeixin(AppConfig.AppSettings.wechatAppId, AppConfig.AppSettings.wechatAppId)
        PlatformConfig.setQQZone(AppConfig.AppSettings.qqAppId, AppConfig.AppSettings.qqAppId)

        val pushAgent = PushAgent.getInstance(this)
        //应用程序启动统计
        pushAgent.onAppStart()
        // Custom push messages go to MyPushIntentService, and notification clicks go to the
        // handler defined below.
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
                // No token is saved here, so any value stored by an earlier run stays in place.
                Log.d("info", "*********友盟推送注册失败*********$s=======$s1")
            }
        })
    }

    /**
     * 自定义消息打开动作:
     */
    internal class NotificationClickHandler : UmengNotificationClickHandler() {
        /**
         * Clicks on custom-action notifications do nothing.
         */
        override fun dealWithCustomAction(context: Context, msg: UMessage) {}
    }
}
