/*
 * Tests the delivery-record search. Sending with an empty field gives the search-condition toast.
 * Searching a station name lists only that station's received delivery D3, not its pending one.
 * Tapping the result opens DeliverRecordInfoActivity with D3's id.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeliverRecordSearchActivityTest {

    @Test
    fun blankSearchIsRefusedAStationNameListsItsDeliveriesAndATapOpensTheDetail() {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(DeliverRecordSearchActivity::class.java).setup().get()
        val search = activity.findViewById<EditText>(R.id.edittext_deliver_record_search)
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data)
        // The keyboard's send action triggers the search, and with an empty field it is refused at
        // once.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("请输入搜索条件", ShadowToast.getTextOfLatestToast())

        // 幸福里 has a pending delivery (D1, not a record) and a received one (D3).
        search.setText("幸福里")
        search.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor { mapRows(list).isNotEmpty() }
        assertEquals(listOf("D3"), mapRows(list).map { it["deliveryId"] })

        // Position 1 is the first result after the refresh header.
        list.performItemClick(null, 1, 0)
        val detail = shadowOf(activity).nextStartedActivity
        // Target class and deliveryId are compared together as one pair.
        assertEquals(DeliverRecordInfoActivity::class.java.name to "D3", detail.component!!.className to detail.getStringExtra("deliveryId"))
    }
}
