// Stand-in for Umeng Push (com.umeng.umsdk:push, not served here): the answer to PushAgent.register.
package com.umeng.message

interface IUmengRegisterCallback {
    fun onSuccess(deviceToken: String)

    fun onFailure(s: String, s1: String)
}
