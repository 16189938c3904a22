/*
 * Shows the courier's wallet balance and links to the recharge and detail screens. The activity is
 * its own click listener: bindClickListeners registers it on three views and onClick routes by
 * view id. The balance is fetched in onResume, so it is reloaded each time the screen returns to
 * the foreground, including after coming back from recharge.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues

class WalletActivity: BaseActivity(),View.OnClickListener {
    private val activity: Activity = this@WalletActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
           bindClickListeners()
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.imageview_wallet_return)
                .setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relativelayout_wallet_recharge)
                .setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relativelayout_wallet_detail)
                .setOnClickListener(this)
    }

    /**
     * Posts with no parameters. On a typeCodeOne result it shows the totalBalance value from
     * rsMap, leaving the text unchanged when rsMap is null; any other result shows the server's
     * message as a toast.
     */
    fun loadBalance() {
        HttpUtils().executePostByStream(activity,
                AppConfig.ApiPaths.userGetPath,
                emptyMap(),
                object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        if (AppConfig.AppSettings.typeCodeOne == result.result) {
                            val rsMap = result.rsMap
                            if (rsMap != null) {
                                val tvBalance = findViewById<TextView>(R.id.wallet_tv_balance)
                                tvBalance.text = MapValues.getString(rsMap, "totalBalance")
                            }
                        } else {
                            CommonUtil.showToast(activity, result.resultInfo)
                        }
                    }
                })

    }

   /**
    * Only the three ids registered in bindClickListeners reach here; any other id falls through
    * the when and is ignored.
    */
   override fun onClick(v:View) {
        when (v.id) {
            R.id.imageview_wallet_return ->
               finish()
            R.id.relativelayout_wallet_recharge ->
                //直接进入充值界面
                startActivity(Intent(activity, RechargeActivity::class.java))

            R.id.relativelayout_wallet_detail ->
                //进入钱包明细界面
                startActivity(Intent(activity, WalletDetailActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadBalance()
    }
}
