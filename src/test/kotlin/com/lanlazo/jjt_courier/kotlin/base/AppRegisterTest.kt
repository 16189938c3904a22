/*
 * Checks that a WeChat refresh broadcast makes the app register its app id. It installs a package
 * the WeChat open SDK will accept as WeChat and sends the refresh action. After running the main
 * looper, it looks for an app-register broadcast containing appid= plus wechatAppId.
 */
package com.lanlazo.jjt_courier.kotlin.base

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppRegisterTest {

    @Test
    fun weChatRefreshRegistersTheAppIdWithWeChat() {
        val app = RuntimeEnvironment.getApplication()
        // WeChat installed, signed as the SDK expects it to be.
        val weChat = PackageInfo().apply {
            packageName = "com.tencent.mm"
            // The signature comes by reflection from the SDK's WXApiImplComm, so it matches what
            // the SDK checks against.
            signatures = arrayOf(Signature(ReflectionHelpers.getStaticField<String>(
                    Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")))
        }
        shadowOf(app.packageManager).installPackage(weChat)
        app.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        shadowOf(Looper.getMainLooper()).idle()
        val registrations = shadowOf(app).broadcastIntents.filter {
            it.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER"
        }
        // Every extra is searched, since the key is not fixed here; on failure the message lists
        // all sent broadcasts.
        assertTrue(shadowOf(app).broadcastIntents.toString(), registrations.any { intent ->
            intent.extras!!.keySet().any { intent.extras!!.get(it).toString().contains("appid=" + AppConfig.AppSettings.wechatAppId) }
        })
    }
}
