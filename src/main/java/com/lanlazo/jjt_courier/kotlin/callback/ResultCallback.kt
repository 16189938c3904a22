/*
 * Single-method callback through which HttpUtils requests deliver their ResultParams.
 */
package com.lanlazo.jjt_courier.kotlin.callback

import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams

/**
 * @process 任务回调接口
 */
interface ResultCallback {
    fun onResult(result: ResultParams)
}
