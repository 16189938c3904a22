// Stand-in for Umeng Push (com.umeng.umsdk:push, not served here). There is no push service to
// register with: register() answers with a device token made once per install and kept in
// SharedPreferences; the service class and click handler are kept.
package com.umeng.message

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class PushAgent private constructor(private val context: Context) {

    private var pushIntentServiceClass: Class<out UmengMessageService>? = null
    private var notificationClickHandler: UmengNotificationClickHandler? = null

    fun onAppStart() {
    }

    fun setPushIntentServiceClass(serviceClass: Class<out UmengMessageService>) {
        this.pushIntentServiceClass = serviceClass
    }

    fun setNotificationClickHandler(handler: UmengNotificationClickHandler) {
        this.notificationClickHandler = handler
    }

    fun register(callback: IUmengRegisterCallback) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var token = preferences.getString(TOKEN_KEY, null)
        if (token == null) {
            token = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, TOKEN_LENGTH)
            preferences.edit().putString(TOKEN_KEY, token).apply()
        }
        val deviceToken: String = token
        Handler(Looper.getMainLooper()).post { callback.onSuccess(deviceToken) }
    }

    companion object {
        private const val PREFERENCES = "umeng_push"
        private const val TOKEN_KEY = "device_token"
        private const val TOKEN_LENGTH = 44
        private var instance: PushAgent? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushAgent {
            if (instance == null) {
                instance = PushAgent(context.applicationContext)
            }
            return instance!!
        }
    }
}
