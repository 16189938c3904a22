package stubs.server

import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * The backend stand-in's calls of the personal centre, verification, company picker, feedback and
 * wallet screens. Rows of "companies" carry logistics_name, logistics_code and hot (Y/N); rows of
 * "expenses" carry courierId and the transaction fields the wallet screens show. Feedback and
 * payment orders are kept in "feedbacks" and "payOrders", made on first use.
 */
internal fun CourierServer.walletRoutes() {
    route("/courier/api/user/applyAudit") { p, user ->
        val fields = listOf("companyName", "companyBranch", "courierName", "idcardPhotoFront", "idcardPhotoBack")
        when {
            fields.any { p[it].isNullOrBlank() } -> fail("请填写完整的认证信息")
            user!!["isAuth"] == "Y" -> fail("已认证，无需重复提交")
            user["isAuth"] == "W" -> fail("认证审核中，请耐心等待")
            else -> {
                fields.forEach { user[it] = p[it] }
                user["isAuth"] = "W"
                ok("提交成功")
            }
        }
    }
    route("/courier/api/user/updateCourierLogo") { p, user ->
        if (p["userPhoto"].isNullOrBlank()) fail("请上传头像")
        else {
            user!!["photoUrl"] = p["userPhoto"]
            ok("修改成功")
        }
    }
    route("/comm/api/getLogisticsList") { p, _ ->
        val companies = data.getValue("companies").filter { (it["logistics_name"] as String).contains(p["logisticsName"].orEmpty()) }
                .map { mapOf("logistics_name" to it["logistics_name"], "logistics_code" to it["logistics_code"]) to it["hot"] }
        ok(map = mapOf("hotLogistics" to companies.filter { it.second == "Y" }.map { it.first },
                "normalLogistics" to companies.filter { it.second != "Y" }.map { it.first }))
    }
    route("/courier/api/user/feedBack") { p, user ->
        if (p["content"].isNullOrBlank()) fail("请输入反馈内容")
        else {
            data.getOrPut("feedbacks") { ArrayList() }.add(hashMapOf("courierId" to user!!["userId"],
                    "content" to p["content"], "source" to p["source"],
                    "photos" to p["file"].orEmpty().split(",").filter { it.isNotEmpty() }, "createTime" to now()))
            ok("提交成功，感谢您的反馈")
        }
    }
    route("/courier/api/expense/list") { p, user ->
        val rows = data.getValue("expenses").filter { it["courierId"] == user!!["userId"] }
                .sortedByDescending { it["tradeTime"] as String }
        ok(map = mapOf("dataList" to page(rows, p).map { it - "courierId" },
                "total" to rows.size.toString()))
    }
    route("/courier/api/pay/ANDROID/payCreate") { p, user ->
        // The fee comes in hundredths of a yuan, a whole positive number.
        val fee = p["fee"].orEmpty()
        if (!fee.matches(Regex("[1-9][0-9]*"))) fail("充值金额有误")
        else {
            val order: Row = hashMapOf("courierId" to user!!["userId"], "fee" to fee, "payType" to p["payType"],
                    "deviceType" to p["deviceType"], "prepayid" to "wx" + UUID.randomUUID().toString().replace("-", ""),
                    "status" to "unpaid", "createTime" to now())
            data.getOrPut("payOrders") { ArrayList() }.add(order)
            val pay = sortedMapOf("appid" to WECHAT_APP_ID, "partnerid" to "1900000109", "prepayid" to order["prepayid"] as String,
                    "noncestr" to UUID.randomUUID().toString().replace("-", ""), "timestamp" to (System.currentTimeMillis() / 1000).toString(),
                    "package" to "Sign=WXPay")
            val sign = md5(pay.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=courier-stand-in")
            ok("下单成功", pay + ("sign" to sign))
        }
    }
}

private const val WECHAT_APP_ID = "wx0000000000000000"

private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

private fun md5(text: String) = "%032X".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())))
