// Stand-in for Umeng Push (com.umeng.umsdk:push, not served here): the service that push messages
// are delivered to; each intent it receives is handed to onMessage on its worker thread.
package com.umeng.message

import android.app.IntentService
import android.content.Context
import android.content.Intent

abstract class UmengMessageService : IntentService("UmengMessageService") {

    abstract fun onMessage(context: Context, intent: Intent)

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            onMessage(this, intent)
        }
    }
}
