/*
 * Starts AboutActivity against a reset test server and checks that the WebView was given the
 * server's about page URL.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.webkit.WebView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun loadsTheAboutPageFromTheServer() {
        Backend.reset()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val url = shadowOf(activity.findViewById<WebView>(R.id.about_web_url)).lastLoadedUrl
        assertEquals(Backend.server.baseUri + "/page/about-courier.html", url)
        // The page is also read directly with URL.readText, to confirm that the server serves the
        // expected content at that URL.
        assertTrue(URL(url).readText().contains("关于我们"))
    }
}
