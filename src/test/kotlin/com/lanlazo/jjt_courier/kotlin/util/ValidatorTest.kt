/*
 * Checks Validator's phone and express-number rules case by case. Each test compares the whole map
 * of expected results at once, so one failure shows every mismatch.
 */
package com.lanlazo.jjt_courier.kotlin.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ValidatorTest {

    @Test
    fun phoneNumberIsElevenDigitsStartingWithOneThenThreeToNine() {
        // 12800138000 fails on its second digit 2; ten digits, twelve digits, a letter and the
        // empty string fail too.
        val cases = mapOf("13800138000" to true, "19912345678" to true, "12800138000" to false,
                "1380013800" to false, "138001380001" to false, "1380013800a" to false, "" to false)
        assertEquals(cases, cases.mapValues { Validator.isPhoneNumber(it.key) })
    }

    @Test
    fun expressNumberIsALetterOrDigitThenSevenToFortyNineWordCharactersDashesAside() {
        val cases = mapOf("YT2000000001" to true, "12345678" to true, "SF-1234-5678" to true, "a_1234567" to true,
                "1234567" to false, "_12345678" to false, "YT20000000 1" to false, "中通123456789" to false,
                "A" + "1".repeat(49) to true, "A" + "1".repeat(50) to false, "" to false)
        assertEquals(cases, cases.mapValues { Validator.isExpressNumber(it.key) })
    }
}
