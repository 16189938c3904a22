/*
 * Tests SelectStationActivity, where a courier picks a station before scanning. The list shows
 * recent stations, a divider, then the others, and a search runs from the send key. Tapping a
 * station starts ScanActivity with that station's extras. That screen is run by hand here and its
 * result fed back. Pressing back then asks whether to save, and confirming stores a pending
 * delivery with the scanned waybill.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
class SelectStationActivityTest {

    @Test
    fun stationsSearchScanAndLeavingSavesAPendingDelivery() {
        // The recent-station part of the list depends on the seeded deliveries, so the backend is
        // reset and signed in first.
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(SelectStationActivity::class.java).setup().get()
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_deliver_data)
        waitFor { mapRows(list).isNotEmpty() }
        // Recent stations (of the seeded deliveries), the divider row, then the other stations.
        assertEquals(listOf("幸福里驿站", "阳光花园驿站", "Y", "东湖驿站"), mapRows(list).map { it["postName"] ?: it["station"] })

        val search = activity.findViewById<EditText>(R.id.edittext_express_station_search)
        search.setText("东湖")
        // The search runs on the send key, and the list then holds one row.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor { mapRows(list).size == 1 }
        assertEquals("东湖驿站", mapRows(list)[0]["postName"])

        // Position 1 is clicked as the lone search result.
        list.performItemClick(null, 1, 0)
        val scanIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // An empty deliveryId means the scan screen starts a new delivery.
        assertEquals(listOf("3", "东湖驿站", ""), listOf("postId", "stationName", "deliveryId").map { scanIntent.getStringExtra(it) })
        // Robolectric does not run the started intent, so ScanActivity is built here from that
        // same intent.
        val scanController = startScan(scanIntent)
        val scan = scanController.get()
        scan.findViewById<TextView>(R.id.action_function_tv_right).performClick()
        windowView<EditText>(R.id.popupwindow_scan_et_no)!!.setText("YT3000000005")
        windowView<EditText>(R.id.popupwindow_scan_et_tel)!!.setText("13900000040")
        windowView<TextView>(R.id.popupwindow_scan_tv_sure)!!.performClick()
        // The left action icon leaves the scan screen, which sets its result.
        scan.findViewById<android.view.View>(R.id.action_function_iv_left).performClick()
        // The scan result is passed back by hand, because the shadow does not route it
        // automatically.
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // Tearing the scan screen down releases the camera it opened.
        scanController.pause().stop().destroy()

        // Holding an unsaved waybill, the back key shows a save prompt instead of leaving.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("您投递的信息未保存，是否保存？", windowView<TextView>(R.id.base_popupwindow_tv_con)!!.text.toString())
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        waitFor { activity.isFinishing }
        // Confirming the prompt stores a wait_delivery delivery for station 3, with the waybill
        // priced at "0.50".
        val saved = Backend.server.data.getValue("deliveries").first { it["postId"] == "3" }
        assertEquals("wait_delivery", saved["status"])
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("YT3000000005" to "0.50"), (saved["orders"] as List<Row>).map { it["orderNo"] to it["price"] })
    }
}
