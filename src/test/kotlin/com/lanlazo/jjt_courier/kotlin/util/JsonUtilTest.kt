/*
 * Checks JsonUtil's fallbacks. Text that is not JSON parses to typeCodeTwo with a parse-error
 * message, and parseList of an object or parseMap of an array gives an empty result.
 */
package com.lanlazo.jjt_courier.kotlin.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilTest {

    @Test
    fun unparsableTextFallsBack() {
        val reply = JsonUtil.parseResult("<html>502 Bad Gateway</html>")
        assertEquals(AppConfig.AppSettings.typeCodeTwo, reply.result)
        assertEquals("解析异常,请稍后重试或联系客服人员。", reply.resultInfo)
        assertTrue(JsonUtil.parseList("{\"a\":\"1\"}").isEmpty())
        assertTrue(JsonUtil.parseMap("[1,2]").isEmpty())
    }
}
