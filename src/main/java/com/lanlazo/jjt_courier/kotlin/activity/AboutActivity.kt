/*
 * Shows the About screen: it sets up the shared header, puts the about title in it, and loads the
 * page at HttpUtils.HttpsUrl.ABOUT_URI into a WebView.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView

import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils

/**
 * 关于
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val title = findViewById<View>(R.id.title_action_bar)
        // Header setup runs before loadAboutInfo, which writes its title through the nullable
        // titleText.
        initHeadView(title)
        loadAboutInfo()
    }

    /**
     * 加载关于我们信息
     */
    private fun loadAboutInfo() {
        titleText?.text = resources.getString(R.string.about)
        val webView = findViewById<WebView>(R.id.about_web_url)
        webView.loadUrl(HttpUtils.HttpsUrl.ABOUT_URI)
    }
}
