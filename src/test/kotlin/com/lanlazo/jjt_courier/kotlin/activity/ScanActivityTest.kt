/*
 * Tests ScanActivity, where a courier collects waybill numbers for one station and sends or saves
 * them. Numbers come in through camera preview frames, scanner broadcasts, handleScanResult or the
 * manual entry popup. Each accepted number passes a phone-and-address popup before it joins the
 * list, and the count and fee labels track the list. Deliver now and deliver later write to the
 * Backend stub's deliveries table. Each test starts from a reset, signed-in backend, and every
 * started screen is torn down afterwards so the camera is released.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.hardware.Camera
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.javas.zbar.camera.CameraManager
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import stubs.server.Row

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller started by scan() is kept here so leave() can take each one through pause,
     * stop and destroy.
     */
    private val started = ArrayList<ActivityController<ScanActivity>>()

    @Before
    fun signIn() {
        Backend.reset()
        Backend.signIn(app)
    }

    /** Closes the camera the way leaving the screen does, so the next test opens its own. */
    @After
    fun leave() = started.forEach { it.pause().stop().destroy() }

    /**
     * Starts the screen with the given string extras and records its controller for teardown.
     */
    private fun scan(vararg extras: Pair<String, String>) = startScan(*extras).also { started.add(it) }.get()

    private fun text(activity: ScanActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The stub server's deliveries table; each row carries an "orders" list.
     */
    private fun deliveries() = Backend.server.data.getValue("deliveries")

    @Suppress("UNCHECKED_CAST")
    private fun orders(delivery: Row) = delivery["orders"] as List<Row>

    /** A preview frame of the landscape sensor showing a Code 128 bar code that lies across the portrait screen. */
    private fun barcodeFrame(number: String, width: Int, height: Int): ByteArray {
        // Encoding with `height` as the width gives a bar pattern with at least `height` columns
        // and one row, one column for each frame row.
        val bars = Code128Writer().encode(number, BarcodeFormat.CODE_128, height, 1)
        // The buffer has the YUV 4:2:0 preview size of width × height × 3 / 2 bytes. For 640 × 480
        // that is 460800 bytes, of which the first 307200 are luminance; filling with 128 leaves
        // the colour bytes neutral.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // Each frame row y is solid black (0) or white (255), taken from code column height −
            // 1 − y, so the bars run along the sensor's y axis.
            frame[x + y * width] = if (bars.get(height - 1 - y, 0)) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    fun cameraScanFillsTheEntryAndDeliverNowSendsADeliveryThatWaitsToBeReceived() {
        // An empty deliveryId starts a new delivery for station 3.
        val activity = scan("stationName" to "东湖驿站", "postId" to "3", "deliveryId" to "", "expressList" to "")
        waitFor { true }
        // The camera the screen opened is read from the private field of the CameraManager
        // singleton, so the screen must have opened it already.
        val camera = CameraManager::class.java.getDeclaredField("camera").apply { isAccessible = true }
                .get(CameraManager.getInstance()) as Camera
        val parameters = camera.parameters
        // The preview size must match the 640 × 480 frame built below, or the buffer would be read
        // with the wrong row length.
        parameters.setPreviewSize(640, 480)
        // Torch is listed as supported so the flash button can switch to it.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        camera.parameters = parameters

        // Decoding this frame must put the number into the entry popup.
        shadowOf(camera).invokePreviewCallback(barcodeFrame("YT3000000001", 640, 480))
        waitFor { windowView<EditText>(R.id.popupwindow_scan_et_no)?.text?.toString() == "YT3000000001" }
        // Entering the phone makes the screen look up the receiver's address, which fills building
        // "1" and room "101".
        windowView<EditText>(R.id.popupwindow_scan_et_tel)!!.setText("13900000021")
        waitFor { windowView<EditText>(R.id.popupwindow_scan_et_address)!!.text.toString() == "1" }
        assertEquals("101", windowView<EditText>(R.id.popupwindow_scan_et_address_detail)!!.text.toString())
        windowView<TextView>(R.id.popupwindow_scan_tv_sure)!!.performClick()
        // One waybill at 0.5 gives a count of 1 and a fee of 0.5.
        assertEquals(listOf("1", "0.5"), listOf(text(activity, R.id.capture_tv_count), text(activity, R.id.capture_tv_fee)))

        activity.findViewById<android.view.View>(R.id.imageview_scan_flash).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)

        activity.findViewById<TextView>(R.id.capture_tv_deliver_now).performClick()
        // Deliver now asks for confirmation first; after the send the screen finishes with a
        // success toast.
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        waitFor { activity.isFinishing }
        assertEquals("投递成功", ShadowToast.getTextOfLatestToast())
        val sent = deliveries().first { d -> orders(d).any { it["orderNo"] == "YT3000000001" } }
        // The sent delivery carries status "delivery" and the station's postId.
        assertEquals(listOf("delivery", "3"), listOf(sent["status"], sent["postId"]))
        // The server keeps the waybill at the unit price the screen showed.
        assertEquals(listOf("13900000021", "1", "101", "0.50"), listOf("receiverPhone", "buildingNo", "roomNo", "price").map { orders(sent)[0][it] })
    }

    @Test
    fun pdaBroadcastsOpenTheEntryOnlyForAnOkScanOfAValidNumber() {
        scan("stationName" to "幸福里驿站", "postId" to "1", "deliveryId" to "", "expressList" to "")
        // The default action is one scanner broadcast; the test also uses a second action with a
        // different extra key.
        fun broadcast(vararg extras: Pair<String, String>, action: String = "nlscan.action.SCANNER_RESULT") {
            app.sendBroadcast(Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } })
            waitFor { true }
        }
        // A scan with state "fail" is ignored: no popup opens.
        broadcast("SCAN_BARCODE1" to "YT3000000002", "SCAN_STATE" to "fail")
        assertNull(windowView<EditText>(R.id.popupwindow_scan_et_no))
        // An ok scan of a malformed number only shows an error toast.
        broadcast("SCAN_BARCODE1" to "12-34", "SCAN_STATE" to "ok")
        assertEquals("单号错误，请重新扫描", ShadowToast.getTextOfLatestToast())
        assertNull(windowView<EditText>(R.id.popupwindow_scan_et_no))
        broadcast("SCAN_BARCODE1" to "YT3000000002", "SCAN_STATE" to "ok")
        assertEquals("YT3000000002", windowView<EditText>(R.id.popupwindow_scan_et_no)!!.text.toString())
        // Cancelling closes the popup, so the next broadcast must open a new one.
        windowView<TextView>(R.id.popupwindow_scan_tv_cancel)!!.performClick()
        broadcast("Scan_context" to "YT3000000003", action = "com.android.scanservice.scancontext")
        assertEquals("YT3000000003", windowView<EditText>(R.id.popupwindow_scan_et_no)!!.text.toString())
    }

    @Test
    fun aPendingDeliveryLoadsFirstRepeatedAndInvalidNumbersAreRefusedAndDeliverLaterKeepsItPending() {
        // deliveryId D1 loads that pending delivery's two waybills before any scan.
        val activity = scan("stationName" to "幸福里驿站", "postId" to "1", "deliveryId" to "D1", "expressList" to "")
        val list = activity.findViewById<RefreshListView>(R.id.listview_scan_express)
        waitFor { mapRows(list).size == 2 }
        // Two waybills at 0.5 give 2 and 1.0.
        assertEquals(listOf("2", "1.0"), listOf(text(activity, R.id.capture_tv_count), text(activity, R.id.capture_tv_fee)))

        // YT2000000001 is already in the loaded list, so it is refused as a repeat.
        activity.handleScanResult("YT2000000001")
        assertEquals("该单号已经扫描过了", ShadowToast.getTextOfLatestToast())
        activity.handleScanResult("YT-12")
        assertEquals("单号错误，请重新扫描", ShadowToast.getTextOfLatestToast())
        assertNull(windowView<EditText>(R.id.popupwindow_scan_et_no))

        // The right-hand action opens the manual entry popup with an empty number.
        activity.findViewById<TextView>(R.id.action_function_tv_right).performClick()
        windowView<EditText>(R.id.popupwindow_scan_et_no)!!.setText("YT2000000002")
        windowView<EditText>(R.id.popupwindow_scan_et_tel)!!.setText("13900000030")
        windowView<TextView>(R.id.popupwindow_scan_tv_sure)!!.performClick()
        // The repeat check also covers numbers typed by hand: YT2000000002 is already in the
        // loaded list.
        assertEquals("该单号已经扫描过了", ShadowToast.getTextOfLatestToast())
        windowView<TextView>(R.id.popupwindow_scan_tv_cancel)!!.performClick()

        // Deleting asks for confirmation; afterwards the count drops to 1 and the fee to 0.5.
        adapterRowView(list, 1).findViewById<TextView>(R.id.scan_item_tv_delete).performClick()
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        assertEquals(listOf("1", "0.5"), listOf(text(activity, R.id.capture_tv_count), text(activity, R.id.capture_tv_fee)))

        // Deliver later saves the remaining list back under D1, with status wait_delivery, and
        // finishes the screen.
        activity.findViewById<TextView>(R.id.capture_tv_deliver_later).performClick()
        waitFor { activity.isFinishing }
        val pending = deliveries().first { it["deliveryId"] == "D1" }
        assertEquals("wait_delivery", pending["status"])
        assertEquals(listOf("YT2000000002"), orders(pending).map { it["orderNo"] })
    }

    @Test
    fun sendingAWaybillAlreadyAtAStationShowsTheFailurePopup() {
        val activity = scan("stationName" to "幸福里驿站", "postId" to "1", "deliveryId" to "", "expressList" to "")
        // SF1000000001 is a waybill the stub treats as already delivered to a station.
        activity.handleScanResult("SF1000000001")
        windowView<EditText>(R.id.popupwindow_scan_et_tel)!!.setText("13900000001")
        // Waiting for the looked-up building "2" ensures the address is filled before confirming.
        waitFor { windowView<EditText>(R.id.popupwindow_scan_et_address)!!.text.toString() == "2" }
        windowView<TextView>(R.id.popupwindow_scan_tv_sure)!!.performClick()
        activity.findViewById<TextView>(R.id.capture_tv_deliver_now).performClick()
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        // The refusal appears as a failure popup naming the rejected numbers.
        waitFor { windowView<TextView>(R.id.base_popupwindow_tv_title)?.text?.toString() == "投递失败" }
        assertEquals("以下单号已投递：SF1000000001", windowView<TextView>(R.id.base_popupwindow_tv_con)!!.text.toString())
        assertEquals(false, activity.isFinishing)
        // After the refused send the table holds 3 deliveries, and the screen stays open.
        assertEquals(3, deliveries().size)
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun withTheCameraBusyManualEntryAndDeleteStillWork() {
        // With BusyCamera, opening the camera throws, and the screen reports it with a toast but
        // stays usable.
        val activity = scan("stationName" to "东湖驿站", "postId" to "3", "deliveryId" to "", "expressList" to "")
        assertEquals("相机打开失败", ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.action_function_tv_right).performClick()
        windowView<EditText>(R.id.popupwindow_scan_et_no)!!.setText("YT3000000009")
        windowView<EditText>(R.id.popupwindow_scan_et_tel)!!.setText("13900000030")
        windowView<TextView>(R.id.popupwindow_scan_tv_sure)!!.performClick()
        val list = activity.findViewById<RefreshListView>(R.id.listview_scan_express)
        // The row list holds just the typed number.
        assertEquals(listOf("YT3000000009"), mapRows(list).map { it["orderNo"] })
        adapterRowView(list, 1).findViewById<TextView>(R.id.scan_item_tv_delete).performClick()
        windowView<TextView>(R.id.base_popupwindow_tv_sure)!!.performClick()
        assertEquals(0, mapRows(list).size)
    }
}

/** The camera while another app holds it: opening it fails, as the framework reports it. */
@Implements(Camera::class)
class BusyCamera : ShadowCamera() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "open")
        fun openBusy(): Camera = throw RuntimeException("Fail to connect to camera service")
    }
}
