/*
 * Shows a dialog-styled screen with the text from the "con" extra, and also posts a system
 * notification built from the push message in the "message" extra. Both the notification and the
 * accept button open MessageListActivity. Both use notification id 0, so accepting cancels the
 * notification this screen posted.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.umeng.message.entity.UMessage
import org.json.JSONObject

class PushDialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popupwindow_push)
        initViews()
    }

    fun initViews() {

        findViewById<TextView>(R.id.popupwindow_main_tv_con).setText(
            CommonUtil.getActivityExtra(
                this,
                "con"
            )
        )
        // Accepting opens the message list, closes this screen and removes notification 0.
        findViewById<TextView>(R.id.popupwindow_main_tv_accrpt).setOnClickListener {
            val intent = Intent(applicationContext, MessageListActivity::class.java)
            startActivity(intent)
            finish()
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancel(0)

        }

        showNotification()
    }

    /**
     * 显示通知栏
     */

    private fun showNotification() {
        try {
            // If the "message" extra is not valid JSON, this throws and the catch below prints the
            // trace. No notification is posted, while the dialog text still shows.
            val msg = UMessage(JSONObject(intent.getStringExtra("message")))
            val builder = Notification.Builder(this)
            val targetIntent = Intent(this, MessageListActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT updates any existing matching pending intent
            // rather than adding another.
            val contentIntent = PendingIntent.getActivity(
                this.baseContext,
                0,
                targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setContentTitle(msg.title) //设置通知栏标题
                .setContentText(msg.text) //设置通知栏显示内容
                .setTicker(msg.ticker) //通知首次出现在通知栏，带上升动画效果的
                .setPriority(Notification.PRIORITY_DEFAULT) //设置该通知优先级
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.img_logo) //设置通知小ICON
                .setAutoCancel(true) //设置这个标志当用户单击面板就可以让通知将自动取消
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(0, builder.build())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
