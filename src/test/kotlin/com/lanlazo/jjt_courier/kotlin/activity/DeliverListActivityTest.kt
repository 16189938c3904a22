/*
 * Checks the pending-delivery list against the reset Backend. The list loads one delivery row, and
 * a tap on it restarts scanning in ScanActivity with that delivery's id, post and station. The
 * station button opens SelectStationActivity. A leftward drag reveals the row's delete item, whose
 * confirmed popup removes the delivery from the server data and leaves the no-result view showing.
 * touch feeds raw events to the list so the drag passes through RefreshListView's own touch
 * handling.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeliverListActivityTest {

    /**
     * Builds a single-pointer event whose down time and event time are both now, with no meta
     * state.
     */
    private fun touch(list: View, action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun pendingDeliveriesContinueScanningAndSwipeDeletesOnTheServer() {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(DeliverListActivity::class.java).setup().get()
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_deliverlist_data)
        waitFor { mapRows(list).isNotEmpty() }
        // The list shows exactly one row, D1 with orderNum 2.
        assertEquals(listOf("D1" to "2"), mapRows(list).map { it["deliveryId"] to it["orderNum"] })

        // Position 1, because position 0 is the refresh header.
        list.performItemClick(null, 1, 0)
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(ScanActivity::class.java.name, "D1", "1", "幸福里驿站"),
                listOf(scan.component!!.className) + listOf("deliveryId", "postId", "stationName").map { scan.getStringExtra(it) })
        activity.findViewById<View>(R.id.textview_deliverlist_station).performClick()
        assertEquals(SelectStationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Drag the row to the left: its delete item comes out.
        waitFor { list.childCount > 1 }
        // Child 1 is the first data row after the header, and the drag runs along its vertical
        // middle.
        val row = list.getChildAt(1) as ViewGroup
        val y = row.top + row.height / 2f
        // Down near the right edge, two moves to near the left edge, then up. This full leftward
        // drag opens the row.
        touch(list, MotionEvent.ACTION_DOWN, list.width - 10f, y)
        touch(list, MotionEvent.ACTION_MOVE, list.width / 2f, y)
        touch(list, MotionEvent.ACTION_MOVE, 10f, y)
        touch(list, MotionEvent.ACTION_UP, 10f, y)
        // Fully open means the row is scrolled by exactly the width of its second child, the
        // delete item.
        assertEquals(row.getChildAt(1).width, row.scrollX)
        row.getChildAt(1).performClick()
        // The confirmation names the station and the delivery's orderNum, 2.
        assertEquals("是否将幸福里驿站2件记录删除?", windowView<TextView>(R.id.base_popupwindow_tv_con)!!.text.toString())
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        waitFor { mapRows(list).isEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearlayout_deliverlist_noresult).visibility)
        // The delivery must be gone from the server's deliveries list, not only from the screen.
        assertEquals(null, Backend.server.data.getValue("deliveries").firstOrNull { it["deliveryId"] == "D1" })
    }
}
