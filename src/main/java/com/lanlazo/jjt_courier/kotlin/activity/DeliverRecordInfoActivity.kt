/*
 * Shows a paged, pull-to-refresh list of delivery detail rows for the deliveryId and orderNo
 * extras of the launching activity, together with a count and fee summary. setupViews wires the
 * adapter and list listeners and loads the first page. loadData fetches a page, merges it into
 * dataList and, on success, calls loadStatistics, which fetches a unit price and totals the fees
 * over the rows held. A row's adapter callback leads to cancelDelivery, which asks for
 * confirmation in a popup, posts a revoke and reloads from page 1 on success.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverRecordInfoAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.callback.ValueCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import kotlinx.android.synthetic.main.activity_deliver_recordinfo.*

class DeliverRecordInfoActivity : BaseActivity() {

    // Holds dataList by reference, so rows that loadData adds or clears appear after
    // notifyDataSetChanged.
    private var adapter: DeliverRecordInfoAdapter? = null

    private var dataList = mutableListOf<Map<String, String>>()
    // The last page that loaded successfully. A load-more asks for the page after it, and the
    // value changes only when a reply succeeds.
    private var pageIndex = 1
    private var pageSize = 10
    private val activity: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deliver_recordinfo)
        initHeadView(findViewById(R.id.title_action_bar))
        setupViews()
    }

    fun setupViews() {
        titleText?.text = getResources().getString(R.string.deliver_record)

        // The callback value is a row map, and its orderId and deliveryId go to cancelDelivery.
        adapter = DeliverRecordInfoAdapter(activity,dataList,object :ValueCallback{
            override fun onValue(v: Any?) {
                v as Map<String,String>
                cancelDelivery(MapValues.getString(v, "orderId"), MapValues.getString(v, "deliveryId"))
            }

        })
        refreshlistview_deliverrecordinfo_data.setAdapter(adapter)

        refreshlistview_deliverrecordinfo_data.enableLoadMore()
        refreshlistview_deliverrecordinfo_data.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more stays off while a page request is pending and is turned back on at the
                // end of every reply, success or not, so one scroll cannot send repeated requests.
                refreshlistview_deliverrecordinfo_data.disableLoadMore()
                loadData(true)
            }
        })
        refreshlistview_deliverrecordinfo_data.setOnRefreshListener(object :RefreshListView.OnRefreshListener{
            override fun onRefresh() {
                // The list is cleared only when the page 1 reply succeeds, so the old rows stay
                // visible if the refresh fails.
                pageIndex = 1
                loadData(false)
            }

        })

        loadData(false)
    }

    // For example, with pageIndex 2, loadData(true) asks for page 3 and loadData(false) asks for
    // page 2. Refresh and revoke set pageIndex to 1 first, so false then means page 1.
    fun loadData(isLoadMore: Boolean) {
        var page = pageIndex
        if (isLoadMore) {
            page++
        }
        val params = mapOf(
                "delivery_id" to CommonUtil.getActivityExtra(activity, "deliveryId"),
                "order_no" to CommonUtil.getActivityExtra(activity, "orderNo"),
                "page_index" to page.toString(),
                "page_size" to pageSize.toString())
        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.deliveryDetailListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // The refreshing state is cleared whatever the outcome, but the success toast
                // shows only when result matches typeCodeOne.
                if (refreshlistview_deliverrecordinfo_data.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    refreshlistview_deliverrecordinfo_data.reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == (result.result)) {
                    val dataResult = result.rsMap["dataList"] as ArrayList<MutableMap<String,String>>
                    // The page this reply is for, so a refresh answered after a pending
                    // load-more still starts again at page 1.
                    pageIndex = page
                    if (pageIndex == 1) {
                        dataList.clear()
                    }
                    // An empty later page leaves the rows as they are and shows a toast. An empty
                    // page 1 leaves the list empty, which shows the no-result layout below.
                    if (dataResult.size > 0) {
                        dataList.addAll(dataResult)
                    } else if (pageIndex > 1) {
                        CommonUtil.showToast(activity, "没有更多数据了~")
                    }
                    adapter!!.notifyDataSetChanged()
                    // The totals are fetched again after each successful page, so they follow the
                    // rows loaded so far.
                    loadStatistics()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                // The no-result view depends on the rows held rather than on this reply, so a
                // failed load-more keeps the earlier rows visible.
                if (dataList.size == 0) {
                    linearlayout_deliverrecordinfo_noresult.setVisibility(View.VISIBLE)
                } else {
                    linearlayout_deliverrecordinfo_noresult.setVisibility(View.GONE)
                }
                refreshlistview_deliverrecordinfo_data.enableLoadMore()
            }

        })
    }

    fun cancelDelivery(orderId:String, deliveryId:String) {
        // Nothing is sent until the popup calls onStart, and onFinish does nothing.
        PopupHelper.showConfirmPopup(activity, "确定撤回？", object : RequestListener {
            override fun onStart() {
                val params = mapOf(
                        "order_id" to orderId,
                        "delivery_id" to deliveryId)
                HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.orderRevokePath, params, object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        if (AppConfig.AppSettings.typeCodeOne == (result.result)) {
                            CommonUtil.showToast(activity, "撤回成功")
                            // The list reloads from page 1, and through loadData this also
                            // refreshes the totals.
                            pageIndex = 1
                            loadData(false)
                        } else {
                            CommonUtil.showToast(activity, result.resultInfo)
                        }
                    }

                })
            }

            override fun onFinish() {
            }

        })
    }

    // Runs only after a successful loadData. The count shown is the number of rows in dataList,
    // not a server total. If the price request fails, the count and fee keep their previous text.
    fun loadStatistics() {
        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.deliveryPricePath, mapOf(), object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == (result.result)) {
                    val dataResult = result.rsMap
                    textview_deliverrecordinfo_count.text = dataList.size.toString()
                    val unitPrice = MapValues.getDouble(dataResult, "unitPrice")
                    var fees = 0.0
                    // revoked and refused deliveries are not charged
                    dataList.forEach {
                        // For example, with unitPrice 3.0 and three rows of which one has status
                        // refuse, fees ends at 6.0.
                        fees = if ("revoke" == MapValues.getString(it, "status") || "refuse" == MapValues.getString(it, "status")) {
                            fees
                        } else {
                            fees + unitPrice
                        }
                    }
                    textview_deliverrecordinfo_fee.text = fees.toString()
                }

            }

        })
    }
}
