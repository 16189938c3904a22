package com.lanlazo.jjt_courier.kotlin.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.tencent.b.a.f.c

class AppRegister : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val api = c.a(context, null)
        api.a(AppConfig.AppSettings.wechatAppId)
    }

}
