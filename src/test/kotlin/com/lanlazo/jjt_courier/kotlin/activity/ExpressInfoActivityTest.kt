/*
 * Tests the order detail for O001. open signs in and waits until the waybill number shows, since
 * the detail loads asynchronously. editPhone opens the phone popup, types a number and confirms.
 * confirm clicks a button and confirms the popup it opens, and both read the application's latest
 * popup window. The tests cover the shown fields, saving an edited phone, resending the pickup
 * code, applying for and cancelling a return, and refusing blank or malformed phones.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExpressInfoActivityTest {
    private lateinit var activity: ExpressInfoActivity
    /**
     * A getter, so each read finds the current server row after reset and after the screen's
     * changes.
     */
    private val order get() = Backend.server.data.getValue("orders").first { it["orderId"] == "O001" }

    @Before
    fun open() {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), ExpressInfoActivity::class.java).putExtra("orderId", "O001")
        activity = Robolectric.buildActivity(ExpressInfoActivity::class.java, intent).setup().get()
        waitFor { text(R.id.textview_expressinfo_no) != "" }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The newest PopupWindow shown anywhere in the app, which is the one the last click opened.
     */
    private fun popup(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    private fun editPhone(tel: String): PopupWindow {
        activity.findViewById<View>(R.id.textview_expressinfo_edit_express).performClick()
        val popup = popup()
        popup.contentView.findViewById<EditText>(R.id.popupwindow_scan_et_tel).setText(tel)
        popup.contentView.findViewById<View>(R.id.popupwindow_scan_tv_sure).performClick()
        return popup
    }

    /** Clicks the button and confirms its popup. */
    private fun confirm(button: Int) {
        activity.findViewById<View>(button).performClick()
        popup().contentView.findViewById<View>(R.id.base_popupwindow_tv_sure).performClick()
    }

    @Test
    fun showsTheOrderAndSavesAnEditedPhone() {
        assertEquals("阳光花园驿站", text(R.id.textview_expressinfo_stationname))
        assertEquals("01088880002", text(R.id.textview_expressinfo_stationtel))
        assertEquals("SF1000000001", text(R.id.textview_expressinfo_no))
        assertEquals("13900000001", text(R.id.textview_expressinfo_accept_tel))
        assertEquals("A1/2#201", text(R.id.textview_expressinfo_seat_no))
        assertEquals("2025-06-11 09:30:00", text(R.id.textview_expressinfo_deliver_date))
        editPhone("13712345678")
        // The server update and the success toast can arrive at different moments, so each is
        // waited for.
        waitFor { order["receiverPhone"] == "13712345678" }
        waitFor { ShadowToast.getTextOfLatestToast() == "修改成功" }
        assertEquals("13712345678", text(R.id.textview_expressinfo_accept_tel))
    }

    @Test
    fun pickupCodeAndReturnAskThenChangeTheOrder() {
        // Resending the code raises the order's fetchCodeSends to 1.
        confirm(R.id.textview_expressinfo_resend_no)
        waitFor { ShadowToast.getTextOfLatestToast() == "重发成功" }
        assertEquals("1", order["fetchCodeSends"])
        assertEquals("申请退件", text(R.id.textview_expressinfo_express_back))
        // The return button toggles: applying sets status apply_back and relabels the button to
        // cancel.
        confirm(R.id.textview_expressinfo_express_back)
        waitFor { text(R.id.textview_expressinfo_express_back) == "取消退件" }
        assertEquals("apply_back", order["status"])
        // Cancelling sets status back to wait_sign and restores the apply label.
        confirm(R.id.textview_expressinfo_express_back)
        waitFor { text(R.id.textview_expressinfo_express_back) == "申请退件" }
        assertEquals("wait_sign", order["status"])
    }

    @Test
    fun aBlankOrMalformedPhoneIsRefusedBeforeSaving() {
        // An empty phone is refused with the enter-phone toast.
        editPhone("")
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // A seven-digit number is refused as malformed.
        val popup = editPhone("1390000")
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        // After a refusal the popup stays open, and neither the server row nor the screen changes.
        assertTrue(popup.isShowing)
        assertEquals("13900000001", order["receiverPhone"])
        assertEquals("13900000001", text(R.id.textview_expressinfo_accept_tel))
    }
}
