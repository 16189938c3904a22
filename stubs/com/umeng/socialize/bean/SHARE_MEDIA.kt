// Stand-in for Umeng Share (com.umeng.umsdk:share-core, not served here): the share platforms the app
// offers, each with the name of the app it needs.
package com.umeng.socialize.bean

enum class SHARE_MEDIA(internal val appName: String) {
    WEIXIN("微信"),
    WEIXIN_CIRCLE("微信"),
    QQ("QQ")
}
