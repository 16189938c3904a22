package stubs.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date

/*
 * Deliveries ("deliveries" in seed.json): a batch of waybills a courier takes to one station, with deliveryId,
 * courierId (the courier's userId), postId (the station), createTime, opTime (last change), status and "orders", its
 * waybills (orderId, orderNo, receiverPhone, buildingNo, roomNo, price, status, orderStatus, libraryNo).
 * A delivery is wait_delivery (saved for later), delivery (sent, waiting to be received by the station), receive
 * (received) or revoke (taken back by the courier; listed with the pending ones again so it can be sent anew).
 * A waybill is wait_delivery, delivery, receive, refuse (refused by the station) or revoke (taken back alone).
 * Prices come from the courier's unitPrice, as the price call names no station; revoked and refused waybills are not
 * charged.
 */

private val deliveryNames = mapOf("wait_delivery" to "待投递", "delivery" to "待接收", "receive" to "已接收", "revoke" to "撤回")
private val orderNames = mapOf("wait_delivery" to "待投递", "delivery" to "待接收", "receive" to "已接收", "refuse" to "已拒收",
        "revoke" to "已撤回")
private val pendingStates = listOf("wait_delivery", "revoke")

/** The backend stand-in's calls of the delivery screens. */
internal fun CourierServer.deliveryRoutes() {
    // Recent stations (page 1 only) and the other stations nearest to the given position first, both filtered by name.
    route("/courier/api/post/get-post-list") { p, user ->
        val name = p["name"].orEmpty()
        val recent = courierDeliveries(user!!).mapNotNull { station(it["postId"]) }.distinct().take(3)
        val lat = p["latitude"]?.toDoubleOrNull()
        val lng = p["longitude"]?.toDoubleOrNull()
        val nearby = data.getValue("stations").filter { it !in recent }.sortedBy {
            if (lat == null || lng == null) 0.0
            else Math.hypot(it["lat"].toString().toDouble() - lat, it["lng"].toString().toDouble() - lng)
        }
        ok(map = mapOf(
                "recentSendPosts" to (if (pageIndex(p) == 1) recent.filter { it["postName"].toString().contains(name) } else emptyList())
                        .map { postRow(it) },
                "nearbySendPosts" to page(nearby.filter { it["postName"].toString().contains(name) }, p, "page_index", "page_size").map { postRow(it) }))
    }
    route("/courier/api/delivery/get-delivery-price") { _, user ->
        ok(map = mapOf("unitPrice" to unitPrice(user!!)))
    }
    // The waybills of a delivery as the scan screen edits them, with their total.
    route("/courier/api/delivery/get-scan-page-order-list") { p, user ->
        val delivery = courierDeliveries(user!!).firstOrNull { it["deliveryId"] == p["delivery_id"] }
        if (delivery == null) fail("投递记录不存在")
        else {
            val orders = orders(delivery).filter { it["status"] != "revoke" }
            ok(map = mapOf("dataList" to orders.map { order ->
                listOf("orderId", "orderNo", "receiverPhone", "buildingNo", "roomNo", "price").associateWith { order[it] }
            }, "totalPrice" to money(orders.sumOf { it["price"].toString().toDouble() })))
        }
    }
    // Saves the waybills as a pending delivery (wait_delivery) or sends them now (right_now_delivery), as a new delivery
    // or over a pending one. A waybill already sent or at a station refuses sending now (ordersDelivered).
    route("/courier/api/delivery/delivery-order") { p, user ->
        val station = station(p["postId"])
        val orders: List<Map<String, Any?>> = Gson().fromJson(p["orders"].orEmpty().ifEmpty { "[]" },
                object : TypeToken<List<Map<String, Any?>>>() {}.type)
        val deliveryId = p["deliveryId"].orEmpty()
        val existing = courierDeliveries(user!!).firstOrNull { it["deliveryId"] == deliveryId }
        val sendNow = p["deliveryType"] == "right_now_delivery"
        val delivered = if (sendNow) orders.map { it["orderNo"].toString() }.filter { deliveredElsewhere(it, deliveryId) } else emptyList()
        when {
            station == null -> fail("请选择驿站")
            orders.isEmpty() -> fail("请先扫描面单")
            deliveryId.isNotEmpty() && existing == null -> fail("投递记录不存在")
            existing != null && existing["status"] !in pendingStates -> fail("该投递已发出")
            delivered.isNotEmpty() -> Reply("0", "以下单号已投递：" + delivered.joinToString("，"), mapOf("ordersDelivered" to "true"))
            else -> {
                val delivery = existing ?: hashMapOf<String, Any?>("deliveryId" to nextId("D", data.getValue("deliveries"), "deliveryId"),
                        "courierId" to user["userId"], "createTime" to now()).also { data.getValue("deliveries").add(it) }
                val status = if (sendNow) "delivery" else "wait_delivery"
                delivery["postId"] = station["postId"]
                delivery["status"] = status
                delivery["opTime"] = now()
                delivery["orders"] = orders.mapIndexed { i, order ->
                    hashMapOf<String, Any?>("orderId" to "${delivery["deliveryId"]}-${i + 1}", "orderNo" to order["orderNo"],
                            "receiverPhone" to order["receiverPhone"], "buildingNo" to order["buildingNo"].orEmptyText(),
                            "roomNo" to order["roomNo"].orEmptyText(), "price" to unitPrice(user), "status" to status,
                            "orderStatus" to "no_receive", "libraryNo" to "")
                }.toMutableList()
                ok(if (sendNow) "投递成功" else "保存成功")
            }
        }
    }
    // The courier's deliveries, newest first: type wait_delivery lists the pending ones; filter_wait_delivery the others,
    // by record_status: wait_receive (sent, not received), resolved (received), "" (all); post_name filters by station.
    route("/courier/api/delivery/get-delivery-list") { p, user ->
        val recordStatus = p["record_status"].orEmpty()
        val rows = courierDeliveries(user!!).filter { delivery ->
            val status = delivery["status"]
            val listed = when (p["type"]) {
                "wait_delivery" -> status in pendingStates
                "filter_wait_delivery" -> status !in pendingStates && (recordStatus == "" ||
                        recordStatus == "wait_receive" && status == "delivery" || recordStatus == "resolved" && status == "receive")
                else -> false
            }
            listed && station(delivery["postId"])?.get("postName").toString().contains(p["post_name"].orEmpty())
        }
        ok(map = mapOf("dataList" to page(rows, p, "page_index", "page_size").map { deliveryRow(it, user) }))
    }
    route("/courier/api/order/delete-orders-by-delivery-id") { p, user ->
        val delivery = courierDeliveries(user!!).firstOrNull { it["deliveryId"] == p["delivery_id"] }
        when {
            delivery == null -> fail("投递记录不存在")
            delivery["status"] !in pendingStates -> fail("已发出的投递不能删除")
            else -> {
                data.getValue("deliveries").remove(delivery)
                ok("删除成功")
            }
        }
    }
    // The waybills of one delivery (order_no, when given, filters them), in the order they were scanned.
    route("/courier/api/delivery/delivery-detail-list") { p, user ->
        val delivery = courierDeliveries(user!!).firstOrNull { it["deliveryId"] == p["delivery_id"] }
        if (delivery == null) fail("投递记录不存在")
        else ok(map = mapOf("dataList" to page(orders(delivery).filter { it["orderNo"].toString().contains(p["order_no"].orEmpty()) }, p, "page_index", "page_size")
                .map { order ->
                    mapOf("orderId" to order["orderId"], "deliveryId" to delivery["deliveryId"], "orderNo" to order["orderNo"],
                            "status" to order["status"], "statusName" to orderNames[order["status"]], "orderStatus" to order["orderStatus"],
                            "libraryNo" to order["libraryNo"])
                }))
    }
    // Takes back a sent delivery that the station has not received: it is pending again, its waybills with it.
    route("/courier/api/delivery/delivery-revoke") { p, user ->
        val delivery = courierDeliveries(user!!).firstOrNull { it["deliveryId"] == p["delivery_id"] }
        if (delivery == null || delivery["status"] != "delivery") fail("该投递已处理，不能撤回")
        else {
            delivery["status"] = "revoke"
            delivery["opTime"] = now()
            orders(delivery).filter { it["status"] == "delivery" }.forEach { it["status"] = "wait_delivery" }
            ok("撤回成功")
        }
    }
    // Takes back one waybill of a sent delivery that the station has not received yet.
    route("/courier/api/delivery/order-revoke") { p, user ->
        val delivery = courierDeliveries(user!!).firstOrNull { it["deliveryId"] == p["delivery_id"] }
        val order = delivery?.let { orders(it) }?.firstOrNull { it["orderId"] == p["order_id"] }
        if (order == null || order["status"] != "delivery") fail("该运单已处理，不能撤回")
        else {
            order["status"] = "revoke"
            delivery["opTime"] = now()
            ok("撤回成功")
        }
    }
    // Building and room of the latest waybill or station parcel for this receiver.
    route("/courier/api/order/getOrderInfoByPhoneNum") { p, _ ->
        val phone = p["receiverPhone"].orEmpty()
        val known = data.getValue("deliveries").flatMap { d -> orders(d).map { it to d["opTime"].toString() } } +
                data.getValue("orders").map { it to it["receiveTime"].toString() }
        val latest = known.filter { it.first["receiverPhone"] == phone }.maxByOrNull { it.second }?.first
        if (latest == null) fail("没有该手机号的收件信息")
        else ok(map = mapOf("buildingNo" to latest["buildingNo"].orEmptyText(), "roomNo" to latest["roomNo"].orEmptyText()))
    }
}

