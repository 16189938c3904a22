/*
 * Wraps one shared Gson instance to parse server JSON into ResultParams, a list of string maps or
 * a single string map, and to serialise objects back to JSON. The TypeToken subclasses carry the
 * generic target types to Gson. Each parse method catches any exception, prints it and returns a
 * fallback.
 */
package com.lanlazo.jjt_courier.kotlin.util

import com.google.gson.Gson

import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams

object JsonUtil {

    private val gson = Gson()

    fun parseResult(jsonStr: String): ResultParams {
        return try {
            this.gson.fromJson<ResultParams>(jsonStr, ResultParamsToken().type)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // The fallback carries AppConfig.AppSettings.typeCodeTwo and a fixed message, so
            // callers can handle a parse failure like any other error result.
            ResultParams(AppConfig.AppSettings.typeCodeTwo, "解析异常,请稍后重试或联系客服人员。", Any())
        }
    }

    fun parseList(jsonStr: String): List<Map<String, String>> {
        return try {
            this.gson.fromJson<MutableList<MutableMap<String, String>>>(jsonStr, ListToken().type)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Malformed input yields an empty ArrayList.
            ArrayList()
        }
    }

    fun parseMap(jsonStr: String): Map<String, String> {
        return try {
            this.gson.fromJson<Map<String, String>>(jsonStr, MapToken().type)
        } catch (ex: Exception) {
            ex.printStackTrace()
            emptyMap()
        }
    }

    fun toJson(obj: Any): String {
        return this.gson.toJson(obj)
    }

}
