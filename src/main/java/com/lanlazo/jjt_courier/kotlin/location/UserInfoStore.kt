/*
 * Saves the signed-in user's fields to the user_info preferences file and rebuilds a UserInfo from
 * them. Both methods live on the companion, so callers use them as UserInfoStore.saveUserInfo and
 * UserInfoStore.loadUserInfo without creating an instance.
 */
package com.lanlazo.jjt_courier.kotlin.location

import android.content.Context
import android.content.SharedPreferences
import com.lanlazo.jjt_courier.kotlin.pojo.UserInfo
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil

class UserInfoStore {

        companion object UserInfoAccessor {
                private var prefsName = "user_info"
                private var preferences: SharedPreferences? = null

                fun saveUserInfo(context: Context, user: UserInfo) {
                        // Save keeps the preferences handle in the companion, but load fetches its
                        // own, so loading does not depend on a save having run first.
                        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                        val editor = preferences!!.edit()
                        editor.putString("userid", user.userId)
                        editor.putString("userName", user.userName)
                        editor.putString("userCode", user.userCode)
                        editor.putString("pwd", user.pwd)
                        editor.putString("picUrl", user.picUrl)
                        editor.putString("userType", user.userType)
                        editor.putString("lat", user.lat)
                        editor.putString("lng", user.lng)
                        editor.putString("address", user.address)
                        editor.putString("token", user.token)
                        editor.putString("isAuth", user.isAuth)

                        // commit writes synchronously, so a load that follows sees these values.
                        editor.commit()
                }

                fun loadUserInfo(context: Context): UserInfo{
                        val sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

                        val userId = sharedPreferences.getString("userid", "")
                        // A blank or absent userid counts as logged out and returns an empty
                        // UserInfo. Otherwise every stored entry is passed to UserInfo's map
                        // constructor.
                        return if (!CommonUtil.isBlank(userId)) {
                                UserInfo(sharedPreferences.all)
                        } else {
                                UserInfo()
                        }
                }
        }
}
