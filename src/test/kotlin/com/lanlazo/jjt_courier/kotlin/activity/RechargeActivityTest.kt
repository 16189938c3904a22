/*
 * Tests RechargeActivity against the Backend stub server. It loads the courier's balance, refuses
 * an empty amount with a toast, and for a typed amount creates one WeChat pay order with the fee
 * in hundredths while the button stays disabled. Because nothing pays the order, a pause and
 * resume reloads an unchanged balance and enables the button again.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RechargeActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun createsThePaymentOrderInHundredthsAndHandsItToWeChat() {
        Backend.reset()
        Backend.signIn(app)
        val controller = Robolectric.buildActivity(RechargeActivity::class.java).setup()
        val activity = controller.get()
        val balance = activity.findViewById<TextView>(R.id.recharge_tv_balance)
        // The balance must load before recharging, so later balance checks compare against a
        // loaded value.
        waitFor { balance.text == "100.00" }
        val recharge = activity.findViewById<TextView>(R.id.textview_recharge)
        recharge.performClick()
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast())

        val amount = activity.findViewById<EditText>(R.id.edittext_recharge_money)
        "0.29".forEach { amount.text.append(it.toString()) }
        recharge.performClick()
        // The button is disabled as soon as it is clicked, before the order request returns.
        assertFalse(recharge.isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() == "正在调起支付" }
        // single() fails unless exactly one pay order was created.
        val order = Backend.server.data.getValue("payOrders").single()
        // 0.29 yuan is sent as 29, that is 0.29 × 100.
        assertEquals("29", order["fee"])
        assertEquals("WX", order["payType"])
        // Nothing here pays the order: it stays unpaid and the balance stays.
        assertEquals("unpaid", order["status"])
        assertEquals("100.00", Backend.server.courier(Backend.PHONE)!!["totalBalance"])
        // Pausing and resuming must reload the balance and bring the button back.
        controller.pause().resume()
        waitFor { balance.text == "100.00" && recharge.isEnabled }
    }
}
