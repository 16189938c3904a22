/*
 * Reads typed values from loosely typed maps by key, ignoring key case. It falls back to a default
 * when the value is absent or not numeric.
 */
package com.lanlazo.jjt_courier.kotlin.util

import org.apache.commons.collections.map.CaseInsensitiveMap

object MapValues {

    fun getString(map: Map<String, Any?>, key: String, def: String = ""): String {
        // The map is wrapped on every call, so "Name" also finds "name". A null value gives def.
        val caseInsensitiveMap = CaseInsensitiveMap(map);
        return if (caseInsensitiveMap.get(key) != null) caseInsensitiveMap.get(key).toString() else def
    }

    fun getInt(map: Map<String, Any?>, key: String, default: Int = 0): Int {
        return try {
            // Parses through Double, so "3.7" gives 3. "abc" or a missing key makes valueOf throw,
            // which returns default.
            java.lang.Double.valueOf(getString(map, key)).toInt()
        } catch (ex: Exception) {
            ex.printStackTrace()
            default
        }
    }

    fun getDouble(map: Map<String, Any?>, key: String, default: Double = 0.0): Double {
        return try {
            java.lang.Double.valueOf(getString(map, key))
        } catch (ex: Exception) {
            ex.printStackTrace()
            default
        }
    }
}
