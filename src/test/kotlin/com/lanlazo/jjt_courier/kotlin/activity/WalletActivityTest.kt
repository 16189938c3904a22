/*
 * Checks that WalletActivity, after reset and sign-in, shows the balance the Backend server
 * reports. It also checks that its recharge and detail rows start RechargeActivity and
 * WalletDetailActivity.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Context
import android.view.View
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun showsBalanceAndOpensRechargeAndDetail() {
        Backend.reset()
        Backend.signIn(app)
        val activity = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        // The balance is filled in after setup returns, so the test waits for the text instead of
        // reading it once.
        waitFor { activity.findViewById<TextView>(R.id.wallet_tv_balance).text == "100.00" }
        activity.findViewById<View>(R.id.relativelayout_wallet_recharge).performClick()
        // nextStartedActivity removes the intent it returns, so the second check sees only the
        // start made by the detail row.
        assertEquals(RechargeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.relativelayout_wallet_detail).performClick()
        assertEquals(WalletDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
