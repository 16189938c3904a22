/*
 * Regex checks in which matches must fit the whole string.
 */
package com.lanlazo.jjt_courier.kotlin.util

object Validator {
    fun isPhoneNumber(phone: String): Boolean {
        // A 1, then a digit from 3 to 9, then nine more digits: exactly 11 digits.
        return Regex("1[3-9]\\d{9}").matches(phone)
    }

    fun isExpressNumber(expressNo: String): Boolean {
        // After hyphens are removed: a letter or digit, then 7 to 49 word characters.
        return Regex("[A-Za-z0-9]\\w{7,49}").matches(expressNo.replace("-", ""))
    }
}
