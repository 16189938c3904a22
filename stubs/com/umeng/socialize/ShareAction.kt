// Stand-in for Umeng Share (com.umeng.umsdk:share-core, not served here). Sharing needs the Umeng
// platform SDKs, which are not here, so share() tells the listener that the platform's app is not
// installed.
package com.umeng.socialize

import android.app.Activity
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

class ShareAction(private val activity: Activity) {

    private var web: UMWeb? = null
    private var platform: SHARE_MEDIA? = null
    private var listener: UMShareListener? = null

    fun withMedia(web: UMWeb): ShareAction {
        this.web = web
        return this
    }

    fun setPlatform(platform: SHARE_MEDIA): ShareAction {
        this.platform = platform
        return this
    }

    fun setCallback(listener: UMShareListener): ShareAction {
        this.listener = listener
        return this
    }

    fun share() {
        val platform = this.platform ?: return
        listener?.onStart(platform)
        listener?.onError(platform, Throwable(platform.appName + "未安装"))
    }
}
