/*
 * Holds the signed-in courier's fields as strings, either filled one by one after the empty
 * constructor or read from a map. The map constructor overwrites every field, including the "0.0"
 * defaults of lat and lng, with what MapValues.getString returns for its key. The key read for
 * userId is "userid".
 */
package com.lanlazo.jjt_courier.kotlin.pojo

import com.lanlazo.jjt_courier.kotlin.util.MapValues

/**
 * 登录用户信息，由 UserInfoStore 保存在 SharedPreferences 中
 */
class UserInfo() {
    var userId: String = ""
    var userName: String = ""
    var userCode: String = ""
    var pwd: String = ""
    var picUrl: String = ""
    var userType: String = ""
    var lat: String = "0.0"
    var lng: String = "0.0"
    var address: String = ""
    var token: String = ""
    var isAuth: String = ""

    constructor(map: Map<String, *>) : this() {
        userId = MapValues.getString(map, "userid")
        userName = MapValues.getString(map, "userName")
        userCode = MapValues.getString(map, "userCode")
        pwd = MapValues.getString(map, "pwd")
        picUrl = MapValues.getString(map, "picUrl")
        userType = MapValues.getString(map, "userType")
        lat = MapValues.getString(map, "lat")
        lng = MapValues.getString(map, "lng")
        address = MapValues.getString(map, "address")
        token = MapValues.getString(map, "token")
        isAuth = MapValues.getString(map, "isAuth")
    }
}
