package stubs.server

/*
 * Pickup orders ("orders" in seed.json): a row per parcel a courier left at a station, with orderId, courierId (the
 * courier's userId), postId (the station), orderNo, receiverPhone, libraryNo, buildingNo, roomNo, receiveTime (left at
 * the station), fetchTime (signed for or returned), status and overdue.
 * status is wait_sign (not signed for yet), apply_back (a return asked for, not done yet), sign (signed for) or back
 * (returned); overdue is "Y" for a wait_sign/apply_back order left at the station past its pickup time.
 * The tabs: 1 unsigned = wait_sign/apply_back not overdue, 2 overdue = wait_sign/apply_back overdue, 3 done = sign/back.
 */

/** The tab (1 unsigned, 2 overdue, 3 done) the order is listed under. */
internal fun orderTab(order: Row): String = when {
    order["status"] == "sign" || order["status"] == "back" -> "3"
    order["overdue"] == "Y" -> "2"
    else -> "1"
}

/** The courier's counts of the three tabs: waitCount (1), outTimeCount (2), signCount (3), as strings. */
internal fun CourierServer.orderCounts(user: Row): Map<String, String> {
    val tabs = courierOrders(user).groupingBy { orderTab(it) }.eachCount()
    return mapOf("waitCount" to (tabs["1"] ?: 0).toString(), "outTimeCount" to (tabs["2"] ?: 0).toString(),
            "signCount" to (tabs["3"] ?: 0).toString())
}

/** The courier's orders, the latest left at the station first. */
private fun CourierServer.courierOrders(user: Row): List<Row> =
        data.getValue("orders").filter { it["courierId"] == user["userId"] }.sortedByDescending { it["receiveTime"].toString() }

private fun CourierServer.order(user: Row, p: Map<String, String>, key: String = "orderId"): Row? =
        courierOrders(user).firstOrNull { it["orderId"] == p[key] }

private fun statusText(order: Row): String = when (order["status"]) {
    "sign" -> "已签收"
    "back" -> "已退件"
    "apply_back" -> "待退件"
    else -> if (order["overdue"] == "Y") "已逾期" else "未签收"
}

/** An order as the lists and the detail read it: the row, its station's name and phone, and its status text. */
private fun CourierServer.view(order: Row): Map<String, Any?> {
    val station = data.getValue("stations").firstOrNull { it["postId"] == order["postId"] }
    return order + mapOf("postName" to station?.get("postName"), "phone" to station?.get("phone"),
            "statusText" to statusText(order))
}

private fun CourierServer.orderPage(user: Row, p: Map<String, String>, orders: List<Row>): Reply {
    val list = page(orders, p).map { view(it) }
    return ok(map = orderCounts(user) + ("dataList" to list))
}

internal fun CourierServer.expressRoutes() {
    route("/courier/api/order/expressOrderList") { p, user ->
        orderPage(user!!, p, courierOrders(user).filter { orderTab(it) == p["status"] })
    }
    route("/courier/api/order/expressOrderListNoStatus") { p, user ->
        val text = p["searchFuzzy"].orEmpty().trim()
        orderPage(user!!, p, courierOrders(user).filter {
            it["orderNo"].toString().contains(text, true) || it["receiverPhone"].toString().contains(text)
        })
    }
    route("/courier/api/order/expressOrderDetail") { p, user ->
        val order = order(user!!, p)
        if (order == null) fail("订单不存在") else ok(map = view(order))
    }
    route("/courier/api/order/update-order-info") { p, user ->
        val order = order(user!!, p, "order_id")
        when {
            order == null -> fail("订单不存在")
            order["status"] == "sign" || order["status"] == "back" -> fail("订单已完成，不能修改")
            !Regex("1[3-9]\\d{9}").matches(p["receiver_phone"].orEmpty()) -> fail("手机号格式不正确")
            else -> {
                order["receiverPhone"] = p["receiver_phone"]
                order["buildingNo"] = p["building_no"].orEmpty()
                order["roomNo"] = p["room_no"].orEmpty()
                ok("修改成功")
            }
        }
    }
    route("/courier/api/order/sendFetchCode") { p, user ->
        val order = order(user!!, p)
        when {
            order == null -> fail("订单不存在")
            order["status"] == "sign" || order["status"] == "back" -> fail("订单已完成，不能重发取件码")
            else -> {
                order["fetchCodeSends"] = ((order["fetchCodeSends"]?.toString()?.toIntOrNull() ?: 0) + 1).toString()
                println("CourierServer: pickup code of order ${order["orderNo"]} sent to ${order["receiverPhone"]}")
                ok("取件码已发送")
            }
        }
    }
    route("/courier/api/back/applyBackOrder") { p, user ->
        val order = order(user!!, p)
        if (order == null || order["status"] != "wait_sign") fail("该订单不能申请退件")
        else {
            order["status"] = "apply_back"
            ok("申请退件成功")
        }
    }
    route("/courier/api/back/cancelBackOrder") { p, user ->
        val order = order(user!!, p)
        if (order == null || order["status"] != "apply_back") fail("该订单没有待处理的退件")
        else {
            order["status"] = "wait_sign"
            ok("已取消退件")
        }
    }
}
