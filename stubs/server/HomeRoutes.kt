package stubs.server

/** The backend stand-in's calls of the home screens. */
internal fun CourierServer.homeRoutes() {
    // Home counters: every order the courier left at a station, and the unsigned and overdue counts of the order tabs.
    route("/courier/api/order/homeCount") { _, user ->
        val counts = orderCounts(user!!)
        ok(map = mapOf("deliveryCount" to data.getValue("orders").count { it["courierId"] == user["userId"] }.toString(),
                "waitCount" to counts["waitCount"], "outTimeCount" to counts["outTimeCount"]))
    }
    // Dictionary entries of one type, in their order; a "text" that is a path on this server is given as its URL.
    route("/comm/api/dictList") { p, _ ->
        ok(list = data.getValue("dicts").filter { it["type"] == p["type"] }.sortedBy { it["sort"].toString() }
                .map { it + ("text" to it["text"].toString().let { text -> if (text.startsWith("/")) baseUri + text else text }) })
    }
    route("/courier/setAndroidDeviceToken") { p, user ->
        if (user == null) fail("登录已失效，请重新登录")
        else {
            user["deviceToken"] = p["androidDeviceToken"]
            ok()
        }
    }
    // The courier's messages, newest first, one page of pageSize from pageNum (1-based).
    route("/courier/api/message/get-message-list") { p, user ->
        val messages = data.getValue("messages").filter { it["userId"] == user!!["userId"] }
                .sortedByDescending { it["createTime"].toString() }
        ok(map = mapOf("dataList" to page(messages, p)
                .map { mapOf("title" to it["title"], "msgContent" to it["msgContent"], "createTime" to it["createTime"]) },
                "total" to messages.size.toString()))
    }
    route("/courier/api/post/getAllPostList") { _, _ ->
        ok(list = data.getValue("stations").map {
            mapOf("postId" to it["postId"], "postName" to it["postName"], "address" to it["address"], "lat" to it["lat"], "lng" to it["lng"])
        })
    }
}
