/*
 * Tests MessageListActivity's paging and RefreshListView's pull-to-refresh. It drives the list
 * with synthetic touch events and direct calls to its scroll listener. Rows are counted without
 * header and footer views, and adapter position 1 holds the newest message. With 11 added messages
 * the first load shows 10 rows, the next load at the end shows 13, and the one after toasts that
 * there is no more. The pull moves the list's state from pull to release once the drag is long
 * enough, and back to done after a release or a refresh.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MessageListActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun addMessages(count: Int) {
        for (i in 1..count) {
            // Message i gets day i in its createTime, so a higher number is newer and 通知11 is the
            // newest.
            Backend.server.data.getValue("messages").add(hashMapOf("userId" to "1001", "title" to "通知$i",
                    "msgContent" to "内容$i", "createTime" to "2026-02-%02d 08:00:00".format(i)))
        }
    }

    private fun open(): Pair<MessageListActivity, RefreshListView> {
        Backend.signIn(app)
        val activity = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.refreshlistview_messagelist_data)
    }

    /**
     * Counts only data rows, leaving out the refresh header and any footer.
     */
    private fun rows(list: RefreshListView) = list.adapter.count - list.headerViewsCount - list.footerViewsCount

    private fun touch(list: RefreshListView, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Every event uses the same down and event time, x 10 and no meta state. Only the action
        // and y vary.
        list.onTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    }

    /** Lays the list out on a phone-sized screen with the given row selected. */
    private fun show(list: RefreshListView, position: Int) {
        list.setSelection(position)
        // Measuring and laying out at exactly 480 by 600 gives the list real children, so
        // childCount and the selected position mean something to the scroll listener.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 600)
    }

    /** The user scrolls to the last row and lets go, which is what the list's scroll listener reports. */
    private fun scrollToEnd(list: RefreshListView) {
        show(list, list.adapter.count - 1)
        // Reflection fetches the scroll listener AbsListView holds. Calling it with
        // SCROLL_STATE_IDLE while the last row is selected stands for the user stopping at the
        // end.
        ReflectionHelpers.getField<AbsListView.OnScrollListener>(list, "mOnScrollListener")
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    /** The list reports its first row at the top, which arms the pull. */
    private fun atTop(list: RefreshListView) {
        show(list, 0)
        ReflectionHelpers.getField<AbsListView.OnScrollListener>(list, "mOnScrollListener")
                .onScroll(list, 0, list.childCount, list.adapter.count)
    }

    @Test
    fun messagesLoadPageByPageAndPullReloadsThePageOne() {
        Backend.reset()
        addMessages(11)
        val (_, list) = open()
        waitFor { rows(list) == 10 }
        // The newest first: 通知11 was sent last.
        assertEquals("通知11", (list.adapter.getItem(1) as Map<*, *>)["title"])
        scrollToEnd(list)
        waitFor { rows(list) == 13 }
        scrollToEnd(list)
        // A third load at the end finds nothing new, so the count stays at 13.
        waitFor { ShadowToast.getTextOfLatestToast() == "没有更多数据了~" }
        assertEquals(13, rows(list))

        // A pull past the header's height refreshes: page 1 again, then the list is reset to its idle state.
        Backend.server.data.getValue("messages").removeIf { it["title"] == "通知11" }
        atTop(list)
        touch(list, MotionEvent.ACTION_DOWN, 10f)
        // A 10 px drag puts the list in the pull state. The 2000 px move then goes past the header
        // height into release.
        touch(list, MotionEvent.ACTION_MOVE, 20f)
        assertEquals(RefreshListView.getStatePull(), list.state)
        touch(list, MotionEvent.ACTION_MOVE, 2000f)
        assertEquals(RefreshListView.getStateRelease(), list.state)
        touch(list, MotionEvent.ACTION_UP, 2000f)
        waitFor { ShadowToast.getTextOfLatestToast() == "刷新成功" }
        // After the refresh the list holds 10 rows, not 13, so page 1 replaces the loaded rows
        // instead of being appended.
        assertEquals(10, rows(list))
        assertEquals("通知10", (list.adapter.getItem(1) as Map<*, *>)["title"])
        assertEquals(RefreshListView.getStateDone(), list.state)
    }

    @Test
    fun aShortPullFallsBackAndAnEmptyListShowsTheEmptyViewThatReloads() {
        Backend.reset()
        Backend.server.data.getValue("messages").clear()
        val (activity, list) = open()
        val empty = activity.findViewById<View>(R.id.linearlayout_messagelist_noresult)
        waitFor { empty.visibility == View.VISIBLE }
        atTop(list)
        touch(list, MotionEvent.ACTION_DOWN, 10f)
        touch(list, MotionEvent.ACTION_MOVE, 20f)
        // Letting go while still in the pull state ends in done without starting a refresh.
        touch(list, MotionEvent.ACTION_UP, 20f)
        assertEquals(RefreshListView.getStateDone(), list.state)
        // So does one that a parent cancels.
        touch(list, MotionEvent.ACTION_DOWN, 10f)
        touch(list, MotionEvent.ACTION_MOVE, 20f)
        // ACTION_CANCEL in the pull state is handled like a short release and ends in done.
        touch(list, MotionEvent.ACTION_CANCEL, 20f)
        assertEquals(RefreshListView.getStateDone(), list.state)

        addMessages(1)
        // Clicking the empty view reloads. It finds the one new message and hides itself.
        empty.performClick()
        waitFor { rows(list) == 1 }
        assertEquals(View.GONE, empty.visibility)
    }
}
