/*
 * Runs a courier's scan-and-deliver screen. New orders come from the camera decoder through
 * handleScanResult, from hardware scanner broadcasts, or from manual entry, and all of these go
 * through showOrderInputDialog, which collects phone and address and then calls addOrder or
 * replaceOrder on orderList. The count and fee TextViews are kept in step with orderList by hand,
 * and the fee text is parsed back as a Double on each add or remove. submitDelivery posts the
 * whole list and finishes with a result, while back navigation either asks to save or hands the
 * list back as JSON. The camera opens in onResume and closes in onPause, and each popup reopens it
 * or schedules a preview restart when dismissed.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.javas.zbar.camera.CameraManager
import com.lanlazo.jjt_courier.javas.zbar.camera.ProgressDialog2
import com.lanlazo.jjt_courier.javas.zbar.decode.CaptureController
import com.lanlazo.jjt_courier.javas.zbar.decode.DecodeHandler
import com.lanlazo.jjt_courier.javas.zbar.view.ViewfinderView
import com.lanlazo.jjt_courier.kotlin.adapter.ScanAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.callback.ValueCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.util.Validator
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import java.io.IOException

class ScanActivity : BaseActivity(), SurfaceHolder.Callback {
    /**
     * Set to true by removeOrder, addOrder and replaceOrder. When deliveryId is not blank, this
     * flag makes back navigation show the save prompt instead of finishing.
     */
    private var changed = false
    private lateinit var scanBuffer: StringBuffer
    /**
     * Filled in asynchronously by loadUnitPrice and 0.0 until that response arrives. Orders
     * confirmed before then store price "0.0" and add nothing to the fee.
     */
    private var unitPrice: Double = 0.0
    /**
     * Created in initViews and dereferenced with !! by handleScanResult, openCamera, closeCamera
     * and onDestroy, so initViews has to run first.
     */
    private var captureController: CaptureController? = null
    /**
     * 处理扫描结果
     */
    private var decodeHandler: DecodeHandler? = null
    /**
     * True between surfaceCreated and surfaceDestroyed. openCamera uses it to choose between
     * opening the driver at once and waiting for the surface callback.
     */
    private var hasSurface: Boolean = false
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Gives anonymous listeners a Context, because inside them this refers to the listener object.
     */
    private val activity: Activity = this
    private var adapter: ScanAdapter? = null
    /**
     * Each entry is a string map with keys such as orderNo, price, receiverPhone, buildingNo and
     * roomNo. The same list instance is handed to ScanAdapter, so each change here must be
     * followed by notifyDataSetChanged.
     */
    private val orderList = ArrayList<MutableMap<String, String>>()
    private var stationName = ""
    private var expressList = ""
    /**
     * Read from the intent extras in initViews. A blank value means a new batch whose list is
     * returned to the caller as a result, and a non-blank value means the orders are loaded from
     * the server.
     */
    private var deliveryId = ""
    private var postId = ""
    /**
     * 广播
     */
    private val scanReceiver = object : BroadcastReceiver() {
        // Handles two broadcast formats. With scannerResultAction, only SCAN_STATE "ok" goes on,
        // using SCAN_BARCODE1; with scanContextKey, Scan_context is used. Both open the input
        // dialog in scan mode, so dismissing it schedules a preview restart. No duplicate check is
        // made here; the dialog's confirm button catches duplicates.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == AppConfig.BroadcastActions.scannerResultAction) {
                val barcodeStr = intent.getStringExtra("SCAN_BARCODE1")
                val barcodeStr2 = intent.getStringExtra("SCAN_BARCODE2")
                val scanType = intent.getIntExtra("SCAN_BARCODE_TYPE", -1)
                val scanstatus = intent.getStringExtra("SCAN_STATE")
                if ("ok" == scanstatus) {
                    if (!Validator.isExpressNumber(barcodeStr)) {
                        CommonUtil.showToast(activity, "单号错误，请重新扫描")
                    } else {
                        showOrderInputDialog(barcodeStr, HashMap(), -1, false)
                    }

                }
            } else if (action == AppConfig.BroadcastActions.scanContextKey) {
                val result = intent.getStringExtra("Scan_context")
                val comeFrom = intent.getStringExtra("Scan_type")
                if (!Validator.isExpressNumber(result)) {
                    CommonUtil.showToast(activity, "单号错误，请重新扫描")
                } else {
                    showOrderInputDialog(result, HashMap(), -1, false)
                }
            }
        }
    }
    /**
     * 延迟重新开始预览
     */
    private val restartHandler = object : Handler() {
        // Any message forwards restart_preview to the current DecodeHandler. When the camera is
        // closed or failed to open, decodeHandler is null and the message is dropped.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (decodeHandler != null) {
                decodeHandler!!.sendEmptyMessage(R.id.restart_preview)
            }
        }
    }
    /**
     * 闪光灯
     */
    private var flashOn = false

    /**
     * The receiver is registered here and unregistered in onDestroy, so hardware scans still
     * arrive while the camera is paused.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//屏幕常亮
        setContentView(R.layout.activity_capture)

        initHeadView(findViewById(R.id.title_action_bar))

        //注册广播
        val filter = IntentFilter()
        filter.addAction(AppConfig.BroadcastActions.scannerResultAction)
        filter.addAction(AppConfig.BroadcastActions.scanContextKey)
        registerReceiver(scanReceiver, filter)
        //设置扫描头参数
        val closeIntent = Intent("ACTION_BAR_SCANCFG")
        closeIntent.putExtra("EXTRA_SCAN_MODE", 3)
        closeIntent.putExtra("EXTRA_SCAN_AUTOENT", 0)
        closeIntent.putExtra("EXTRA_SCAN_NOTY_SND", 0)
        sendBroadcast(closeIntent)

        initViews()
    }

    private fun initViews() {
        scanBuffer = StringBuffer()
        // 初始化 CameraManager
        CameraManager.init(application)
        hasSurface = false
        captureController = CaptureController(this)
        // These header views are used with !!. onCreate calls initHeadView before initViews.
        rightText!!.visibility = View.VISIBLE
        rightText!!.text = resources.getString(R.string.input_self)
        rightText!!.setTextColor(resources.getColor(R.color.orange_FF8C3A))
        /***************************** 更新数据 ***********************************************/
        stationName = CommonUtil.getActivityExtra(activity, "stationName")
        expressList = CommonUtil.getActivityExtra(activity, "expressList")
        deliveryId = CommonUtil.getActivityExtra(activity, "deliveryId")
        postId = CommonUtil.getActivityExtra(activity, "postId")

        titleText!!.text = stationName
        // Restores a list passed in as JSON. The fee is the sum of each item's price, so two
        // orders priced 1.5 and 2.0 show 3.5. Server-loaded lists from loadOrders replace this
        // later.
        if (!CommonUtil.isBlank(expressList)) {
            orderList.clear()
            var total = 0.0
            orderList.addAll(JsonUtil.parseList(expressList).map { it.toMutableMap() })
            findViewById<TextView>(R.id.capture_tv_count).text = orderList.size.toString()
            for (map: MutableMap<String, String> in orderList) {
                total += MapValues.getDouble(map, "price")
            }
            findViewById<TextView>(R.id.capture_tv_fee).text = total.toString()
        }

        // The adapter sends a map with "type" and "position". "delete" leads to confirmDelete with
        // the orderId value; any other type opens the dialog in edit mode with fromManualInput
        // true, so closing it reopens the camera.
        adapter = ScanAdapter(activity, orderList, object : ValueCallback {
            override fun onValue(o: Any?) {
                @Suppress("UNCHECKED_CAST")
                val map = o as MutableMap<String, String>
                if ("delete" == MapValues.getString(map, "type")) {
                    confirmDelete(MapValues.getString(map, "orderId"), MapValues.getInt(map, "position"))
                } else {
                    showOrderInputDialog("", map, MapValues.getInt(map, "position"), true)
                }
            }
        })
        findViewById<RefreshListView>(R.id.listview_scan_express).adapter = adapter
        // The button stays disabled until submitDelivery's response re-enables it, so a second tap
        // cannot send the list twice. An empty list only shows a toast.
        findViewById<TextView>(R.id.capture_tv_deliver_later).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (orderList.size > 0) {
                    findViewById<TextView>(R.id.capture_tv_deliver_later).isEnabled = false
                    submitDelivery("wait_delivery")
                } else {
                    CommonUtil.showToast(activity, "请先扫描面单")
                }
            }
        })
        // Disabled while the confirm popup is open. It is re-enabled through the listener's
        // onFinish, and again by submitDelivery's response.
        findViewById<TextView>(R.id.capture_tv_deliver_now).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (orderList.size > 0) {
                    findViewById<TextView>(R.id.capture_tv_deliver_now).isEnabled = false
                    // Builds the prompt from the current fee text. For example, a station "A" with
                    // a fee of 4.5 reads "是否将快递投递至\n\nA\n共计4.5元".
                    val content = "是否将快递投递至\n\n$stationName\n共计${findViewById<TextView>(R.id.capture_tv_fee).text}元"
                    PopupHelper.showConfirmPopup(activity, content, object : RequestListener {
                        override fun onStart() {
                            submitDelivery("right_now_delivery")
                        }

                        override fun onFinish() {
                            findViewById<TextView>(R.id.capture_tv_deliver_now).isEnabled = true
                        }
                    })
                } else {
                    CommonUtil.showToast(activity, "请先扫描面单")
                }
            }
        })
        rightText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showOrderInputDialog("", HashMap(), -1, true)
            }
        })
        // Uses the same exit rules as onKeyDown for the back key, except that here the activity is
        // finished directly.
        leftIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!CommonUtil.isBlank(deliveryId)) {
                    if (changed) {
                        confirmSaveBeforeExit()
                    } else {
                        finish()
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("expressList", JsonUtil.toJson(orderList))
                    intent.putExtra("postId", postId)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })
        // Toggles the flash through the CameraManager singleton. The icon switches to the opposite
        // resource on each tap.
        findViewById<ImageView>(R.id.imageview_scan_flash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                flashOn = !flashOn
                if (flashOn) {
                    CameraManager.getInstance().turnOnFlash()
                    findViewById<ImageView>(R.id.imageview_scan_flash).setImageResource(R.mipmap.title_icon_lashlight_off)
                } else {
                    CameraManager.getInstance().turnOffFlash()
                    findViewById<ImageView>(R.id.imageview_scan_flash).setImageResource(R.mipmap.title_icon_lashlight_on)
                }
            }
        })
        // Orders are fetched only for an existing delivery, but the unit price is always fetched.
        if (!CommonUtil.isBlank(deliveryId)) {
            loadOrders()
        }
        loadUnitPrice()
    }

    /***************************** 工具方法 ***********************************************/

    /**
     * 处理扫描结果
     *
     * @param result 扫描得到的单号
     */
    fun handleScanResult(result: String) {
        // Scanning is paused first. A duplicate or invalid number resumes after 700 ms through
        // scheduleRestartPreview. A new number opens the input dialog, and dismissing it schedules
        // the restart.
        captureController!!.pauseScan()
        if (Validator.isExpressNumber(result)) {
            var flag = false
            // A duplicate means an exact match on the orderNo string of an entry already in the
            // list.
            for (map: MutableMap<String, String> in orderList) {
                if (result == MapValues.getString(map, "orderNo")) {
                    flag = true
                    break
                }
            }
            if (flag) {
                CommonUtil.showToast(activity, "该单号已经扫描过了")
                scheduleRestartPreview()
            } else {
                ProgressDialog2(activity).show()
                showOrderInputDialog(result, HashMap(), -1, false)
            }

        } else {
            ProgressDialog2(activity, false).show()
            CommonUtil.showToast(activity, "单号错误，请重新扫描")
            scheduleRestartPreview()
        }
    }

    /**
     * 点击删除后,只改变本地的Adapter,提交后更新后台
     * @param orderId
     */
    fun removeOrder(orderId: String, position: Int) {
        CommonUtil.showToast(activity, "删除成功")
        // The running fee is kept only in this TextView, so it is parsed back here. Removal uses
        // position alone, and the subtraction uses the removed entry's own price.
        var deliveryFee = findViewById<TextView>(R.id.capture_tv_fee).text.toString().toDouble()
        val price = MapValues.getDouble(orderList.removeAt(position), "price")
        findViewById<TextView>(R.id.capture_tv_count).text = orderList.size.toString()
        // Takes off the removed order's own price, clamped at zero. For example 10.0 - 2.5 gives
        // 7.5, while 3.0 with a price of 5.0 shows "0".
        findViewById<TextView>(R.id.capture_tv_fee).text = if (deliveryFee > price) (deliveryFee-price).toString() else "0"
        adapter!!.notifyDataSetChanged()
        changed = true
    }

    /**
     * 从服务器端获取订单列表
     */
    fun loadOrders() {
        // The list is replaced only when the server returns a non-empty dataList. The fee then
        // comes from the server's totalPrice, not from a sum of prices. The adapter is refreshed
        // either way.
        val params = mapOf("delivery_id" to deliveryId)
        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.scanPageOrderListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val rsMap = result.rsMap
                    @Suppress("UNCHECKED_CAST")
                    val dataList = rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    if (dataList.size > 0) {
                        orderList.clear()
                        orderList.addAll(dataList)
                        findViewById<TextView>(R.id.capture_tv_count).text = orderList.size.toString()
                        findViewById<TextView>(R.id.capture_tv_fee).text = MapValues.getDouble(rsMap, "totalPrice").toString()
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    /**
     * 获取快递单价
     */
    fun loadUnitPrice() {
        // On a non-success result nothing is shown, and unitPrice keeps its previous value.
        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.deliveryPricePath, mapOf(), object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val rsMap = result.rsMap
                    unitPrice = MapValues.getDouble(rsMap, "unitPrice")
                }
            }
        })
    }

    /**
     * 提交订单
     *
     * @param deliveryType
     */
    fun submitDelivery(deliveryType: String) {
        // The whole list is sent as one JSON string, along with deliveryId, postId and the
        // delivery type. Both buttons are re-enabled on any response.
        val params = mapOf("deliveryId" to deliveryId, "orders" to JsonUtil.toJson(orderList), "postId" to postId, "deliveryType" to deliveryType)
        HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.deliveryOrderPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                findViewById<TextView>(R.id.capture_tv_deliver_later).isEnabled = true
                findViewById<TextView>(R.id.capture_tv_deliver_now).isEnabled = true
                // On success, the result carries type "deliver" and postId, and the activity
                // finishes.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    if ("right_now_delivery" == deliveryType) {
                        CommonUtil.showToast(activity, "投递成功")
                    } else {
                        CommonUtil.showToast(activity, "操作成功")
                    }
                    val intent = Intent()
                    intent.putExtra("type", "deliver")
                    intent.putExtra("postId", postId)
                    setResult(RESULT_OK, intent)
                    finish()
                } else {
                    // Only right_now_delivery failures get handling. A wait_delivery failure shows
                    // nothing and leaves the screen open.
                    if ("right_now_delivery" == deliveryType) {
                        val rsMap = result.rsMap
                        // When the server sets revokeDeliveryAction to "true", the user is offered
                        // a retry as wait_delivery. When ordersDelivered is "true", the failure
                        // popup is shown instead.
                        if ("true" == MapValues.getString(rsMap, "revokeDeliveryAction")) {
                            PopupHelper.showConfirmPopupWithButtons(activity, result.resultInfo,
                                    "稍后投递", "取消",object :RequestListener{
                                override fun onStart() {
                                    submitDelivery("wait_delivery")
                                }

                                override fun onFinish() {
                                }
                            })
                        } else if ("true" == MapValues.getString(rsMap, "ordersDelivered")) {
                            showDeliveryFailure(result.resultInfo)
                        } else {
                            CommonUtil.showToast(activity, result.resultInfo)
                        }
                    }
                }
            }
        })
    }

    /**
     * 添加订单
     */
    fun addOrder(mapItem: MutableMap<String, String>) {
        // contains compares maps by equality, so only an entry with all the same key-value pairs
        // counts as present. The fee grows by unitPrice, for example 3.0 + 1.5 gives 4.5.
        if (!orderList.contains(mapItem)) {
            orderList.add(mapItem)
            adapter!!.notifyDataSetChanged()
            findViewById<TextView>(R.id.capture_tv_count).text = orderList.size.toString()
            val fee = findViewById<TextView>(R.id.capture_tv_fee).text.toString().toDouble()
            val totalFee = fee + unitPrice
            findViewById<TextView>(R.id.capture_tv_fee).text = totalFee.toString()
            changed = true
        } else {
            CommonUtil.showToast(activity, "该单号已经扫描过了")
        }

    }

    /**
     * 修改订单
     *
     * @param mapItem
     * @param position
     */
    fun replaceOrder(mapItem: MutableMap<String, String>, position: Int) {
        // The slot is overwritten only when no equal map already exists. The count and fee texts
        // are left as they are.
        if (!orderList.contains(mapItem)) {
            orderList[position] = mapItem
            adapter!!.notifyDataSetChanged()
            changed = true
        }
    }

    /***************************** 弹出框 ***********************************************/
    /**
     * 点击删除时的确认框
     *
     * @param orderNo
     * @param position
     */
    fun confirmDelete(orderNo: String, position: Int) {
        // Decoding stops while the popup is open. The dismiss listener calls openCamera, which
        // builds a new DecodeHandler. There is none to stop when the camera did not open.
        decodeHandler?.quit()
        // Inflated without a parent and shown full screen as a focusable PopupWindow that takes
        // input until dismissed.
        val popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_base, null, true)
        val conText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_con)
        val sureText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_sure)
        val cancelText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_cancel)
        conText.text = "确定删除？"
        val popupWindow = PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }
        sureText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Removes the order and then dismisses, which runs the dismiss listener and
                // reopens the camera.
                removeOrder(orderNo, position)
                popupWindow.dismiss()
            }
        })
        cancelText.setOnClickListener(PopupDismissListener(popupWindow))
        // Every way of closing this popup, whether confirm or cancel, reopens the camera and
        // builds a new DecodeHandler.
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                openCamera()
            }

        })
    }

    /**
     * 点击原生标题栏左边的图标时执行的方法
     */
    fun confirmSaveBeforeExit() {
        // Decoding stops while the prompt is open, and any dismissal reopens the camera.
        decodeHandler?.quit()
        val popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_base, null, true)
        val conText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_con)
        val sureText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_sure)
        val cancelText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_cancel)
        conText.text = "您投递的信息未保存，是否保存？"
        val popupWindow = PopupWindow(popupView, MATCH_PARENT, MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }
        sureText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Saves as wait_delivery. The submit response finishes the activity on success.
                submitDelivery("wait_delivery")
                popupWindow.dismiss()
            }
        })
        cancelText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Leaves without saving. Dismissing afterwards still runs the dismiss listener.
                finish()
                popupWindow.dismiss()
            }
        })
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                openCamera()
            }

        })
    }

    /**
     * 投递失败弹出框
     *
     * @param con
     */
    fun showDeliveryFailure(con: String) {
        // A single-button variant of the base popup: the title is shown, cancel is hidden, and the
        // confirm button only dismisses.
        decodeHandler?.quit()
        val popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_base, null, true)
        val titleText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_title)
        val conText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_con)
        val sureText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_sure)
        val cancelText = popupView.findViewById<TextView>(R.id.base_popupwindow_tv_cancel)
        titleText.text = "投递失败"
        conText.text = con
        titleText.visibility = View.VISIBLE
        cancelText.visibility = View.GONE
        val popupWindow = PopupWindow(popupView, MATCH_PARENT, MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }
        sureText.setOnClickListener(FailureDismissListener(popupWindow))
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                openCamera()
            }

        })
    }

    /**
     * 录入或修改订单信息的弹出框
     */
    fun showOrderInputDialog(result: String, mapItem: MutableMap<String, String>, position: Int, fromManualInput: Boolean) {
        // Three modes come from the arguments. A scanned result with an empty map adds a scanned
        // order. An empty result with a filled map edits the entry at position. An empty result
        // with an empty map and fromManualInput true adds a typed order.
        CommonUtil.showKeyboard(activity)
        val popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_scan, null, true)
        val noEdit = popupView.findViewById<EditText>(R.id.popupwindow_scan_et_no)//订单号
        val telEdit = popupView.findViewById<EditText>(R.id.popupwindow_scan_et_tel)//手机
        val addressEdit = popupView.findViewById<EditText>(R.id.popupwindow_scan_et_address)//小区号
        val detailEdit = popupView.findViewById<EditText>(R.id.popupwindow_scan_et_address_detail)//房间号
        val sureText = popupView.findViewById<TextView>(R.id.popupwindow_scan_tv_sure)//确认
        val cancelText = popupView.findViewById<TextView>(R.id.popupwindow_scan_tv_cancel)//取消
        val noClearImage = popupView.findViewById<ImageView>(R.id.popupwindow_scan_iv_no_clear)//订单号清除
        val telClearImage = popupView.findViewById<ImageView>(R.id.popupwindow_scan_iv_tel_clear)//手机号清除
        val popupWindow = PopupWindow(popupView, MATCH_PARENT, MATCH_PARENT, true)
        popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }
        // && binds tighter than ||, so the phone field gets focus when a scanned result arrives
        // with an empty map, or when the map's type is "tel". An edit of type "delete" never
        // reaches here.
        if (!CommonUtil.isBlank(result) && mapItem.size == 0 || "tel" == MapValues.getString(mapItem, "type")) {
            telEdit.isFocusable = true
            telEdit.isFocusableInTouchMode = true
            telEdit.requestFocus()
        }
        PopupHelper.bindClearIcon(noEdit, noClearImage)
        PopupHelper.bindClearIcon(telEdit, telClearImage)
        // In edit mode this is overwritten just below by the map's orderNo.
        noEdit.setText(result)
        // Only manual mode quits the decoder here. On dismiss, openCamera then builds a new one,
        // while scan mode only schedules a preview restart.
        if (fromManualInput) {
            decodeHandler?.quit()
        }
        if (mapItem.size > 0) {
            noEdit.setText(MapValues.getString(mapItem, "orderNo"))
            telEdit.setText(MapValues.getString(mapItem, "receiverPhone"))
            addressEdit.setText(MapValues.getString(mapItem, "buildingNo"))
            detailEdit.setText(MapValues.getString(mapItem, "roomNo"))
        }
        telEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This runs on every change while the text is 11 characters long. If both address
                // fields are still empty, it looks up the phone number and fills in the building
                // and room numbers from the server.
                if (telEdit.text.toString().length == 11) {
                    //光标自动跳到小区号
                    addressEdit.isFocusable = true
                    addressEdit.isFocusableInTouchMode = true
                    addressEdit.requestFocus()
                    if (CommonUtil.isBlank(addressEdit.text.toString()) && CommonUtil.isBlank(detailEdit.text.toString())) {
                        val params = mapOf("receiverPhone" to telEdit.text.toString())
                        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.orderInfoByPhoneNumPath, params, object : ResultCallback {
                            override fun onResult(params: ResultParams) {
                                if (AppConfig.AppSettings.typeCodeOne == params.result) {
                                    //写入小区号,房号,并且定位光标
                                    val reMap = params.rsMap
                                    addressEdit.setText(MapValues.getString(reMap, "buildingNo"))
                                    detailEdit.setText(MapValues.getString(reMap, "roomNo"))
                                    addressEdit.setSelection(addressEdit.length())
                                    detailEdit.setSelection(detailEdit.length())
                                }
                            }
                        })
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        noEdit.setSelection(noEdit.length())
        telEdit.setSelection(telEdit.length())
        // Checks run in order: order number present, phone present, phone valid. The stored price
        // is the current unitPrice, not the price the entry had before.
        sureText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (CommonUtil.isBlank(noEdit.text.toString())) {
                    CommonUtil.showToast(activity, "请输入单号")
                } else if (CommonUtil.isBlank(telEdit.text.toString())) {
                    CommonUtil.showToast(activity, "请输入手机号")
                } else if (Validator.isPhoneNumber(telEdit.text.toString())) {
                    var flag = false
                    for (map: MutableMap<String, String> in orderList) {
                        if (noEdit.text.toString() == MapValues.getString(map, "orderNo")) {
                            flag = true
                            break
                        }
                    }
                    val map = HashMap<String, String>()
                    map.put("orderNo", noEdit.text.toString())
                    map.put("price", unitPrice.toString())
                    map.put("receiverPhone", telEdit.text.toString())
                    map.put("buildingNo", addressEdit.text.toString())
                    map.put("roomNo", detailEdit.text.toString())
                    // In edit mode the duplicate flag is ignored, and replaceOrder makes its own
                    // equality check.
                    if (mapItem.size > 0) {
                        replaceOrder(map, position)
                        popupWindow.dismiss()
                    } else {
                        // On a duplicate the dialog stays open so the number can be corrected.
                        if (flag) {
                            CommonUtil.showToast(activity, "该单号已经扫描过了")
                            scheduleRestartPreview()
                        } else {
                            addOrder(map)
                            scheduleRestartPreview()
                            popupWindow.dismiss()
                        }
                    }
                } else {
                    CommonUtil.showToast(activity, "请输入正确的手机号")
                }
            }
        })
        cancelText.setOnClickListener(InputCancelListener(popupWindow))
        // Manual and edit entry reopen the camera. Scanned entry only restarts the preview after
        // the delay.
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                if (fromManualInput) {
                    openCamera()
                } else {
                    scheduleRestartPreview()
                }
            }
        })
    }

    /** ***************************** 相机管理******  */
    private fun scheduleRestartPreview() {
        // Waits 700 ms, then sends message 0 to restartHandler, which forwards restart_preview.
        // Each call queues its own restart.
        restartHandler.postDelayed(object : Runnable {
            override fun run() {
                restartHandler.sendEmptyMessage(0)
            }
        }, 700L)
    }

    private fun openCamera() {
        try {
            // Cleared so that initCamera creates a new DecodeHandler. Callers that stopped
            // decoding have already called quit on the old one.
            decodeHandler = null

            surfaceHolder = findViewById<SurfaceView>(R.id.preview_view).holder
            // The paused activity still has its surface, so surfaceCreated will not be called
            // again and the camera has to be initialized here.
            if (hasSurface) {
                // The activity was paused but not stopped, so the surface still
                // exists. Therefore
                // surfaceCreated() won't be called, so init the camera here.
                initCamera()
            } else {
                // Install the callback and wait for surfaceCreated() to init the
                // camera.
                surfaceHolder!!.addCallback(this)
                surfaceHolder!!.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
            }
            // Runs whether the camera opened now or will open later in surfaceCreated. Any
            // exception in this method is only printed.
            captureController!!.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * If the driver fails to open, this says so and returns without a DecodeHandler; manual entry
     * and the PDA scanner still work.
     */
    private fun initCamera() {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder)
        } catch (ioe: IOException) {
            CommonUtil.showToast(activity, "相机打开失败")
            return
        } catch (e: RuntimeException) {
            CommonUtil.showToast(activity, "相机打开失败")
            return
        }

        // A DecodeHandler is created only when none exists, which openCamera ensures by clearing
        // the field first.
        if (decodeHandler == null) {
            decodeHandler = DecodeHandler(this)
        }
    }

    /**
     * Decoding is stopped before the driver is released. The surface callback is removed only when
     * the surface is already gone.
     */
    private fun closeCamera() {
        if (decodeHandler != null) {
            decodeHandler!!.quit()
            decodeHandler = null
        }
        captureController!!.onPause()

        CameraManager.getInstance().closeDriver()

        if (!hasSurface) {
            val surfaceView = findViewById<SurfaceView>(R.id.preview_view)
            val surfaceHolder = surfaceView.holder
            surfaceHolder.removeCallback(this)
        }
    }

    fun getViewfinderView(): ViewfinderView {
        return findViewById<ViewfinderView>(R.id.viewfinder_view)
    }

    /**
     * Throws when no decoder exists, for example after closeCamera or after the driver failed to
     * open.
     */
    fun getDecodeHandler(): Handler {
        return decodeHandler!!
    }

    fun drawViewfinder() {
        (findViewById<ViewfinderView>(R.id.viewfinder_view)).drawViewfinder()
    }

    /**
     * Paired with onResume, so the camera driver is held only while the activity is in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        closeCamera()
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    /**
     * Matches the receiver registration in onCreate.
     */
    override fun onDestroy() {
        captureController!!.onDestroy()
        super.onDestroy()
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    /**
     * Guards against a second call opening the driver twice.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!hasSurface) {
            hasSurface = true
            initCamera()
        }
    }

    /**
     * Resetting this makes the next openCamera wait for surfaceCreated.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false

    }

    /**
     * With a saved delivery that has changes, back shows the save prompt and skips
     * super.onKeyDown, so the default back handling does not close the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!CommonUtil.isBlank(deliveryId)) {
                if (changed) {
                    confirmSaveBeforeExit()
                    return false
                } else {
                    return super.onKeyDown(keyCode, event)
                }
            } else {
                // For a new batch, the list JSON and postId are always returned to the caller,
                // whether or not anything changed.
                val intent = Intent()
                intent.putExtra("expressList", JsonUtil.toJson(orderList))
                intent.putExtra("postId", postId)
                setResult(Activity.RESULT_OK, intent)
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
