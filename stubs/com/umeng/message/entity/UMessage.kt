// Stand-in for Umeng Push (com.umeng.umsdk:push, not served here): a push message read from its
// JSON, {"body": {"title", "text", "ticker"}, "extra": {key: value}}.
package com.umeng.message.entity

import org.json.JSONObject

class UMessage(json: JSONObject) {

    @JvmField
    val title: String
    @JvmField
    val text: String
    @JvmField
    val ticker: String
    @JvmField
    val extra: Map<String, String>

    init {
        val body = json.optJSONObject("body") ?: JSONObject()
        title = body.optString("title")
        text = body.optString("text")
        ticker = body.optString("ticker")
        val extraJson = json.optJSONObject("extra")
        val map = HashMap<String, String>()
        if (extraJson != null) {
            val keys = extraJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = extraJson.optString(key)
            }
        }
        extra = map
    }
}
