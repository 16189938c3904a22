// Stand-in for Umeng Push (com.umeng.umsdk:push, not served here): click statistics, which would go
// to Umeng's servers; this stand-in records nothing.
package com.umeng.message

import android.content.Context
import com.umeng.message.entity.UMessage

class UTrack private constructor() {

    fun trackMsgClick(msg: UMessage) {
    }

    companion object {
        private val instance = UTrack()

        @JvmStatic
        fun getInstance(context: Context): UTrack = instance
    }
}
