/*
 * Gives activities a shared title bar, a single exit path and cached view lookups. onCreate
 * registers the exit receiver and onDestroy unregisters it, so subclasses must call super in both.
 * Until initHeadView is called with an inflated header, titleText, rightText, rightIcon and
 * leftIcon stay null. exitOnDoubleBack sends the same exit broadcast, so every live subclass
 * instance finishes together.
 */
package com.lanlazo.jjt_courier.kotlin.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.AppConfig

open class BaseActivity : FragmentActivity() {
    var titleText: TextView? = null
        private set
    var rightText: TextView? = null
        private set
    private var titleIcon: ImageView? = null
    var rightIcon: ImageView? = null
        private set
    var leftIcon: ImageView? = null
        private set
    private var lastBackPressTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        filter.addAction(AppConfig.BroadcastActions.exitAction)
        // exitReceiver is declared below but is a property initializer, so it already exists when
        // onCreate runs.
        registerReceiver(exitReceiver, filter)
    }

    fun initHeadView(view: View) {
        this.leftIcon = view.findViewById<View>(R.id.action_function_iv_left) as ImageView
        this.titleIcon = view.findViewById<View>(R.id.action_function_iv_title) as ImageView
        this.rightIcon = view.findViewById<View>(R.id.action_function_iv_right) as ImageView
        this.titleText = view.findViewById<View>(R.id.action_function_tv_title) as TextView
        this.rightText = view.findViewById<View>(R.id.action_function_tv_right) as TextView
        // The left icon acts as back: it clears the keyboard for the tapped view, then closes this
        // activity.
        this.leftIcon?.setOnClickListener { v ->
            hideKeyboard(v)
            finish()
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    /**
     * 两次点击退出应用
     */
    fun exitOnDoubleBack() {
        val currentTime = System.currentTimeMillis()
        // Example: presses at t=0 and t=1500 ms exit the app, while presses at t=0 and t=2500 ms
        // only show the toast again and restart the two-second window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            val toast = Toast.makeText(applicationContext, "再按一次退出程序", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            lastBackPressTime = currentTime
        } else {
            // The broadcast goes out first so other activities close, then this one finishes and
            // the process ends.
            sendBroadcast(Intent(AppConfig.BroadcastActions.exitAction))
            finish()
            System.exit(0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.unregisterReceiver(exitReceiver)
    }

    private val exitReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private var viewCache: HashMap<Int, View?>? = null
    open fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null is indistinguishable from a missing key, so an id with no view is looked
        // up again on each call.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
