/*
 * Shows a paged, pull-to-refresh list of delivery records fetched with type "filter_wait_delivery"
 * and record_status "resolved", and opens DeliverRecordInfoActivity for a tapped row. onCreateView
 * reuses one inflated root view, and findViews must run before initViews because initViews uses
 * the lateinit views it sets. Refresh, a tap on the empty-state layout and onResume all reset
 * pageIndex to 1 and call loadData(false), while load-more calls loadData(true). The request
 * callback in loadData is where pageIndex, deliverRecords, the adapter and the empty-state layout
 * are updated.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverRecordAdapter
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

class DeliverAcceptFragment : Fragment() {
    /**
     * Kept across view recreation so the same inflated layout is reused instead of being inflated
     * again.
     */
    private var rootView: View?=null
    private lateinit var  adapter: DeliverRecordAdapter//简单列表适配器
    private val deliverRecords= mutableListOf<Map<String, String>>()//简单列表数据
    private lateinit var refreshListView:RefreshListView//刷新列表
    /**
     * Last page loaded successfully; it is reset to 1 by refresh and advanced by load-more only
     * after a successful response.
     */
    private var pageIndex = 1
    private var pageSize = 10
    private lateinit var noResultLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView==null){
            rootView =inflater?.inflate(R.layout.fragment_deliver_record, container, false)
        }
        // A View can have only one parent, so the reused root is detached from its old container
        // before it is returned, or attaching it again would throw.
        val parent = rootView?.parent as? ViewGroup
        parent?.removeView(rootView)
        // findViews must come first because initViews reads the lateinit fields it assigns.
        findViews(rootView!!)
        initViews()
        return rootView!!
    }

    fun findViews(view: View){
        refreshListView = view.findViewById(R.id.refreshlistview_deliverrecord_data) as RefreshListView
        noResultLayout = view.findViewById(R.id.linearlayout_deliverrecord_noresult) as LinearLayout
    }

    fun initViews(){

        adapter = DeliverRecordAdapter(activity,deliverRecords)
        refreshListView.setAdapter(adapter)
        refreshListView.enableLoadMore()
        refreshListView.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            // Load-more is turned off before the request so another page cannot be requested while
            // one is pending; the callback turns it back on whatever the outcome.
            override fun onLoadMore() { refreshListView.disableLoadMore();loadData(true) }
        })
        refreshListView.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() { pageIndex=1;loadData(false) }
        })

        refreshListView.setOnItemClickListener { adapterView, view, i, l ->

            val map = adapter.getItemMap(i - 1)//因为有一个头布局，所以要用i-1
            val intent = Intent(activity, DeliverRecordInfoActivity::class.java)
            intent.putExtra("deliveryId", MapValues.getString(map, "deliveryId"))
            intent.putExtra("orderNo",MapValues.getString(map,"orderNo"))
            startActivity(intent)
        }

        noResultLayout.setOnClickListener {
            pageIndex=1
            loadData(false)
        }
    }

    /***
     * 加载、发货记录的数据
     * @param loadMore Boolean 是否加载更多
     */
    fun loadData(loadMore: Boolean) {
        // Example: with pageIndex 2, load-more requests page 3 but leaves pageIndex at 2 until
        // that succeeds, so a failed request asks for page 3 again next time.
        var thisIndex = pageIndex
        if (loadMore) {
            thisIndex = pageIndex + 1
        }
        var param = mapOf(
                Pair("type", "filter_wait_delivery"),
                Pair("record_status","resolved"),//已发货
                Pair("post_name", ""),//驿站名称
                Pair("page_index", thisIndex.toString()),
                Pair("page_size", pageSize.toString())
        )
        val requestUtil = HttpUtils()
        requestUtil.executeGetByStream(
                activity, AppConfig.ApiPaths.deliveryListPath,
                param, object : ResultCallback {

            override fun onResult(result: ResultParams) {
                // Only a pull-to-refresh leaves the list in the refreshing state, so the header
                // reset and the success toast apply only then.
                if (refreshListView.state == RefreshListView.getStateRefreshing()) {//若为下拉刷新的话 刷新头部
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(this@DeliverAcceptFragment.activity, "刷新成功")
                    refreshListView.reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    @Suppress("UNCHECKED_CAST")
                    val list = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    if (loadMore) {
                        pageIndex = thisIndex //成功后才更新pageIndex
                    }
                    // On failure this branch is skipped, so the rows already shown stay in place.
                    if (pageIndex == 1) {//说明是刷新 刷新的时候清空数据
                        deliverRecords.clear()
                    }
                    if (list.size > 0) {
                        deliverRecords.addAll(list)//最末尾追加list数据
                    } else if (pageIndex > 1) {
                        CommonUtil.showToast(this@DeliverAcceptFragment.activity, "没有更多数据了~")
                    }
                    adapter.notifyDataSetChanged()
                } else {//请求数据失败
                    CommonUtil.showToast(this@DeliverAcceptFragment.activity, result.resultInfo)
                }
                // Runs after success and failure alike, so the empty-state layout always matches
                // deliverRecords.
                if(deliverRecords.size==0){//若无数据  显示无数据布局   否者  隐藏无数据布局
                    noResultLayout.visibility=View.VISIBLE
                }else{
                    noResultLayout.visibility=View.GONE
                }
                refreshListView.enableLoadMore()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Every return to the fragment reloads only the first page, dropping any extra pages
        // loaded earlier.
        pageIndex=1
        loadData(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
