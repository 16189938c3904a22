package com.lanlazo.jjt_courier.kotlin.callback

/**
 * @process 请求监听器
 */
interface RequestListener {
    //开始
    fun onStart()

    //完成
    fun onFinish()
}
