/*
 * Shows one parcel order's details and lets the courier edit the receiver, resend the pickup code,
 * request or cancel a return, and dial the listed phone numbers. onCreate sets the layout and
 * calls initViews, which wires the click handlers and then calls loadExpressInfo to fetch the
 * order into orderInfo and render it. Each action posts to a server path through HttpUtils with a
 * ResultCallback. A successful receiver edit, return request or return cancellation reloads the
 * details, so the screen follows the server's state. orderInfo starts empty, so the edit and
 * resend buttons do nothing until a load has filled it.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.util.Validator
import kotlinx.android.synthetic.main.activity_express_info.*

class ExpressInfoActivity : BaseActivity() {
    // Alias of this for use inside the anonymous callbacks, where this would refer to the callback
    // object instead of the activity.
    private val activity: Activity = this
    // Empty until initViews reads the "orderId" extra; every request below sends this value.
    private var orderId = ""
    // Last successful detail response, replaced as a whole on each load; while empty it blocks the
    // edit and resend actions.
    private var orderInfo: Map<String, Any?> = HashMap()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_info)
        // initHeadView runs before initViews, which sets the title through titleText; the safe
        // call there skips the title if titleText is null.
        val titleBar = findViewById<View>(R.id.title_action_bar)
        initHeadView(titleBar)
        initViews()
    }

    //初始化
    fun initViews() {
        titleText?.text = resources.getString(R.string.express_info)
        // Read before loadExpressInfo runs at the end of this method, which needs it for its
        // request.
        orderId = CommonUtil.getActivityExtra(activity, "orderId")
        textview_expressinfo_edit_express.setOnClickListener {
            // orderInfo is empty until a load succeeds, so taps before that are ignored.
            if (orderInfo.size > 0) {
                showEditPopup()
            }
        }
        textview_expressinfo_resend_no.setOnClickListener {
            if (orderInfo.size > 0) {
                resendCode()
            }
        }
        textview_expressinfo_express_back.setOnClickListener {
            // loadExpressInfo sets this tag together with the label: "apply_back" means a return
            // is pending, so the tap cancels it; any other tag, such as "wait_receive", requests a
            // return.
            if ("apply_back" == textview_expressinfo_express_back.tag.toString()) {
                cancelBack()
            } else {
                requestBack()
            }
        }
        textview_expressinfo_stationtel.setOnClickListener {
            // A blank number is not dialed.
            if (!CommonUtil.isBlank(textview_expressinfo_stationtel.text.toString())) {
                dialPhone(textview_expressinfo_stationtel.text.toString())
            }
        }
        textview_expressinfo_accept_tel.setOnClickListener {
            if (!CommonUtil.isBlank(textview_expressinfo_accept_tel.text.toString())) {
                dialPhone(textview_expressinfo_accept_tel.text.toString())
            }
        }
        // Loading starts only after all listeners are attached.
        loadExpressInfo()
    }

    //获取快递单信息
    fun loadExpressInfo() {
        val params = mapOf("orderId" to orderId)
        HttpUtils().executePostByStream(this, AppConfig.ApiPaths.expressOrderDetailPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // The call counts as successful only when the result code equals typeCodeOne;
                // otherwise the server's message is shown as a toast.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    orderInfo = result.rsMap
                    // An empty map leaves every view as it was.
                    if (orderInfo.isNotEmpty()) {
                        textview_expressinfo_stationname.text = MapValues.getString(orderInfo, "postName")
                        textview_expressinfo_stationtel.text = MapValues.getString(orderInfo, "phone")
                        textview_expressinfo_no.text = MapValues.getString(orderInfo, "orderNo")
                        textview_expressinfo_accept_tel.text = MapValues.getString(orderInfo, "receiverPhone")
                        val libraryNo = MapValues.getString(orderInfo, "libraryNo")
                        val buildNo = MapValues.getString(orderInfo, "buildingNo")
                        val roomNo = MapValues.getString(orderInfo, "roomNo")
                        // Slash and hash are added only for non-blank parts, e.g. "A3", "5", "201"
                        // gives "A3/5#201", and a blank building gives "A3#201".
                        textview_expressinfo_seat_no.text = libraryNo + (if (!CommonUtil.isBlank(buildNo)) "/$buildNo" else buildNo) + (if (!CommonUtil.isBlank(roomNo)) "#$roomNo" else roomNo)
                        textview_expressinfo_deliver_date.text = MapValues.getString(orderInfo, "receiveTime")
                        textview_expressinfo_accept_date.text = MapValues.getString(orderInfo, "fetchTime")
                        val statusText = MapValues.getString(orderInfo, "statusText")
                        val status = MapValues.getString(orderInfo, "status")
                        // Only these two statuses set the return button's label, tag and
                        // visibility.
                        if ("apply_back" == status) {
                            textview_expressinfo_express_back.text = "取消退件"
                            textview_expressinfo_express_back.tag = "apply_back"
                            textview_expressinfo_express_back.visibility = View.VISIBLE
                        } else if ("wait_sign" == status) {
                            textview_expressinfo_express_back.text = "申请退件"
                            textview_expressinfo_express_back.tag = "wait_receive"
                            textview_expressinfo_express_back.visibility = View.VISIBLE
                        }
                        // Signed or returned orders can no longer be edited or have their code
                        // resent; every other status shows both buttons.
                        if ("sign" == status || "back" == status) {
                            textview_expressinfo_edit_express.visibility = View.GONE
                            textview_expressinfo_resend_no.visibility = View.GONE
                        } else {
                            textview_expressinfo_edit_express.visibility = View.VISIBLE
                            textview_expressinfo_resend_no.visibility = View.VISIBLE
                        }
                        // The overdue text is checked before status, except for a signed or
                        // returned order, whose branch also shows its fetch or return time.
                        if ("已逾期" == statusText && "sign" != status && "back" != status) {
                            imageview_expressinfo_status.setImageResource(R.mipmap.list_icon_notice_yyq)
                        } else if ("sign" == status) {
                            imageview_expressinfo_status.setImageResource(R.mipmap.list_icon_notice_yqs)
                            relativelayout_expressinfo_accept_date.visibility = View.VISIBLE
                        } else if ("apply_back" == status) {
                            imageview_expressinfo_status.setImageResource(R.mipmap.list_icon_notice_dtj)
                        } else if ("back" == status) {
                            imageview_expressinfo_status.setImageResource(R.mipmap.list_icon_notice_ytj)
                            textview_expressinfo_accept_date_title.text = "退件时间"
                            relativelayout_expressinfo_accept_date.visibility = View.VISIBLE
                        } else {
                            // Any other status, including wait_sign when not overdue, gets this
                            // icon.
                            imageview_expressinfo_status.setImageResource(R.mipmap.list_icon_notice_wqs)
                        }
                    }
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    //修改收货人信息
    fun updateReceiver(tel: String, buildNo: String, roomNo: String) {
        // These keys are snake_case, unlike the "orderId" key used by the other requests.
        val params = mapOf("receiver_phone" to tel, "building_no" to buildNo, "room_no" to roomNo, "order_id" to orderId)
        HttpUtils().executePostByStream(this, AppConfig.ApiPaths.updateOrderInfoPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    CommonUtil.showToast(activity, "修改成功")
                    // The reload is asynchronous, so the new phone number shows at once and is
                    // then overwritten by the fresh response.
                    loadExpressInfo()
                    textview_expressinfo_accept_tel.text = tel
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    //重发取件码
    fun resendCode() {
        // The request is placed in onStart of the listener handed to the confirm popup; onFinish
        // does nothing.
        PopupHelper.showConfirmPopup(activity, "是否重发取件码？", object : RequestListener {
            override fun onStart() {
                val params = mapOf("orderId" to orderId)
                HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.sendFetchCodePath, params, object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        if (AppConfig.AppSettings.typeCodeOne == result.result) {
                            CommonUtil.showToast(activity, "重发成功")
                        } else {
                            CommonUtil.showToast(activity, result.resultInfo)
                        }
                    }
                })
            }

            // Nothing to clean up after the confirm popup closes.
            override fun onFinish() {}
        })
    }

    //申请退件
    fun requestBack() {
        // Same confirm-then-post flow as resendCode, but on success the details are reloaded,
        // which moves the button into its cancel state.
        PopupHelper.showConfirmPopup(activity, "是否要退件？", object : RequestListener {
            override fun onStart() {
                val params = mapOf("orderId" to orderId)
                HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.applyBackOrderPath, params, object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        if (AppConfig.AppSettings.typeCodeOne == result.result) {
                            loadExpressInfo()
                        }
                        // The server's message is shown whether the request succeeded or failed.
                        CommonUtil.showToast(activity, result.resultInfo)
                    }
                })
            }

            override fun onFinish() {}
        })
    }

    //取消退件
    fun cancelBack() {
        // Mirrors requestBack on the cancel path; a successful cancel reloads the order, which
        // sets the button back to its request state.
        PopupHelper.showConfirmPopup(activity, "是否取消退件？", object : RequestListener {
            override fun onStart() {
                val params = mapOf("orderId" to orderId)
                HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.cancelBackOrderPath, params, object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        if (AppConfig.AppSettings.typeCodeOne == result.result) {
                            loadExpressInfo()
                        }
                        // Shown on both success and failure, as in requestBack.
                        CommonUtil.showToast(activity, result.resultInfo)
                    }
                })
            }

            override fun onFinish() {}
        })
    }

    //显示编辑面板
    fun showEditPopup() {
        // The keyboard is requested before the popup is built, so the phone field can take input
        // once it gains focus.
        CommonUtil.showKeyboard(activity)
        // With a null root the attachToRoot flag has no effect; the inflated view becomes the
        // popup content.
        val contentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_scan, null, true)
        val etNo = contentView.findViewById(R.id.popupwindow_scan_et_no) as EditText
        val etTel = contentView.findViewById(R.id.popupwindow_scan_et_tel) as EditText
        val etAddress = contentView.findViewById(R.id.popupwindow_scan_et_address) as EditText
        val etAddressDetail = contentView.findViewById(R.id.popupwindow_scan_et_address_detail) as EditText
        val tvSure = contentView.findViewById(R.id.popupwindow_scan_tv_sure) as TextView
        val tvCancel = contentView.findViewById(R.id.popupwindow_scan_tv_cancel) as TextView
        val ivClear = contentView.findViewById(R.id.popupwindow_scan_iv_tel_clear) as ImageView
        // Full-screen and focusable, so the EditTexts inside can receive keyboard input.
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        // Resizes the popup when the keyboard opens, so the fields are not covered by it.
        popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // A background is set so that outside touches can dismiss the popup.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        // The popup was just created, so this check always passes.
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
        }
        PopupHelper.bindClearIcon(etTel, ivClear)
        // The order number is shown but not editable; only phone, building and room are sent.
        etNo.isEnabled = false
        etTel.isFocusable = true
        etTel.isFocusableInTouchMode = true
        etTel.requestFocus()
        etNo.setText(MapValues.getString(orderInfo, "orderNo"))
        etTel.setText(MapValues.getString(orderInfo, "receiverPhone"))
        // Puts the cursor after the prefilled number.
        etTel.setSelection(etTel.length())
        etAddress.setText(MapValues.getString(orderInfo, "buildingNo"))
        etAddressDetail.setText(MapValues.getString(orderInfo, "roomNo"))
        tvSure.setOnClickListener {
            // Blank is checked before format; only a non-blank, valid number reaches
            // updateReceiver, and the popup closes without waiting for the server's answer.
            if (CommonUtil.isBlank(etTel.text.toString())) {
                CommonUtil.showToast(activity, "请输入手机号")
            } else if (!Validator.isPhoneNumber(etTel.text.toString())) {
                CommonUtil.showToast(activity, "请输入正确的手机号")
            } else {
                updateReceiver(etTel.text.toString(), etAddress.text.toString(), etAddressDetail.text.toString())
                popupWindow.dismiss()
            }
        }
        // Cancel closes the popup without sending anything.
        tvCancel.setOnClickListener(PopupDismissListener(popupWindow))
    }

    //拨打电话
    fun dialPhone(tel: String) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
        // The dialer is started in a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    //关闭面板
    private class PopupDismissListener(private val popupWindow: PopupWindow): View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
        }
    }

}
