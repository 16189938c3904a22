package com.lanlazo.jjt_courier

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.pojo.UserInfo
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import org.robolectric.Shadows.shadowOf
import stubs.server.CourierServer
import java.net.HttpURLConnection
import java.net.URL

/** The backend stand-in, started once per test JVM; the app is pointed at it through the courier.server setting. */
object Backend {
    const val PHONE = "13800138000"
    const val PASSWORD = "123456"

    val server: CourierServer by lazy {
        CourierServer(0).start().also { System.setProperty("courier.server", it.baseUri) }
    }

    /** A fresh seeded state, and the app pointed at it. Call it first in each test. */
    fun reset(): CourierServer {
        server.reset()
        // Each Robolectric sandbox (e.g. per graphics mode) has its own Backend and server; the setting is JVM-wide.
        System.setProperty("courier.server", server.baseUri)
        return server
    }

    /** Signs the seeded courier in at the stand-in and saves the session the way LoginActivity does. */
    fun signIn(context: Context) {
        val reply = post("/courier/login", "account=$PHONE&password=${CommonUtil.md5(PASSWORD)}")
        val user = UserInfo()
        user.userId = MapValues.getString(reply.rsMap, "userId")
        user.token = MapValues.getString(reply.rsMap, "token")
        user.isAuth = MapValues.getString(reply.rsMap, "isAuth")
        user.pwd = CommonUtil.md5(PASSWORD)
        UserInfoStore.saveUserInfo(context, user)
        context.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE).edit()
                .putString("account", PHONE).putString("pwd", CommonUtil.md5(PASSWORD)).commit()
    }

    /** A form POST straight to the stand-in, outside the app. */
    fun post(path: String, form: String, token: String = ""): ResultParams {
        val connection = URL(server.baseUri + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Authorization", token)
        connection.outputStream.use { it.write(form.toByteArray()) }
        return Gson().fromJson(connection.inputStream.reader(), ResultParams::class.java)
    }
}

/** Runs the main looper until the condition holds: the app's HTTP replies come back on OkHttp's threads. */
fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms")
        Thread.sleep(20)
    }
}
