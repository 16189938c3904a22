/*
 * Exercises the home screen after sign-in. It covers the counters and carousel built from server
 * data, the push token upload, and location fixes saved into UserInfoStore. It also covers the
 * verification reminder chosen by the courier's isAuth, the tiles' navigation, and the double back
 * press that exits. openHome seeds Backend, grants the location permissions and enables GPS before
 * building the activity, so everything the screen starts on creation finds its preconditions.
 * Reminders are posted with a delay, so the tests wait for them with waitForDelayed, which moves
 * the main looper's clock forward while polling.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.widget.PopupWindow
import android.widget.TextView
import com.jude.rollviewpager.RollPagerView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application: preferences, popups and system services are all read through
     * it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Signs in with the given verification status at the stand-in and opens home; orders: one waiting, one overdue, one signed. */
    private fun openHome(isAuth: String): MainActivity {
        val server = Backend.reset()
        // The isAuth value set here picks the reminder: "N" gives the rejected text, "" the
        // not-verified text, and "Y" none.
        server.courier(Backend.PHONE)!!["isAuth"] = isAuth
        server.data.getValue("orders").apply {
            clear()
            add(hashMapOf("orderId" to "T1", "courierId" to "1001", "status" to "wait_sign", "overdue" to "N"))
            add(hashMapOf("orderId" to "T2", "courierId" to "1001", "status" to "wait_sign", "overdue" to "Y"))
            add(hashMapOf("orderId" to "T3", "courierId" to "1001", "status" to "sign", "overdue" to "N"))
        }
        // With deliveries empty, the counters asserted below follow these three rows: overdue 1
        // (T2), unsigned 1 and delivered 3.
        server.data.getValue("deliveries").clear()
        Backend.signIn(app)
        // BaseApplication's push registration answers on the main looper and stores the device token.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns the latest popup only while it is showing, so a dismissed reminder reads as null.
     */
    private fun reminder(): PopupWindow? = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }

    @Test
    fun homeShowsCountersCarouselTokenAndSavesTheLocationFix() {
        val activity = openHome("N")
        // The expected text has two spaces between label and count, matching how the screen
        // formats it.
        waitFor { activity.findViewById<TextView>(R.id.textview_home_overdue).text == "已逾期  1" }
        assertEquals("已投递 3", activity.findViewById<TextView>(R.id.textview_home_deliver).text.toString())
        assertEquals("未签收  1", activity.findViewById<TextView>(R.id.textview_home_unget).text.toString())
        // The RollPagerView's first child is taken as its ViewPager so its adapter's page count
        // can be read.
        val pager = activity.findViewById<RollPagerView>(R.id.rollpagerview_home_ad).getChildAt(0) as ViewPager
        waitFor { pager.adapter!!.count == 2 }
        // The token that push registration stored is what the courier row now holds.
        val token = app.getSharedPreferences(AppConfig.PreferenceKeys.channelIdKey, Context.MODE_PRIVATE).getString("channelId", "")
        assertTrue(token!!.isNotEmpty())
        // The upload of the token runs asynchronously, so the courier row on the server is polled
        // until it matches.
        waitFor { Backend.server.courier(Backend.PHONE)!!["deviceToken"] == token }

        // A GPS fix as the device's location service gives it (satellites in its extras).
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9087; longitude = 116.3975; altitude = 43.0; speed = 1.5f; bearing = 90f; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            extras = Bundle().apply { putInt("satellites", 9) }
        }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A local function, so every call reads the current listener list; each new request
        // replaces that list.
        fun listeners() = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
        waitFor { listeners().isNotEmpty() }
        // A new request, as each return to the screen makes, releases the client before it.
        val first = listeners()
        activity.requestLocation()
        // Exactly one listener and none of the earlier ones shows the previous client was removed,
        // not merely joined by another.
        waitFor { listeners().size == 1 && listeners().none { it in first } }
        shadowOf(locationManager).simulateLocation(fix)
        // The client reports the fix in GCJ-02, the offset coordinates AMap uses in China.
        waitForDelayed { UserInfoStore.loadUserInfo(app).lat != "0.0" }
        assertEquals(39.91010, UserInfoStore.loadUserInfo(app).lat.toDouble(), 1e-4)
        assertEquals(116.40375, UserInfoStore.loadUserInfo(app).lng.toDouble(), 1e-4)

        // "N": the rejected reminder, whose confirm opens AuthActivity.
        waitForDelayed { reminder() != null }
        val popup = reminder()!!.contentView
        assertEquals("您认证未通过，请再次认证", popup.findViewById<TextView>(R.id.base_popupwindow_tv_con).text.toString())
        popup.findViewById<TextView>(R.id.base_popupwindow_tv_sure).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun verificationReminderDependsOnTheStatus() {
        var activity = openHome("")
        // An empty isAuth gives the not-verified reminder.
        waitForDelayed { reminder() != null }
        assertEquals("您未认证，请先认证", reminder()!!.contentView.findViewById<TextView>(R.id.base_popupwindow_tv_con).text.toString())
        reminder()!!.dismiss()
        activity.finish()
        // openHome calls Backend.reset again, so this second home starts from fresh server data
        // with isAuth "Y".
        activity = openHome("Y")
        waitFor { activity.findViewById<TextView>(R.id.textview_home_overdue).text == "已逾期  1" }
        // 500 ms of looper time covers the 200 ms reminder delay, so null here means no reminder
        // was posted, not one still pending.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertNull(reminder())
    }

    @Test
    fun tilesOpenTheirScreensAndBackTwiceLeaves() {
        val activity = openHome("Y")
        waitFor { activity.findViewById<TextView>(R.id.textview_home_overdue).text == "已逾期  1" }
        // Two tiles lead to MapActivity. The map keys are the tile ids, so all six entries stay
        // distinct.
        val tiles = mapOf(R.id.relativelayout_home_deliver to SelectStationActivity::class.java,
                R.id.relativelayout_home_express_list to ExpressTabActivity::class.java,
                R.id.relativelayout_home_deliver_record to DeliverRecordActivity::class.java,
                R.id.relativelayout_home_search to MapActivity::class.java,
                R.id.relativelayout_home_stage_search to MapActivity::class.java,
                R.id.relativelayout_home_personal_center to PersonalActivity::class.java)
        for ((tile, screen) in tiles) {
            activity.findViewById<android.view.View>(tile).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press only toasts and leaves the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)
        // The second press ends the process: System.exit is stopped here so the test JVM lives on.
        val manager = System.getSecurityManager()
        // checkPermission does nothing, so installing this manager and every other check pass.
        // Only checkExit throws, turning System.exit into a catchable exception.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: java.security.Permission) {}
        })
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
            // If the second press returns without calling exit, this error fails the test. The
            // catch below takes only SecurityException, so this error escapes it.
            throw AssertionError("no exit")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            // The earlier manager is restored in finally, so later tests run with normal exit
            // behaviour.
            System.setSecurityManager(manager)
        }
        // The activity is already finishing by the time exit is called.
        assertTrue(activity.isFinishing)
    }
}

/** Like waitFor, and lets the main looper's clock run on, so delayed posts (the reminders' 200 ms) come due. */
private fun waitForDelayed(timeoutMillis: Long = 5000, condition: () -> Boolean) = waitFor(timeoutMillis) {
    // Each check first advances the main looper by 100 ms, so a 200 ms post comes due by the
    // second or third check.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    condition()
}
