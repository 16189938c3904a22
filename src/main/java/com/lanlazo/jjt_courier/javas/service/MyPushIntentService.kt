/*
 * Receives Umeng push messages, parses the JSON body into a UMessage, and opens PushDialogActivity
 * with the message text and the raw JSON only when the extra's userId equals the logged-in user's
 * ID. It then reports the message to Umeng as clicked. Any exception while parsing or showing is
 * logged and swallowed.
 */
package com.lanlazo.jjt_courier.javas.service

import android.content.Context
import android.content.Intent
import android.util.Log

import com.lanlazo.jjt_courier.kotlin.activity.PushDialogActivity
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.umeng.message.UTrack
import com.umeng.message.UmengMessageService
import com.umeng.message.entity.UMessage

import org.json.JSONObject

class MyPushIntentService : UmengMessageService() {

    companion object {
        private val infoTag = "info"
    }

    override fun onMessage(context: Context, intent: Intent) {
        try {
            var message = intent.getStringExtra("body")
            // The "body" extra holds the raw JSON, and that same string is passed on to the dialog
            // unparsed.
            val uMessage = UMessage(JSONObject(message))
            Log.d("myinfo", "*********友盟推送的消息*********message=$message")
            val con = uMessage.text
            val map = uMessage.extra
            showPushDialog(con, message, map)
            // This is reached whether or not the user IDs matched, unless something above threw.
            UTrack.getInstance(applicationContext).trackMsgClick(uMessage)
        } catch (e: Exception) {
            Log.e(infoTag, e.message)
            e.printStackTrace()
        }
    }

    private fun showPushDialog(con: String, message: String, map: Map<String, String>) {
        val pushUserId = MapValues.getString(map, "userId")
        val myUserId = UserInfoStore.loadUserInfo(this@MyPushIntentService).userId
        if (myUserId == pushUserId) {//判断接受消息用户是否正确
            val intent = Intent(this,
                    PushDialogActivity::class.java)
            // NEW_TASK is required because the activity is started from a service context rather
            // than from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("con", con)
            intent.putExtra("message", message)
            startActivity(intent)
        }
    }

}
