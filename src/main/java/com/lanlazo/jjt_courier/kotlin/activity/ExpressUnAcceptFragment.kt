/*
 * Shows a paged list of orders with status 1 in a RefreshListView, with pull-to-refresh, load-more
 * and an empty-state layout. onCreateView reuses one inflated view, and onResume restarts from
 * page 1. Every load goes through loadData. Its callback copies the returned rows into dataList,
 * which the adapter displays, and it advances pageNum and turns load-more back on. Tapping a row
 * opens ExpressInfoActivity with that row's orderId and the type unAccept.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.ExpressListAdapter
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

class ExpressUnAcceptFragment : Fragment() {
    //列表
    private lateinit var listView: RefreshListView//包装后的ListView
    private lateinit var noResultLayout: LinearLayout//无数据时显示的底图
    private lateinit var adapter: ExpressListAdapter
    private var rootView: View? = null
    /**
     * Handed to the adapter once; loadData clears it and appends to it in place, then notifies the
     * adapter.
     */
    private val dataList = ArrayList<MutableMap<String, String>>()//初始数据

    /**
     * Last page loaded successfully; a load-more asks for pageNum + 1, so after page 2 it asks for
     * page 3.
     */
    private var pageNum = 1
    private var pageSize = 10

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_express, container, false)
        }
        // The cached view may still be attached to its old container, and a view can have only one
        // parent.
        val parent = rootView?.parent
        (parent as? ViewGroup)?.removeView(rootView)
        val view = rootView!!
        bindViews(view)
        initListView()
        return rootView!!
    }

    /**
     * 绑定视图
     * */
    fun bindViews(view: View) {
        listView = view.findViewById(R.id.refreshlistview_task_data) as RefreshListView
        noResultLayout = view.findViewById(R.id.linearlayout_task_noresult) as LinearLayout
    }

    /**
     * 列表初始化
     * */
    fun initListView() {
        adapter = ExpressListAdapter(activity, dataList)
        listView.adapter = adapter
        listView.enableLoadMore()
        listView.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more stays off while its request is pending and is turned back on at the
                // end of the callback whatever the outcome, so a second load-more cannot start
                // before the first reply.
                listView.disableLoadMore()
                loadData(true)
            }
        })
        listView.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                loadData(false)//下拉刷新
            }
        })
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            //跳转物流信息页面
            val intent = Intent(activity, ExpressInfoActivity::class.java)
            // The record is read one index below the clicked position, so a tap at position 1
            // opens the orderId of record 0.
            intent.putExtra("orderId", MapValues.getString(adapter.getRecord(position - 1), "orderId"))
            intent.putExtra("type", "unAccept")
            activity.startActivity(intent)
        }
        noResultLayout.setOnClickListener{
            // Tapping the empty-state view retries from the first page.
            pageNum=1
            loadData(false)
        }
    }

    /**
     * 对列表加载数据
     * @param loadMore boolean 是否是加载更多,false为下拉刷新
     * */
    fun loadData(loadMore: Boolean) {
        // The next page is worked out locally; any other load asks for page 1. pageNum only
        // changes in the success branch, so a failed load-more asks for the same page again and a
        // failed refresh leaves the pages shown as they were.
        var currentPageNum = 1
        if (loadMore) {
            currentPageNum = pageNum + 1
        }
        val params = mutableMapOf("pageNum" to currentPageNum.toString(), "pageSize" to pageSize.toString(), "status" to "1")

        val httpUtils = HttpUtils()
        httpUtils.executePostByStream(activity, AppConfig.ApiPaths.expressOrderListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // A pull-to-refresh is ended whether or not the load worked; the success toast
                // appears only for a result equal to typeCodeOne.
                if (listView.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    listView.reset()
                }

                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    // This local list shadows the field, so the field is reached through
                    // this@ExpressUnAcceptFragment below.
                    val dataList = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    if (!loadMore || dataList.size > 0) {//加载更多=页数+1
                        // An empty page leaves pageNum, so it is asked for again later.
                        pageNum = currentPageNum
                    }
                    // A load-more always asks for a page of at least 2, so only a reload of page 1
                    // replaces the list.
                    if (currentPageNum == 1) {
                        this@ExpressUnAcceptFragment.dataList.clear()
                    }
                    // Example: with pageNum 3, a load-more asks for page 4. An empty reply keeps
                    // pageNum at 3, adds nothing and shows the no-more toast, and the next
                    // load-more asks for page 4 again. An empty page 1 shows no toast and leaves
                    // the list cleared.
                    if (dataList.size > 0) {
                        this@ExpressUnAcceptFragment.dataList.addAll(dataList)
                    }else if(currentPageNum>1){
                        CommonUtil.showToast(activity,"没有更多数据了~")
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    // On failure the server's resultInfo is shown and dataList is left as it was.
                    CommonUtil.showToast(activity, result.resultInfo)
                }

                // The empty-state layout follows dataList after every reply. A failed first load
                // with nothing shown displays it, while a failed load with rows already present
                // keeps it hidden.
                if (this@ExpressUnAcceptFragment.dataList.size == 0) {
                    noResultLayout.visibility = View.VISIBLE
                } else {
                    noResultLayout.visibility = View.GONE
                }
                listView.enableLoadMore()
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // Each resume restarts from page 1, so the list reloads on first display and whenever the
        // fragment returns, for example after ExpressInfoActivity closes.
        pageNum = 1
        loadData(false)
    }
}
