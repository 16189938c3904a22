/*
 * Stand-in for the courier backend (HttpUtils.BASE_URI), a server that can't be had here: a small working
 * replacement on the JDK's HTTP server with Gson. Its state lives in memory, seeded at start from seed.json beside
 * this file (the pictures it names lie beside it too: plain placeholders, one solid colour each); every reply is
 * computed from that state in the format the app parses ({"result": "1" on success, "resultInfo", "rsMap",
 * "rsList"}). It takes form POSTs, GETs with query strings and multipart uploads, issues a token at login and checks
 * the Authorization header on the /api/ calls.
 * Run alone: `stubs.server.CourierServer` [port]; in tests: CourierServer(0).start().
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random

typealias Row = MutableMap<String, Any?>

class Reply(val result: String, val resultInfo: String, val rsMap: Map<String, Any?> = emptyMap(),
            val rsList: List<Map<String, Any?>> = emptyList())

class CourierServer(port: Int = 0) {
    private val gson = Gson()
    // The server listens on the loopback address only, unlike the backend at HttpUtils.BASE_URI.
    // Only clients on the same machine, or forwarded to it, can reach it.
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = HashMap<String, (Map<String, String>, Row?) -> Reply>()
    private val tokens = HashMap<String, Row>()
    private val uploads = HashMap<String, ByteArray>()

    /** The state: each collection of seed.json as a list of rows ("version" holds one row). */
    val data = HashMap<String, MutableList<Row>>()

    /** SMS codes "sent" by phone number. */
    val smsCodes = HashMap<String, String>()

    val baseUri: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        reset()
        accountRoutes()
        homeRoutes()
        walletRoutes()
        expressRoutes()
        deliveryRoutes()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): CourierServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Drops every change and loads the state of seed.json again. */
    fun reset() {
        data.clear()
        data.putAll(gson.fromJson<Map<String, MutableList<Row>>>(
                CourierServer::class.java.getResourceAsStream("seed.json")!!.reader(Charsets.UTF_8),
                object : TypeToken<Map<String, MutableList<Row>>>() {}.type))
        smsCodes.clear()
        // The pictures that seed.json names (the carousel's) lie beside it and are served as uploads are.
        data.getValue("dicts").map { it["text"].toString() }.filter { it.startsWith("/files/") }.forEach {
            uploads[it] = CourierServer::class.java.getResourceAsStream(it.removePrefix("/files/"))!!.readBytes()
        }
    }

    fun ok(info: String = "成功", map: Map<String, Any?> = emptyMap(), list: List<Map<String, Any?>> = emptyList()) =
            Reply("1", info, map, list)

    fun fail(info: String) = Reply("0", info)

    /** One page of rows: the page number (from 1) and its size come in the given parameters. */
    fun <T> page(rows: List<T>, p: Map<String, String>, number: String = "pageNum", size: String = "pageSize"): List<T> {
        val pageSize = p[size]?.toIntOrNull() ?: 10
        return rows.drop(((p[number]?.toIntOrNull() ?: 1) - 1).coerceAtLeast(0) * pageSize).take(pageSize)
    }

    fun route(path: String, handler: (Map<String, String>, Row?) -> Reply) {
        routes[path] = handler
    }

    fun courier(phone: String): Row? = data.getValue("couriers").firstOrNull { it["phone"] == phone }

    private fun accountRoutes() {
        route("/comm/api/getVersionInfo") { _, _ ->
            val version = data.getValue("version").first()
            ok(map = version + ("download_url" to "$baseUri/download/courier.apk"))
        }
        route("/courier/login") { p, _ ->
            val user = courier(p["account"].orEmpty())
            if (user == null || user["pwdMd5"] != p["password"]) fail("账号或密码错误")
            else {
                user["deviceToken"] = p["androidDeviceToken"]
                ok("登录成功", session(user))
            }
        }
        route("/courier/sendSmsByReg") { p, _ -> sendSms(p["phone"].orEmpty(), courier(p["phone"].orEmpty()) == null, "该手机号已注册") }
        route("/courier/sendSmsByForget") { p, _ -> sendSms(p["phone"].orEmpty(), courier(p["phone"].orEmpty()) != null, "该手机号未注册") }
        route("/courier/reg") { p, _ ->
            val phone = p["account"].orEmpty()
            when {
                smsCodes[phone] == null || smsCodes[phone] != p["smsCode"] -> fail("验证码错误")
                courier(phone) != null -> fail("该手机号已注册")
                else -> {
                    smsCodes.remove(phone)
                    val user: Row = hashMapOf("userId" to UUID.randomUUID().toString(), "phone" to phone,
                            "pwdMd5" to p["password"], "userName" to phone, "userCode" to "C" + phone.takeLast(4),
                            "userType" to "1", "isAuth" to "", "photoUrl" to "", "courierName" to "",
                            "companyName" to "", "totalBalance" to "0.00", "unitPrice" to "0.50")
                    data.getValue("couriers").add(user)
                    ok("注册成功", session(user))
                }
            }
        }
        route("/courier/editPwdByForget") { p, _ ->
            val phone = p["phone"].orEmpty()
            val user = courier(phone)
            if (user == null || smsCodes[phone] == null || smsCodes[phone] != p["smsCode"]) fail("验证码错误")
            else {
                smsCodes.remove(phone)
                user["pwdMd5"] = p["password"]
                ok("密码重置成功")
            }
        }
        route("/courier/api/user/editPwd") { p, user ->
            if (user!!["phone"] != p["account"] || user["pwdMd5"] != p["old"]) fail("原密码错误")
            else {
                user["pwdMd5"] = p["new"]
                ok("密码修改成功")
            }
        }
        route("/courier/api/user/get") { _, user ->
            ok(map = mapOf("companyName" to user!!["companyName"], "courierName" to user["courierName"],
                    "phone" to user["phone"], "userPhoto" to user["photoUrl"], "totalBalance" to user["totalBalance"],
                    "isAuth" to user["isAuth"]))
        }
        route("/comm/api/upload-img") { p, _ -> ok("上传成功", mapOf("imgUrl" to p["file"])) }
    }

    private fun sendSms(phone: String, allowed: Boolean, refusal: String): Reply {
        if (!allowed) return fail(refusal)
        val code = "%06d".format(Random.nextInt(1000000))
        smsCodes[phone] = code
        println("CourierServer: SMS code for $phone is $code")
        return ok("验证码已发送")
    }

    private fun session(user: Row): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return mapOf("isAuth" to user["isAuth"], "photoUrl" to user["photoUrl"], "token" to token,
                "userCode" to user["userCode"], "userId" to user["userId"], "userName" to user["userName"],
                "userType" to user["userType"])
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            when {
                path == "/page/about-courier.html" ->
                    send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>关于我们</h1><p>快递员客户端</p></body></html>".toByteArray())
                path == "/download/courier.apk" -> send(exchange, 200, "application/vnd.android.package-archive", apk())
                path.startsWith("/files/") && uploads.containsKey(path) -> send(exchange, 200, "image/jpeg", uploads.getValue(path))
                routes.containsKey(path) -> {
                    val params = params(exchange)
                    val user: Row? = tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty()]
                    val reply = if (path.contains("/api/") && !path.startsWith("/comm/") && user == null)
                        Reply("0", "登录已失效，请重新登录") else routes.getValue(path)(params, user)
                    send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
                }
                else -> send(exchange, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Query string, form body and multipart fields; an uploaded file is stored and given as its URL. */
    private fun params(exchange: HttpExchange): Map<String, String> {
        val params = HashMap<String, String>()
        exchange.requestURI.rawQuery?.let { params.putAll(decodeForm(it)) }
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("multipart/form-data")) {
            val boundary = ("--" + type.substringAfter("boundary=").trim('"')).toByteArray()
            for (part in split(body, boundary)) {
                val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
                if (headerEnd < 0) continue
                val headers = String(part, 0, headerEnd, Charsets.UTF_8)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
                val content = part.copyOfRange(headerEnd + 4, part.size - 2)
                if (headers.contains("filename=")) {
                    val url = "/files/" + UUID.randomUUID() + ".jpg"
                    uploads[url] = content
                    params[name] = params[name]?.let { "$it,$baseUri$url" } ?: "$baseUri$url"
                } else {
                    params[name] = String(content, Charsets.UTF_8)
                }
            }
        } else if (body.isNotEmpty()) {
            params.putAll(decodeForm(String(body, Charsets.UTF_8)))
        }
        return params
    }

    private fun decodeForm(form: String): Map<String, String> = form.split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun split(body: ByteArray, boundary: ByteArray): List<ByteArray> {
        val parts = ArrayList<ByteArray>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val from = start + boundary.size + 2
            val next = indexOf(body, boundary, from)
            if (next < 0) break
            parts.add(body.copyOfRange(from, next))
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /** The upgrade package: a zip holding the version being offered. */
    private fun apk(): ByteArray {
        val out = ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("version.txt"))
            zip.write(gson.toJson(data.getValue("version").first()).toByteArray())
        }
        return out.toByteArray()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = CourierServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("CourierServer listening at ${server.baseUri}")
        }
    }
}