/** The courier's deliveries, the newest first. */
private fun CourierServer.courierDeliveries(user: Row): List<Row> = data.getValue("deliveries")
        .filter { it["courierId"] == user["userId"] }.sortedByDescending { it["createTime"].toString() + it["deliveryId"] }

@Suppress("UNCHECKED_CAST")
private fun orders(delivery: Row): MutableList<Row> = delivery["orders"] as MutableList<Row>

private fun CourierServer.station(postId: Any?): Row? = data.getValue("stations").firstOrNull { it["postId"] == postId }

private fun unitPrice(courier: Row): String = courier["unitPrice"].toString()

/** Whether the waybill is in another delivery that was sent or received, or already at a station. */
private fun CourierServer.deliveredElsewhere(orderNo: String, deliveryId: String): Boolean =
        data.getValue("deliveries").any { d ->
            d["deliveryId"] != deliveryId && d["status"] in listOf("delivery", "receive") &&
                    orders(d).any { it["orderNo"] == orderNo && it["status"] in listOf("delivery", "receive") }
        } || data.getValue("orders").any { it["orderNo"] == orderNo }

private fun CourierServer.deliveryRow(delivery: Row, courier: Row): Map<String, Any?> {
    val station = station(delivery["postId"])!!
    val charged = orders(delivery).count { it["status"] != "revoke" && it["status"] != "refuse" }
    val listed = orders(delivery).count { it["status"] != "revoke" }
    return mapOf("deliveryId" to delivery["deliveryId"], "postId" to station["postId"], "postName" to station["postName"],
            "phone" to station["phone"], "status" to delivery["status"], "statusName" to deliveryNames[delivery["status"]],
            "orderNum" to listed.toString(), "deliveryPrice" to money(charged * unitPrice(courier).toDouble()),
            "createTime" to delivery["createTime"], "opTime" to delivery["opTime"])
}

private fun postRow(station: Row): Map<String, Any?> =
        mapOf("postId" to station["postId"], "postName" to station["postName"], "address" to station["address"])

private fun pageIndex(p: Map<String, String>): Int = p["page_index"]?.toIntOrNull() ?: 1

private fun nextId(prefix: String, rows: List<Row>, key: String): String =
        prefix + ((rows.mapNotNull { it[key].toString().removePrefix(prefix).toIntOrNull() }.maxOrNull() ?: 0) + 1)

private fun money(value: Double): String = "%.2f".format(value)

private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

private fun Any?.orEmptyText(): String = this?.toString().orEmpty()
