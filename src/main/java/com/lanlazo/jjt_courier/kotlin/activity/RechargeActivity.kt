/*
 * Lets the user top up a balance through WeChat Pay and shows the current balance. onResume
 * re-enables the pay button and fetches the balance each time the screen becomes visible. A tap
 * checks that an amount was entered, disables the button and calls startWechatPay. That method
 * asks the server to create an order for the amount in hundredths, turns a successful reply into a
 * PayReq and hands it to the WeChat SDK. Failure branches in the callback re-enable the button;
 * after a successful hand-off it stays disabled until onResume runs again.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class RechargeActivity : BaseActivity() {

    private val hostActivity: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rechaege)
        bindListeners()
    }

    private fun bindListeners() {
        // Input filtering is left to PopupHelper.bindDecimalFilter; only the blank case is checked
        // on tap.
        PopupHelper.bindDecimalFilter(findViewById(R.id.edittext_recharge_money))
        findViewById<ImageView>(R.id.imageview_recharge_return).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.textview_recharge).setOnClickListener {
            if (CommonUtil.isBlank(findViewById<EditText>(R.id.edittext_recharge_money).text.toString())) {
                CommonUtil.showToast(hostActivity, "请输入充值金额")
                return@setOnClickListener
            }
            // The button is disabled before the request, so further taps do nothing while the
            // order is being created.
            findViewById<TextView>(R.id.textview_recharge).isEnabled = false
            startWechatPay()
        }
    }

    fun loadBalance() {
        val httpUtils = HttpUtils()
        // Posts an empty parameter map. Only a reply whose result equals typeCodeOne and has a
        // non-null rsMap updates the balance text; any other result shows resultInfo as a toast.
        httpUtils.executePostByStream(
            hostActivity,
            AppConfig.ApiPaths.userGetPath,
            mapOf(),
            object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) {
                        val rs = result.rsMap
                        if (rs != null) {
                            findViewById<TextView>(R.id.recharge_tv_balance).text =
                                MapValues.getString(rs, "totalBalance")
                        }
                    } else {
                        CommonUtil.showToast(hostActivity, result.resultInfo)
                    }
                }
            })
    }


    fun startWechatPay() {
        val httpUtils = HttpUtils()

        // The amount is converted to hundredths in decimal, so it stays exact. For example, "5"
        // becomes "500" and "0.29" becomes "29" (in floating point it was "28.999999999999996").
        val feeNeedAmount = findViewById<EditText>(R.id.edittext_recharge_money)
            .text.toString().toBigDecimal().movePointRight(2)

        val requestParams: MutableMap<String, String> =
            mutableMapOf()
        requestParams["deviceType"] = "ANDROID"
        requestParams["payType"] = "WX"
        requestParams["fee"] = feeNeedAmount.toString()
        httpUtils.executePostByStream(
            hostActivity,
            AppConfig.ApiPaths.payCreatePath,
            requestParams,
            object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) {
                        val rs = result.rsMap
                        if (rs != null) {
                            try {
                                // Each PayReq field is copied from the reply map by its lowercase
                                // key; extData is a fixed string.
                                val req = PayReq()
                                req.appId = MapValues.getString(rs, "appid")
                                req.partnerId = MapValues.getString(rs, "partnerid");
                                req.prepayId = MapValues.getString(rs, "prepayid");
                                req.nonceStr = MapValues.getString(rs, "noncestr");
                                req.timeStamp = MapValues.getString(rs, "timestamp");
                                req.packageValue = MapValues.getString(rs, "package");
                                req.sign = MapValues.getString(rs, "sign")
                                req.extData = "app data";
                                Toast.makeText(hostActivity, "正在调起支付", Toast.LENGTH_SHORT)
                                    .show();
                                // The API object is created with the same appid that was placed in
                                // the request.
                                val msgApi = WXAPIFactory
                                    .createWXAPI(hostActivity, MapValues.getString(rs,"appid"))

                                // 发起微信支付请求
                                msgApi
                                    .sendReq(req);
                            } catch (e: Exception) {
                                // Any exception while building or sending the request re-enables
                                // the button and shows the exception message.
                                findViewById<TextView>(R.id.textview_recharge).isEnabled = true
                                Toast.makeText(
                                    hostActivity,
                                    "异常：" + e.message,
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        } else {
                            // A success code without a map re-enables the button but shows no
                            // message.
                            findViewById<TextView>(R.id.textview_recharge).isEnabled = true
                        }
                    } else {
                        findViewById<TextView>(R.id.textview_recharge).isEnabled = true
                        CommonUtil.showToast(hostActivity, result.resultInfo)

                    }
                }
            })

    }

    override fun onResume() {
        super.onResume()
        // This runs on first display and on every return, so the button is usable again after a
        // payment attempt and the balance is refreshed.
        findViewById<TextView>(R.id.textview_recharge).isEnabled = true
        loadBalance()
    }

}
