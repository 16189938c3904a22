/*
 * Checks that UserInfoStore saves a UserInfo and loads it back through the same context, comparing
 * every field that fields lists. Without a saved userId the load gives values equal to a new
 * UserInfo, even though a token was saved.
 */
package com.lanlazo.jjt_courier.kotlin.location

import com.lanlazo.jjt_courier.kotlin.pojo.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserInfoStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Comparing the listed values avoids relying on UserInfo's own equals.
     */
    private fun fields(user: UserInfo) = listOf(user.userId, user.userName, user.userCode, user.pwd, user.picUrl,
            user.userType, user.lat, user.lng, user.address, user.token, user.isAuth)

    @Test
    fun savedUserLoadsBackWithEveryField() {
        val user = UserInfo()
        user.userId = "1001"; user.userName = "张师傅"; user.userCode = "C1001"; user.pwd = "123456"
        user.picUrl = "http://x/p.jpg"; user.userType = "1"; user.lat = "39.9"; user.lng = "116.4"
        user.address = "幸福路18号"; user.token = "t-1"; user.isAuth = "Y"
        UserInfoStore.saveUserInfo(context, user)
        assertEquals(fields(user), fields(UserInfoStore.loadUserInfo(context)))
    }

    @Test
    fun noSavedUserIdLoadsAnEmptyUser() {
        val user = UserInfo()
        user.token = "t-1"
        UserInfoStore.saveUserInfo(context, user)
        assertEquals(fields(UserInfo()), fields(UserInfoStore.loadUserInfo(context)))
    }
}
