/*
 * Checks that starting BaseApplication initialises the Universal Image Loader singleton. It also
 * checks that, once main-looper work runs, a non-empty channelId is saved under channelIdKey.
 */
package com.lanlazo.jjt_courier.kotlin.base

import android.content.Context
import android.os.Looper
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseApplicationTest {

    @Test
    fun startStartsTheImageLoaderAndStoresThePushDeviceToken() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApplication)
        assertTrue(ImageLoader.getInstance().isInited)
        // The token is read only after the main looper is drained, because the test expects queued
        // work to write it.
        shadowOf(Looper.getMainLooper()).idle()
        val token = app.getSharedPreferences(AppConfig.PreferenceKeys.channelIdKey, Context.MODE_PRIVATE).getString("channelId", "")
        // What push registration answered is kept for login and home to send as androidDeviceToken.
        assertTrue(token!!.isNotEmpty())
    }
}
