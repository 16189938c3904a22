// Stand-in for Umeng Push (com.umeng.umsdk:push, not served here): what happens when a push
// notification with a custom action is tapped; apps override dealWithCustomAction.
package com.umeng.message

import android.content.Context
import com.umeng.message.entity.UMessage

open class UmengNotificationClickHandler {
    open fun dealWithCustomAction(context: Context, msg: UMessage) {
    }
}
