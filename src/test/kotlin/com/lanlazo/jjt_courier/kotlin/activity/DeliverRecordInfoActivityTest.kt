/*
 * Tests the waybill detail of one delivery, opened with its deliveryId and an empty orderNo.
 * totals reads the count and fee texts, and revoke taps a row's back button and confirms the
 * popup. D2 starts with two waiting waybills totalling 1.0. Revoking one keeps the count at 2 but
 * lowers the fee to 0.5. D3 holds one received and one refused waybill, is charged 0.5, and its
 * received waybill is refused a revoke.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeliverRecordInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from a reset backend with a signed-in courier.
     */
    @Before
    fun signIn() {
        Backend.reset()
        Backend.signIn(app)
    }

    private fun open(deliveryId: String) = Robolectric.buildActivity(DeliverRecordInfoActivity::class.java,
            Intent(app, DeliverRecordInfoActivity::class.java).putExtra("deliveryId", deliveryId).putExtra("orderNo", "")).setup().get()

    /**
     * The count and fee texts, in that order, compared as strings.
     */
    private fun totals(activity: DeliverRecordInfoActivity) = listOf(R.id.textview_deliverrecordinfo_count, R.id.textview_deliverrecordinfo_fee)
            .map { activity.findViewById<TextView>(it).text.toString() }

    private fun revoke(list: RefreshListView, position: Int) {
        adapterRowView(list, position).findViewById<TextView>(R.id.deliver_recordinfo_tv_back).performClick()
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
    }

    @Test
    fun waybillsWithCountAndFeeAndARevokedWaybillIsNoLongerCharged() {
        val activity = open("D2")
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_deliverrecordinfo_data)
        waitFor { totals(activity) == listOf("2", "1.0") }
        assertEquals(listOf("YT2000000003" to "待接收", "YT2000000004" to "待接收"), mapRows(list).map { it["orderNo"] to it["statusName"] })

        revoke(list, 1)
        // The revoked waybill is still listed, so the count stays 2, but its fee is dropped: 1.0
        // becomes 0.5.
        waitFor { totals(activity) == listOf("2", "0.5") }
        assertEquals("撤回成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("已撤回", "待接收"), mapRows(list).map { it["statusName"] })
    }

    @Test
    fun aRefusedWaybillIsNotChargedAndAReceivedOneCannotBeRevoked() {
        val activity = open("D3")
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_deliverrecordinfo_data)
        // Only one of D3's two waybills is charged, so the count is 2 and the fee 0.5.
        waitFor { totals(activity) == listOf("2", "0.5") }
        assertEquals("库位号：E1", adapterRowView(list, 1).findViewById<TextView>(R.id.deliver_recordinfo_tv_seatno).text.toString())

        revoke(list, 1)
        // The refusal arrives with the server's reply, so the toast is waited for, and both
        // statuses stay as they were.
        waitFor { ShadowToast.getTextOfLatestToast() == "该运单已处理，不能撤回" }
        assertEquals(listOf("已接收", "已拒收"), mapRows(list).map { it["statusName"] })
    }
}
