/*
 * Tests the order tab screen, whose unsigned, overdue and done tabs are fragments each holding a
 * RefreshListView. open signs in unless told not to and sets touch mode before building the
 * activity. tab and list find a fragment's view by its class. scrollToEnd and pull drive paging
 * and refresh through the list's scroll listener and raw touch events. The tests cover tab counts
 * and first-row order, paging from 10 to 12 rows with an end toast, a pull reloading the done tab,
 * an empty tab reloading on tap, and a signed-out load keeping the bare titles.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Rows of an order list, without the pull header and the load-more footer. */
internal fun orderRows(list: RefreshListView) = list.count - list.headerViewsCount - list.footerViewsCount

@RunWith(RobolectricTestRunner::class)
class ExpressTabActivityTest {
    private lateinit var activity: ExpressTabActivity

    private fun open(signedIn: Boolean = true) {
        // With signedIn false no session is set, so the screen's requests are refused.
        if (signedIn) Backend.signIn(RuntimeEnvironment.getApplication())
        // a phone in the hand is in touch mode: lists have no selection and start at their (hidden) pull header
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        activity = Robolectric.buildActivity(ExpressTabActivity::class.java).setup().get()
    }

    private fun title(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private inline fun <reified T : Fragment> tab(): View =
            activity.supportFragmentManager.fragments.filterIsInstance<T>().first().view!!

    private inline fun <reified T : Fragment> list(): RefreshListView = tab<T>().findViewById(R.id.refreshlistview_task_data)

    private fun orders() = Backend.server.data.getValue("orders")

    /** Scrolls to the last row and stops there, as a finger would. */
    private fun scrollToEnd(list: RefreshListView) {
        // Selects the last row, then idles so the list lays it out before the scroll state is
        // reported.
        list.setSelection(list.count - 1)
        shadowOf(Looper.getMainLooper()).idle()
        // AbsListView keeps its scroll listener in a private field, so it is read by reflection
        // and told the scroll has gone idle.
        val listener = AbsListView::class.java.getDeclaredField("mOnScrollListener").apply { isAccessible = true }
        (listener.get(list) as AbsListView.OnScrollListener).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    /** Drags the list down from its top far enough to release into a refresh. */
    private fun pull(list: RefreshListView) {
        // Down at 0, a small move, a long move to 900, then up. The drag ends far below the
        // header, so the release triggers a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f,
                MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            list.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        }
    }

    @Test
    fun tabsCarryCountsListOrdersAndOpenDetailAndSearch() {
        Backend.reset()
        open()
        // Titles gain counts only after loading, and the first page shows 10 of the 12 unsigned
        // orders.
        waitFor { title(R.id.radiobutton_order_unaccept) != "未签收" && orderRows(list<ExpressUnAcceptFragment>()) == 10 }
        assertEquals("未签收  12", title(R.id.radiobutton_order_unaccept))
        assertEquals("已逾期  2", title(R.id.radiobutton_order_overdue))
        assertEquals("已完成  2", title(R.id.radiobutton_order_accept))
        // the latest order left at a station comes first
        list<ExpressUnAcceptFragment>().performItemClick(null, 1, 0)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(ExpressInfoActivity::class.java.name, detail.component!!.className)
        assertEquals("O011", detail.getStringExtra("orderId"))
        activity.findViewById<View>(R.id.action_function_iv_right).performClick()
        assertEquals(ExpressSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theEndOfTheListLoadsTheNextPageAndStopsAtTheLast() {
        Backend.reset()
        open()
        val unsigned = list<ExpressUnAcceptFragment>()
        waitFor { orderRows(unsigned) == 10 }
        scrollToEnd(unsigned)
        // The second page adds the remaining 2 rows, for 12 in total.
        waitFor { orderRows(unsigned) == 12 }
        scrollToEnd(unsigned)
        // A further scroll finds no more pages and gives the no-more-data toast, and the count
        // stays 12.
        waitFor { ShadowToast.getTextOfLatestToast() == "没有更多数据了~" }
        assertEquals(12, orderRows(unsigned))
    }

    @Test
    fun doneTabSaysRefreshedOnlyAfterAPullThatReloadsPageOne() {
        Backend.reset()
        open()
        activity.findViewById<View>(R.id.radiobutton_order_accept).performClick()
        waitFor { orderRows(list<ExpressAcceptFragment>()) == 2 }
        val done = list<ExpressAcceptFragment>()
        // The first load must not already have shown the refreshed toast.
        assertNotEquals("刷新成功", ShadowToast.getTextOfLatestToast())
        // Signing O001 on the server means a reload shows 3 done orders instead of 2.
        orders().first { it["orderId"] == "O001" }["status"] = "sign"
        pull(done)
        waitFor { orderRows(done) == 3 }
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast())
        // the header is put back, so the next pull is taken
        assertEquals(RefreshListView.getStateDone(), done.state)
    }

    @Test
    fun anEmptyTabShowsNoResultAndATapOnItReloads() {
        Backend.reset()
        // Removing every overdue order leaves that tab empty at load, with count 0.
        orders().removeAll { it["overdue"] == "Y" }
        open()
        waitFor { tab<ExpressOverdueFragment>().findViewById<View>(R.id.linearlayout_task_noresult).visibility == View.VISIBLE }
        assertEquals("已逾期  0", title(R.id.radiobutton_order_overdue))
        // An order becomes overdue after the load, so only a reload can show it.
        orders().first { it["orderId"] == "O001" }["overdue"] = "Y"
        tab<ExpressOverdueFragment>().findViewById<View>(R.id.linearlayout_task_noresult).performClick()
        waitFor { orderRows(list<ExpressOverdueFragment>()) == 1 }
        assertEquals(View.GONE, tab<ExpressOverdueFragment>().findViewById<View>(R.id.linearlayout_task_noresult).visibility)
    }

    @Test
    fun aRefusedRequestKeepsTheTitlesAndShowsTheReason() {
        Backend.reset()
        open(signedIn = false)
        // Without sign-in the server answers with the login-expired toast, the titles keep their
        // text without counts and the unsigned tab shows no result.
        waitFor { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        assertEquals("未签收", title(R.id.radiobutton_order_unaccept))
        assertEquals("已逾期", title(R.id.radiobutton_order_overdue))
        assertEquals(View.VISIBLE, tab<ExpressUnAcceptFragment>().findViewById<View>(R.id.linearlayout_task_noresult).visibility)
    }
}
