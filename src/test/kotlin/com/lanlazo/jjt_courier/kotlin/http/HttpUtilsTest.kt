/*
 * Tests HttpUtils' GET and POST calls against the Backend server, with call turning each
 * callback-style request into its ResultParams. A reply the server accepts gives typeCodeOne with
 * its fields in rsMap. An unknown path or an unreachable server gives typeCodeTwo with a message.
 */
package com.lanlazo.jjt_courier.kotlin.http

import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Passes the request a callback that records the reply, then waits with waitFor until that
     * reply is set.
     */
    private fun call(request: (ResultCallback) -> Unit): ResultParams {
        var reply: ResultParams? = null
        request(object : ResultCallback {
            override fun onResult(result: ResultParams) {
                reply = result
            }
        })
        waitFor { reply != null }
        return reply!!
    }

    @Test
    fun successfulRepliesAreParsedForGetAndForPostWithTheSavedToken() {
        Backend.reset()
        val version = call { HttpUtils().executeGetByStream(context, AppConfig.ApiPaths.versionInfoPath, mapOf("appName" to "jjt courier"), it) }
        assertEquals(AppConfig.AppSettings.typeCodeOne, version.result)
        assertEquals("1", version.rsMap["ver_code"])
        Backend.signIn(context)
        // The POST runs after signIn so that the saved token goes with it, and rsMap then carries
        // the signed-in phone.
        val user = call { HttpUtils().executePostByStream(context, AppConfig.ApiPaths.userGetPath, mapOf(), it) }
        assertEquals(AppConfig.AppSettings.typeCodeOne, user.result)
        assertEquals(Backend.PHONE, user.rsMap["phone"])
    }

    @Test
    fun nonSuccessReplyAndNoConnectionGiveTypeCodeTwo() {
        Backend.reset()
        val notFound = call { HttpUtils().executePostByStream(context, "/no/such/path", mapOf(), it) }
        assertEquals(AppConfig.AppSettings.typeCodeTwo, notFound.result)
        assertEquals("连接超时", notFound.resultInfo)
        val server = System.getProperty("courier.server")
        System.setProperty("courier.server", "http://127.0.0.1:1")
        // The test relies on HttpUtils reading courier.server when it is built. Port 1 therefore
        // applies to this instance only, and finally puts the old value back for the next tests.
        val closedPort = try { HttpUtils() } finally { System.setProperty("courier.server", server) }
        val failure = call { closedPort.executePostByStream(context, AppConfig.ApiPaths.loginPath, mapOf(), it) }
        assertEquals(AppConfig.AppSettings.typeCodeTwo, failure.result)
        assertEquals("连接超时或网络异常", failure.resultInfo)
    }
}
