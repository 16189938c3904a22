// Stand-in for Umeng Share (com.umeng.umsdk:share-core, not served here): the app keys of the share
// platforms, kept as given.
package com.umeng.socialize

object PlatformConfig {

    internal val keys = HashMap<String, Pair<String, String>>()

    @JvmStatic
    fun setWeixin(appId: String, appSecret: String) {
        keys["weixin"] = Pair(appId, appSecret)
    }

    @JvmStatic
    fun setQQZone(appId: String, appKey: String) {
        keys["qq"] = Pair(appId, appKey)
    }
}
