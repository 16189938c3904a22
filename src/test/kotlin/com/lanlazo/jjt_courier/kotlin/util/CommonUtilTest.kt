package com.lanlazo.jjt_courier.kotlin.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CommonUtilTest {

    /** The login, register and password calls send md5(password) as 32 lower-case hex digits of its UTF-8 bytes. */
    @Test
    fun md5IsLowerCaseHexOfUtf8WithLeadingZeros() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtil.md5("123456"))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtil.md5(""))
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", CommonUtil.md5("中文"))
    }
}
