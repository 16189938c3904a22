/*
 * A TypeToken subclass that gives Gson the ResultParams type for JsonUtil.parseResult.
 */
package com.lanlazo.jjt_courier.kotlin.util

import com.google.gson.reflect.TypeToken

import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams

class ResultParamsToken : TypeToken<ResultParams>() {}
