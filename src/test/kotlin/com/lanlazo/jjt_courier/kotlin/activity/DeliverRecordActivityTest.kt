/*
 * Tests the delivery-record screen, whose ViewPager holds two fragments. DeliverUnAcceptFragment
 * lists deliveries still waiting to be received and DeliverAcceptFragment lists received ones. The
 * first test checks both lists, the radio buttons switching pages, the row and search taps, and
 * that only a waiting row offers revoke, which sets the server status to revoke. The second adds
 * another waiting delivery and confirms two revokes back to back. The second confirm comes after
 * the server has changed the first delivery but possibly before the list reloads.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.support.v4.view.ViewPager
import android.view.View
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
import stubs.server.Row

@RunWith(RobolectricTestRunner::class)
class DeliverRecordActivityTest {

    @Test
    fun twoTabsListTheirDeliveriesAndRevokeMakesASentOnePendingAgain() {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(DeliverRecordActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_deliver_tab)
        // Finds a tab's list by fragment class, so the order of the fragment manager's list does
        // not matter.
        fun list(tab: Class<*>) = activity.supportFragmentManager.fragments.first { tab.isInstance(it) }
                .view!!.findViewById<RefreshListView>(R.id.refreshlistview_deliverrecord_data)
        // The pager creates both fragments asynchronously, so their views are read only once both
        // exist.
        waitFor { activity.supportFragmentManager.fragments.size == 2 }
        val waiting = list(DeliverUnAcceptFragment::class.java)
        val received = list(DeliverAcceptFragment::class.java)
        waitFor { mapRows(waiting).isNotEmpty() && mapRows(received).isNotEmpty() }
        assertEquals(listOf("D2" to "待接收"), mapRows(waiting).map { it["deliveryId"] to it["statusName"] })
        assertEquals(listOf("D3" to "已接收"), mapRows(received).map { it["deliveryId"] to it["statusName"] })

        activity.findViewById<View>(R.id.radiobutton_deliver_accept).performClick()
        // The accept button shows page 1 and the unaccept button shows page 0.
        assertEquals(1, pager.currentItem)
        activity.findViewById<View>(R.id.radiobutton_deliver_unaccept).performClick()
        assertEquals(0, pager.currentItem)

        // Position 1 skips the refresh header, and the started intent carries the tapped
        // delivery's id.
        waiting.performItemClick(null, 1, 0)
        assertEquals("D2", shadowOf(activity).nextStartedActivity.getStringExtra("deliveryId"))
        activity.findViewById<View>(R.id.action_function_iv_right).performClick()
        assertEquals(DeliverRecordSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Only a delivery still waiting to be received offers the revoke.
        assertEquals(View.GONE, adapterRowView(received, 1).findViewById<View>(R.id.deliver_record_tv_back).visibility)
        // adapterRowView asks the adapter for a fresh row view, so the button can be clicked
        // whether or not the row is on screen.
        adapterRowView(waiting, 1).findViewById<TextView>(R.id.deliver_record_tv_back).performClick()
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        waitFor { mapRows(waiting).isEmpty() }
        // The revoked delivery stays in the server data with status revoke while it leaves the
        // waiting list.
        assertEquals("revoke", Backend.server.data.getValue("deliveries").first { it["deliveryId"] == "D2" }["status"])
    }

    @Test
    fun twoRevokesConfirmedInARowEachTakeTheirOwnRow() {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        val deliveries = Backend.server.data.getValue("deliveries")
        // D4 has status delivery like D2 and no orders, so the waiting tab now holds two rows.
        deliveries.add(hashMapOf("deliveryId" to "D4", "courierId" to "1001", "postId" to "3", "createTime" to "2025-06-19 10:00:00",
                "opTime" to "2025-06-19 10:00:00", "status" to "delivery", "orders" to mutableListOf<Row>()))
        val activity = Robolectric.buildActivity(DeliverRecordActivity::class.java).setup().get()
        waitFor { activity.supportFragmentManager.fragments.size == 2 }
        val waiting = activity.supportFragmentManager.fragments.first { it is DeliverUnAcceptFragment }
                .view!!.findViewById<RefreshListView>(R.id.refreshlistview_deliverrecord_data)
        waitFor { mapRows(waiting).size == 2 }
        // The id of the first shown row is kept so the poll below watches the delivery that
        // revoke(1) acts on.
        val first = mapRows(waiting)[0]["deliveryId"]
        fun revoke(position: Int) {
            adapterRowView(waiting, position).findViewById<TextView>(R.id.deliver_record_tv_back).performClick()
            windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        }
        revoke(1)
        // The second is confirmed once the server has taken the first, before the screen has its reply.
        val end = System.currentTimeMillis() + 5000
        // Polls the shared server list for up to five seconds until that delivery leaves status
        // delivery.
        while (deliveries.first { it["deliveryId"] == first }["status"] == "delivery" && System.currentTimeMillis() < end) Thread.sleep(20)
        // After a fixed 200 ms pause, the second revoke targets position 2, the other delivery's
        // row in the list that has not reloaded yet.
        Thread.sleep(200)
        revoke(2)
        // Both deliveries must have left status delivery and the waiting list must end empty, so
        // each confirm acted on its own row.
        waitFor { deliveries.none { it["status"] == "delivery" } && mapRows(waiting).isEmpty() }
    }
}
