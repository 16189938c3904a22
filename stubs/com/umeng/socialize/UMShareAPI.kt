// Stand-in for Umeng Share (com.umeng.umsdk:share-core, not served here): the share API object; with
// no platform SDKs there is no share result to pick up from onActivityResult.
package com.umeng.socialize

import android.content.Context
import android.content.Intent

class UMShareAPI private constructor(private val context: Context) {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun release() {
    }

    companion object {
        private var instance: UMShareAPI? = null

        @JvmStatic
        @Synchronized
        fun get(context: Context): UMShareAPI {
            if (instance == null) {
                instance = UMShareAPI(context.applicationContext)
            }
            return instance!!
        }
    }
}
