/*
 * Displays one wallet record that the wallet list screen passes in as the JSON walletInfo extra.
 * showWalletInfo parses that JSON into a string map and fills the labels from its keys, choosing
 * captions by the sign of fee and by expenseType. When the extra is blank or does not parse,
 * nothing is filled in and the layout keeps its defaults.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.os.Bundle
import android.view.View
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import kotlinx.android.synthetic.main.activity_wallet_detail_info.*

class WalletDetailInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_detail_info)
        val mTitleActionBar: View = findViewById(R.id.title_action_bar)
        initHeadView(mTitleActionBar)
        showWalletInfo()
    }

    private fun showWalletInfo() {
        titleText?.text = resources.getString(R.string.wallet_detail_info)
        val info = intent.getStringExtra("walletInfo")
        if (!CommonUtil.isBlank(info)) {
            val map: Map<String, String>? = JsonUtil.parseMap(info)
            if (null != map) {
                val fee = MapValues.getString(map, "fee")
                // A minus sign anywhere in fee marks money going out, and both signs are then
                // stripped for display: fee "-12.50" gets the cost caption and shows "12.50元",
                // while "+3" gets the income caption and shows "3元".
                if (fee.contains("-")) {
                    textview_walletdetailinfo_cost_type.text = resources.getString(R.string.cost_money)
                } else {
                    textview_walletdetailinfo_cost_type.text = resources.getString(R.string.into_money)
                }
                textview_walletdetailinfo_cost.text = fee.replace("-", "").replace("+", "") + "元"
                textview_walletdetailinfo_type.text = MapValues.getString(map, "expenseTypeText")
                textview_walletdetailinfo_date.text = MapValues.getString(map, "tradeTime")
                textview_walletdetailinfo_money.text = MapValues.getString(map, "balance") + "元"
                // expenseType decides what fills the number row: orderNo for send and refund,
                // remark for "5" and "6", nothing for reward, and tradeOrderNo for any other
                // value.
                val expenseType: String = MapValues.getString(map, "expenseType")
                if ("send" == expenseType || "refund" == expenseType) {
                    textview_walletdetailinfo_number_title.text = resources.getString(R.string.cost_no)
                    textview_walletdetailinfo_number.text = MapValues.getString(map, "orderNo")
                } else if ("5" == expenseType || "6" == expenseType) {
                    textview_walletdetailinfo_number_title.text = resources.getString(R.string.remark)
                    textview_walletdetailinfo_number.text = MapValues.getString(map, "remark")
                } else if ("reward" == expenseType) {
                    // Hiding the whole row leaves its title and value unset for reward records.
                    linearlayout_walletdetailinfo_number.visibility = View.GONE
                } else {
                    textview_walletdetailinfo_number_title.text = resources.getString(R.string.cost_number)
                    textview_walletdetailinfo_number.text = MapValues.getString(map, "tradeOrderNo")
                }
                // Only types "8", "9" and "7" show a status line; every other type hides it.
                if ("8" == expenseType || "9" == expenseType) {
                    val status: String = MapValues.getString(map, "status")
                    textview_walletdetailinfo_deal.visibility = View.VISIBLE
                    // A status of "1" also reveals the in-progress icon, and any unmatched status
                    // falls through to "未知".
                    if ("1" == status) {
                        textview_walletdetailinfo_deal.text = "处理中"
                        wallet_detail_info_iv_deal.visibility = View.VISIBLE
                    } else if ("2" == status) {
                        textview_walletdetailinfo_deal.text = "成功"
                        textview_walletdetailinfo_deal.setTextColor(resources.getColor(R.color.green_278000))
                    } else if ("3" == status) {
                        textview_walletdetailinfo_deal.text = "失败"
                    } else {
                        textview_walletdetailinfo_deal.text = "未知"
                    }
                } else if ("7" == expenseType) {
                    val status: String = MapValues.getString(map, "status")
                    textview_walletdetailinfo_deal.visibility = View.VISIBLE
                    // Red is set before the status check, so every outcome starts red and only the
                    // success branch overrides it with green.
                    textview_walletdetailinfo_deal.setTextColor(resources.getColor(R.color.red_FF0000))
                    if ("1" == status) {
                        textview_walletdetailinfo_deal.text = "处理中"
                        wallet_detail_info_iv_deal.visibility = View.VISIBLE
                    } else if ("2" == status) {
                        textview_walletdetailinfo_deal.text = "失败"
                    } else if ("3" == status) {
                        textview_walletdetailinfo_deal.text = "成功"
                        textview_walletdetailinfo_deal.setTextColor(resources.getColor(R.color.green_278000))
                    } else {
                        textview_walletdetailinfo_deal.text = "未知"
                    }
                } else {
                    textview_walletdetailinfo_deal.visibility = View.GONE
                }
            }
        }
    }

}
