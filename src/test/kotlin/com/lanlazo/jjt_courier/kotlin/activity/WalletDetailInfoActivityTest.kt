/*
 * Tests WalletDetailInfoActivity, which shows one wallet transaction passed as JSON in the
 * walletInfo extra. The sign of fee picks the expense or income heading, and expenseType picks
 * what fills the number row. open serialises a row with JsonUtil.toJson and builds the activity
 * with it, and text reads a TextView by id.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletDetailInfoActivityTest {

    private fun open(row: Map<String, Any?>): WalletDetailInfoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WalletDetailInfoActivity::class.java)
                .putExtra("walletInfo", JsonUtil.toJson(row))
        return Robolectric.buildActivity(WalletDetailInfoActivity::class.java, intent).setup().get()
    }

    private fun WalletDetailInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsOneTransaction() {
        Backend.reset()
        // Drops courierId from the server's first expense before passing it in.
        val activity = open(Backend.server.data.getValue("expenses")[0] - "courierId")
        assertEquals("支出金额", activity.text(R.id.textview_walletdetailinfo_cost_type))
        // The amount and, below it, the balance are shown with a 元 suffix.
        assertEquals("1.50元", activity.text(R.id.textview_walletdetailinfo_cost))
        assertEquals("派件扣费", activity.text(R.id.textview_walletdetailinfo_type))
        assertEquals("2024-05-03 10:20:00", activity.text(R.id.textview_walletdetailinfo_date))
        assertEquals("100.00元", activity.text(R.id.textview_walletdetailinfo_money))
        assertEquals("订单编号", activity.text(R.id.textview_walletdetailinfo_number_title))
        assertEquals("SF1234567890", activity.text(R.id.textview_walletdetailinfo_number))
    }

    @Test
    fun numberRowFollowsTheExpenseType() {
        val row = mapOf("fee" to "+5.00", "orderNo" to "YT001", "remark" to "补贴", "tradeOrderNo" to "420000001")
        // Type 5 shows the remark under 备注 and recharge shows tradeOrderNo under 交易单号. The +5.00
        // fee gives the income heading in both cases.
        listOf("5" to ("备注" to "补贴"), "recharge" to ("交易单号" to "420000001")).forEach { (type, shown) ->
            val activity = open(row + ("expenseType" to type))
            assertEquals("入账金额", activity.text(R.id.textview_walletdetailinfo_cost_type))
            assertEquals(shown.first, activity.text(R.id.textview_walletdetailinfo_number_title))
            assertEquals(shown.second, activity.text(R.id.textview_walletdetailinfo_number))
        }
        val reward = open(row + ("expenseType" to "reward"))
        // For reward the whole number row is hidden.
        assertEquals(View.GONE, reward.findViewById<View>(R.id.linearlayout_walletdetailinfo_number).visibility)
    }
}
