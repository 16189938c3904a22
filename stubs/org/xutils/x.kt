// Stand-in for xUtils 3 (org.xutils:xutils, not served here): x.Ext.init(Application) and x.http(),
// whose get(...) downloads RequestParams' URL to its save path (see http/HttpManager.kt).
package org.xutils

import android.app.Application
import org.xutils.http.HttpManager

object x {

    private val httpManager = HttpManager()

    internal var app: Application? = null
        private set

    @JvmStatic
    fun http(): HttpManager = httpManager

    object Ext {
        @JvmStatic
        fun init(app: Application) {
            x.app = app
        }
    }
}
