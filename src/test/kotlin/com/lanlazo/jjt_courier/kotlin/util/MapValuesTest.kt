/*
 * Checks that MapValues finds keys regardless of case and converts values. Missing, null or
 * unparsable values give the default.
 */
package com.lanlazo.jjt_courier.kotlin.util

import org.junit.Assert.assertEquals
import org.junit.Test

class MapValuesTest {
    private val map = mapOf<String, Any?>("userId" to "1001", "VER_CODE" to "2", "money" to 12.5, "blank" to null, "bad" to "x")

    @Test
    fun readsKeysWhateverTheirCase() {
        assertEquals("1001", MapValues.getString(map, "USERID"))
        assertEquals(2, MapValues.getInt(map, "ver_code"))
        assertEquals(12.5, MapValues.getDouble(map, "Money"), 0.0)
        // getInt on 12.5 gives 12, dropping the fraction.
        assertEquals(12, MapValues.getInt(map, "money"))
    }

    @Test
    fun missingNullOrUnreadableValuesGiveTheDefault() {
        assertEquals("", MapValues.getString(map, "none"))
        assertEquals("-", MapValues.getString(map, "blank", "-"))
        // Without a default argument, getInt falls back to 0 and getString to an empty string.
        assertEquals(0, MapValues.getInt(map, "bad"))
        assertEquals(-1.0, MapValues.getDouble(map, "none", -1.0), 0.0)
    }
}
