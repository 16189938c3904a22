/*
 * Holds one server reply. The no-argument constructor and the default values let Gson, as in
 * Backend.post, fill the fields by name; the second constructor sets result, resultInfo and data
 * directly.
 */
package com.lanlazo.jjt_courier.kotlin.pojo

/**
 * 接口返回结果：result 为 "1" 表示成功，resultInfo 为提示信息，rsMap / rsList 为返回数据
 */
class ResultParams() {
    var result: String = ""
    var resultInfo: String = ""
    var rsMap: Map<String, Any?> = HashMap()
    var rsList: List<Map<String, String>> = ArrayList()
    var data: Any? = null

    constructor(result: String, resultInfo: String, data: Any?) : this() {
        this.result = result
        this.resultInfo = resultInfo
        this.data = data
    }
}
