/*
 * Tests the paged transaction list of WalletDetailActivity on its RefreshListView: the first page,
 * loading more at the end, opening an entry, reloading on resume, the empty view's retry and
 * pull-to-refresh. expense builds one server row for a given day. rows unwraps the
 * HeaderViewListAdapter, so counts leave out the header and footer views. Each test edits the
 * server's "expenses" list directly to change what the next request returns.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.HeaderViewListAdapter
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WalletDetailActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Every row has a fee of -1.00 and orderNo ZT plus the day. The day is zero-padded into
     * tradeTime, so 9 becomes 09.
     */
    private fun expense(day: Int): MutableMap<String, Any?> = hashMapOf("courierId" to "1001", "fee" to "-1.00",
            "expenseType" to "send", "expenseTypeText" to "派件扣费", "tradeTime" to "2024-04-%02d 08:00:00".format(day),
            "balance" to "50.00", "orderNo" to "ZT$day", "remark" to "", "tradeOrderNo" to "", "status" to "")

    /**
     * Reads the wrapped adapter, because the list's own count also includes header and footer
     * views.
     */
    private fun rows(list: RefreshListView) = (list.adapter as HeaderViewListAdapter).wrappedAdapter

    @Test
    fun listsTransactionsByPageAndOpensOne() {
        Backend.reset()
        Backend.signIn(app)
        (1..9).forEach { Backend.server.data.getValue("expenses").add(expense(it)) }
        val controller = Robolectric.buildActivity(WalletDetailActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_walletdetail_data)
        // The first page shows ten rows. The server's rows together with the nine added ones leave
        // more for a second page.
        waitFor { rows(list).count == 10 }

        // Scrolling to the end and stopping there asks for the next page.
        list.setSelection(list.count - 1)
        // Lets the scroll started by setSelection settle on the main looper before the idle state
        // is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Takes the listener from AbsListView's private mOnScrollListener field and tells it the
        // scroll has gone idle at the last row, which asks for the next page.
        ReflectionHelpers.getField<AbsListView.OnScrollListener>(list, "mOnScrollListener")
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        waitFor { rows(list).count == 12 }
        // After the second page the last row is ZT1, the earliest-dated of the added rows.
        assertEquals("ZT1", (rows(list).getItem(11) as Map<*, *>)["orderNo"])

        // Position headerViewsCount is the first data row after the headers; its order
        // SF1234567890 is checked below.
        list.performItemClick(null, list.headerViewsCount, 0)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(WalletDetailInfoActivity::class.java.name, detail.component!!.className)
        // The chosen row travels as text in the walletInfo extra.
        assertTrue(detail.getStringExtra("walletInfo")!!.contains("SF1234567890"))
        // Back from the detail, the list starts again from page 1.
        controller.pause().resume()
        // The count falling from twelve back to ten shows that the reload replaced the rows rather
        // than appending to them.
        waitFor { rows(list).count == 10 }
    }

    @Test
    fun emptyViewRetriesAndPullRefreshes() {
        Backend.reset()
        Backend.signIn(app)
        val expenses = Backend.server.data.getValue("expenses")
        // With no expenses the first load returns nothing, and the no-result view becomes visible.
        expenses.clear()
        val activity = Robolectric.buildActivity(WalletDetailActivity::class.java).setup().get()
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_walletdetail_data)
        val empty = activity.findViewById<View>(R.id.linearlayout_walletdetail_noresult)
        waitFor { empty.visibility == View.VISIBLE }

        expenses.add(expense(1))
        // Clicking the empty view retries the load. With one expense now on the server, the list
        // shows it and the empty view goes.
        empty.performClick()
        waitFor { rows(list).count == 1 && empty.visibility == View.GONE }

        expenses.add(expense(2))
        val now = SystemClock.uptimeMillis()
        // A downward drag through y 10, 60 and 1200, released at 1200, is the pull that starts a
        // refresh. All four events share one timestamp.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 1200f,
                MotionEvent.ACTION_UP to 1200f).forEach { (action, y) ->
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20f, y, 0))
        }
        waitFor { rows(list).count == 2 }
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast())
        // The expected value is read from RefreshListView.getStateDone, so the check follows
        // whatever value the view uses for its finished state.
        assertEquals(RefreshListView.getStateDone(), list.state)
    }
}
