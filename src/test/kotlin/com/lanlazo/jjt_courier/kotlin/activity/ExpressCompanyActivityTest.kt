/*
 * Tests the company picker. Its list has a header holding a second list of hot companies, followed
 * by all companies sorted by letter, with a letter side bar. open waits until the header is
 * attached and companies are loaded, then idles the main looper 100 ms so layout settles. names
 * reads the sorted SortModel names through the HeaderViewListAdapter. A tap in either list returns
 * the name with RESULT_OK and finishes.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.javas.sortListView.SideBar
import com.lanlazo.jjt_courier.javas.sortListView.SortModel
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExpressCompanyActivityTest {

    private fun open(): Pair<ExpressCompanyActivity, ListView> {
        val activity = Robolectric.buildActivity(ExpressCompanyActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listview_company_data)
        // One header view means the hot list is attached, and a count above 1 means at least one
        // company row follows it.
        waitFor { list.headerViewsCount == 1 && list.count > 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return Pair(activity, list)
    }

    /**
     * The wrapped adapter holds only the sorted companies, without the header.
     */
    private fun names(list: ListView) = (list.adapter as HeaderViewListAdapter).wrappedAdapter.let { sorted ->
        (0 until sorted.count).map { (sorted.getItem(it) as SortModel).name }
    }

    @Test
    fun listsHotAndGroupedCompaniesAndReturnsTheTappedName() {
        Backend.reset()
        val (activity, list) = open()
        val hot = list.findViewById<ListView>(R.id.listview_company_head_data)
        assertEquals(2, hot.count)
        // The sorted order shows the seven non-hot companies, with EMS placed by its letter E
        // among the others.
        assertEquals(listOf("百世快递", "德邦快递", "EMS", "京东物流", "申通快递", "圆通速递", "韵达快递"), names(list))

        // Row 1 of the hot list returns 中通快递.
        hot.performItemClick(null, 1, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("中通快递", shadowOf(activity).resultIntent.getStringExtra("companyName"))
        assertTrue(activity.isFinishing)
        // Position headerViewsCount + 4 is sorted index 4, 申通快递. The header shifts every list
        // position by one.
        list.performItemClick(null, list.headerViewsCount + 4, 4)
        assertEquals("申通快递", shadowOf(activity).resultIntent.getStringExtra("companyName"))
    }

    @Test
    fun sideBarLetterJumpsToItsGroupBelowTheHotHeader() {
        Backend.reset()
        // Enough companies after "E" for the list to scroll.
        (1..14).forEach { Backend.server.data.getValue("companies").add(hashMapOf("logistics_name" to "众邮快递$it",
                "logistics_code" to "ZY$it", "hot" to "N")) }
        val (activity, list) = open()
        val sideBar = activity.findViewById<SideBar>(R.id.sidrbar_pinyin)
        val bubble = activity.findViewById<TextView>(R.id.textview_dialog)
        // E is index 4 of the side bar, and y is the middle of its slot: height × 4.5 / 27.
        val letterE = 4
        val y = sideBar.height * (letterE + 0.5f) / 27
        val now = SystemClock.uptimeMillis()
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sideBar.width / 2f, y, 0))
        // Idles so the bubble update and the jump to the group have run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("E", bubble.text.toString())
        assertEquals(View.VISIBLE, bubble.visibility)
        // "EMS" is the third sorted company; the hot-company header comes first.
        assertEquals(list.headerViewsCount + 2, list.firstVisiblePosition)
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, sideBar.width / 2f, y, 0))
        // Lifting the finger hides the letter bubble again.
        assertEquals(View.INVISIBLE, bubble.visibility)
    }
}
