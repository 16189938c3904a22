/*
 * Shows a paged, pull-to-refresh list of express orders requested with status "3", and opens
 * ExpressInfoActivity for a tapped order. The inflated root view is cached and reused across view
 * re-creation, while setupList binds a new adapter to the same orderList each time. All data goes
 * through loadData. Refresh, tapping the empty-state layout and onResume all reset pageNum to 1.
 * Load-more asks for the next page and advances pageNum only when that request succeeds.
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

class ExpressAcceptFragment : Fragment() {

	/** 页面根视图  */
	private var rootView: View? = null
	/** 无数据提示页面  */
	private var noResultLayout: LinearLayout? = null
	private var listView: RefreshListView? = null
	private var adapter: ExpressListAdapter? = null

	/** 订单数据  */
	private var orderList: MutableList<Map<String, String>> = ArrayList()
	/** 页码  */
	private var pageNum = 1
	/** 页面显示条数  */
	private var pageSize = 10

	override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		if (rootView == null) {
			rootView = inflater?.inflate(R.layout.fragment_express, container, false)
		}

		// A reused rootView may still be attached to an earlier container, so it is detached
		// first. Returning a view that already has a parent would make the framework throw.
		val parent = rootView?.parent as? ViewGroup
		parent?.removeView(rootView)

		bindViews(rootView!!)
		setupList()
		return rootView!!
	}

	fun bindViews(view: View) {
		listView = view.findViewById<View>(R.id.refreshlistview_task_data) as RefreshListView
		noResultLayout = view.findViewById<View>(R.id.linearlayout_task_noresult) as LinearLayout
	}

	fun setupList() {

		adapter = ExpressListAdapter(activity!!, orderList)
		listView!!.setAdapter(adapter)
		listView!!.enableLoadMore()
		listView!!.setQueryPageListener( object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                loadData(true)
            }
        })

		listView!!.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                pageNum = 1
                loadData(false)
            }
        })

		listView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(activity, ExpressInfoActivity::class.java)
                // The click position is reduced by one before the record lookup, so position 1
                // maps to record 0.
                intent.putExtra("orderId", MapValues.getString(adapter!!.getRecord(position - 1), "orderId"))
                activity!!.startActivity(intent)
            }
        })

		noResultLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pageNum = 1
                loadData(false)
            }
        })
	}

	/**
	 * 加载数据
	 * @param isLoadMore 是否为 滚动加载分页数据
	 */
	fun loadData(isLoadMore: Boolean) {
		var page = pageNum
		// page is a local copy. A load-more from pageNum 2 requests page 3, and pageNum becomes 3
		// only if the response succeeds, so a failed load retries the same page.
		if (isLoadMore) page++
		val map = mapOf("pageNum" to page.toString(),
				"pageSize" to pageSize.toString(),
				"status" to "3")
		val utils = HttpUtils()
		utils.executePostByStream(activity!!, AppConfig.ApiPaths.expressOrderListPath, map, object : ResultCallback {

            override fun onResult(result: ResultParams) {
                // Any response ends the refreshing state. The refresh-success toast appears only
                // when result.result matches typeCodeOne.
                if (listView!!.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "\u5237\u65b0\u6210\u529f")
                    listView!!.reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val list = result.rsMap.get("dataList") as ArrayList<MutableMap<String, String>>
                    if (isLoadMore) {
                        pageNum = page
                    }
                    // After a refresh or onResume pageNum is 1, so old rows are cleared before the
                    // first page is added. An empty page beyond the first only shows a toast.
                    if (pageNum == 1) {
                        orderList.clear()
                    }
                    if (list.size > 0) {
                        orderList.addAll(list)
                    } else if (pageNum > 1) {
                        CommonUtil.showToast(activity, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86~")
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                // This runs after both success and failure, so a failed first load with no rows
                // shows the empty layout, which can be tapped to retry.
                if (orderList.size == 0) {
                    noResultLayout!!.setVisibility(View.VISIBLE)
                } else {
                    noResultLayout!!.setVisibility(View.GONE)
                }
            }
        })
	}

	override fun onResume() {
		super.onResume()
		// Every resume reloads page 1, which replaces the list contents on success.
		pageNum = 1
		loadData(false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

}
