/*
 * Registers the app's WeChat id with the WeChat SDK every time this receiver gets a broadcast,
 * whatever the intent's action or extras.
 */
package com.lanlazo.jjt_courier.kotlin.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class AppRegister : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val api = WXAPIFactory.createWXAPI(context, null)
        api.registerApp(AppConfig.AppSettings.wechatAppId)
    }

}
