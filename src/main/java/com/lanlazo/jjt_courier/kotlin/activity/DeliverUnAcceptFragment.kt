/*
 * Shows delivery records with the wait_receive status in a pull-to-refresh list loaded page by
 * page. onCreateView inflates the layout once, reuses it afterwards, then runs initViews and
 * setupList. setupList puts the adapter over dataList and routes pull-down, load-more and
 * empty-panel taps into loadData, whose callback merges each page into dataList. onResume reloads
 * from page 1, which also gives the first load.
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
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverRecordAdapter
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

/**
 *
 * @des 派送记录未揽收 Fragment 组件
 */

class DeliverUnAcceptFragment : Fragment() {

    /**
     * Kept across view recreation so the layout is inflated once per fragment instance;
     * onDestroyView does not clear it.
     */
    private var rootView: View? = null

    /**
     * 滚动加载listView
     */
    private var listView: RefreshListView? = null

    /**
     * 无结果布局
     */
    private var noResultLayout: LinearLayout? = null

    /**
     * 滚动加载适配器
     */
    private var adapter: DeliverRecordAdapter? = null

    /**
     * 派送单信息集合
     */
    private val dataList: MutableList<Map<String, String>> = mutableListOf()

    /**
     * 页数
     */
    private var pageIndex = 1

    /**
     * 页大小
     */
    private var pageSize = 10

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_deliver_record, container, false)
        }
        // 视图已有父容器时先将其移除
        val parent = rootView?.parent as? ViewGroup
        // A view can have only one parent, and a reused rootView may still be attached to the old
        // container, so adding it again would fail.
        parent?.removeView(rootView)

        // These run on every onCreateView, rebuilding the adapter and listeners over the same
        // dataList, so rows already loaded are kept.
        initViews(rootView!!)
        setupList()
        return rootView!!
    }

    fun initViews(view: View){
        listView = view.findViewById<View>(R.id.refreshlistview_deliverrecord_data) as RefreshListView
        noResultLayout = view.findViewById<View>(R.id.linearlayout_deliverrecord_noresult) as LinearLayout
    }

    /**
     * 初始化数据源
     */
    fun setupList(){
        // 送货记录Adapter
        adapter = DeliverRecordAdapter(activity, dataList)
        listView!!.adapter = adapter
        listView!!.enableLoadMore()

        // 设置查询分页监听
        listView!!.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more stays off until this request's callback turns it back on, after a
                // success or an error.
                listView!!.disableLoadMore()
                // 查询数据
                loadData(true)
            }
        })

        // 设置下拉刷新监听器
        listView!!.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                pageIndex = 1
                // 查询数据
                loadData(false)
            }
        })

        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 派送记录Map
                val infoMap = adapter!!.getItemMap(position - 1)
                // 准备跳转至 派送记录详情
                val intent = Intent(activity, DeliverRecordInfoActivity::class.java)
                intent.putExtra("deliveryId", MapValues.getString(infoMap, "deliveryId"))
                intent.putExtra("orderNo", MapValues.getString(infoMap, "orderNo"))
                startActivity(intent)
            }
        }
        noResultLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pageIndex = 1
                loadData(false)
            }
        })
    }

    fun loadData(loadMore: Boolean){
        // The page number is committed to pageIndex only on success; e.g. pageIndex 3 with
        // load-more asks for page 4, and a failure leaves it at 3.
        var tempPageIndex = pageIndex
        if (loadMore) {
            tempPageIndex++
        }
        // 查询参数
        val params = mapOf(
                "type" to "filter_wait_delivery", // 派件记录选项：待派件
                "record_status" to "wait_receive", // 未揽收
                "post_name" to "", // 搜索内容
                "page_index" to tempPageIndex.toString(),
                "page_size" to pageSize.toString())

        // 发送请求
        val httpUtils = HttpUtils()
        httpUtils.executeGetByStream(activity, AppConfig.ApiPaths.deliveryListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // The refresh header is reset whenever a pull-down was pending, even on error; the
                // toast appears only for a successful reply.
                if (listView!!.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    listView!!.reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val addDataList = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    // 只有查询出数据后，才设置 页数
                    if (loadMore) {
                        pageIndex = tempPageIndex
                    }
                    // 如果是第一页的数据，先清除再添加
                    if (pageIndex == 1) {
                        dataList.clear()
                    }
                    if (addDataList.size > 0) {
                        dataList.addAll(addDataList)
                    } else {
                        // An empty reply means "no more" only beyond page 1; an empty first page
                        // is shown by the panel below.
                        if (pageIndex > 1) {
                            CommonUtil.showToast(activity, "没有更多数据了~")
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                if (dataList.size == 0) {
                    // 控制加载无结果提示
                    noResultLayout!!.visibility = View.VISIBLE
                } else {
                    noResultLayout!!.visibility = View.GONE
                }
                listView!!.enableLoadMore()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Every resume, including the return from the detail screen, restarts at page 1, so the
        // list is cleared and fetched again.
        pageIndex = 1
        // 查询数据
        loadData(false)
    }

    /**
     * Only the base cleanup runs; rootView and dataList are kept for the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
