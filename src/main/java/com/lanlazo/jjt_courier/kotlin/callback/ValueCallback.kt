/*
 * Single-method callback that hands back one value of any type, which may be null.
 */
package com.lanlazo.jjt_courier.kotlin.callback

/**
 * @process 值返回回调接口
 */
interface ValueCallback {
    fun onValue(value: Any?)
}
