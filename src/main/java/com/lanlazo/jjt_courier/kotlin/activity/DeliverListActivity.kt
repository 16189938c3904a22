/*
 * Shows a paged list of unshipped delivery batches (type "wait_delivery"), where tapping a row
 * opens ScanActivity and a swipe action deletes the row after a confirmation popup. Paging works
 * the same way for every trigger: refresh, a tap on the empty-state layout and onResume reset
 * pageIndex to 1 and call loadData(false). Load-more calls loadData(true), and pageIndex advances
 * only when that request succeeds. deleteDelivery posts the row's ids and, on success, removes
 * that row from the local list without reloading. Both request callbacks update the shared
 * deliveryList, the adapter and the empty-state layout.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.baoyz.swipemenulistview.SwipeMenu
import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverListAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import kotlinx.android.synthetic.main.activity_deliver_list.*
import org.jetbrains.anko.startActivity

class DeliverListActivity : BaseActivity() {

    private lateinit var  adapter: DeliverListAdapter//简单列表适配器
    /**
     * Holds this activity for use inside anonymous listener objects, where this would refer to the
     * listener instead.
     */
    private val activity: Activity = this
    private val deliveryList= mutableListOf<MutableMap<String, String>>()//简单列表数据
    private var pageIndex = 1
    private var pageSize = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deliver_list)
        // The header is set up before initViews, which writes the title through titleText.
        this.initHeadView(findViewById(R.id.title_action_bar))//设置头部

        initViews()
    }


    fun initViews() {
        titleText?.text=resources.getString(R.string.undeliver_list)
        adapter = DeliverListAdapter(activity,deliveryList)
        refreshlistview_deliverlist_data.setAdapter(adapter)
        refreshlistview_deliverlist_data.enableLoadMore()
        refreshlistview_deliverlist_data.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            // Load-more is disabled while a page request is pending; loadData's callback
            // re-enables it.
            override fun onLoadMore() { refreshlistview_deliverlist_data.disableLoadMore();loadData(true) }
        })
        refreshlistview_deliverlist_data.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() { pageIndex=1;loadData(false) }
        })

        refreshlistview_deliverlist_data.setOnItemClickListener { adapterView, view, i, l ->

            val map = adapter.getItemMap(i - 1)//因为有一个头布局，所以要用i-1
            // The row's deliveryId, postId and postName (sent as stationName) go to ScanActivity,
            // with an empty expressList.
            val intent = Intent(activity, ScanActivity::class.java)
            intent.putExtra("deliveryId", MapValues.getString(map, "deliveryId"))
            intent.putExtra("expressList","")
            intent.putExtra("postId", MapValues.getString(map, "postId"))
            intent.putExtra("stationName", MapValues.getString(map, "postName"))
            startActivity(intent)
        }

        // Each swipe menu gets exactly one item, so index 0 in the menu click listener below is
        // the only action handled.
        val smlCreator = object :SwipeMenuCreator{
            override fun create(menu: SwipeMenu) {
                val item = SwipeMenuItem(this@DeliverListActivity.applicationContext)
                item.setBackground(this@DeliverListActivity.resources.getDrawable(R.color.orange_FF8C3A))
                // A 70 dp width is converted to pixels for the current screen density.
                item.setWidth(CommonUtil.dipToPx(70, activity))
                item.setIcon(R.mipmap.ic_delete)
                menu.addMenuItem(item)
            }
        }
        refreshlistview_deliverlist_data.setMenuCreator(smlCreator)
        refreshlistview_deliverlist_data.setOnMenuItemClickListener { position, menu, index ->
            when(index){
                0 ->{
                   // The prompt is built from the row's postName and orderNum.
                   val msg = "是否将${MapValues.getString(adapter.getItemMap(position),"postName")}${MapValues.getInt(adapter.getItemMap(position),"orderNum")}件记录删除?"
                    PopupHelper.showConfirmPopup(activity, msg, object : RequestListener {
                        // The delete request is started from onStart; onFinish does nothing.
                        override fun onStart() {
                            val postId = MapValues.getString(adapter.getItemMap(position),"postId")
                            val deliveryId = MapValues.getString(adapter.getItemMap(position),"deliveryId")
                            deleteDelivery(postId,deliveryId,position)
                        }

                        override fun onFinish() {

                        }
                    })
                }
            }
        }

        linearlayout_deliverlist_noresult.setOnClickListener {
            pageIndex=1
            loadData(false)
        }


        textview_deliverlist_station.setOnClickListener {
            startActivity<SelectStationActivity>()
        }

    }

    /**
     * 删除未发货记录
     * @param orderId String
     * @param delivery_id String
     * @param position Int  adapter中的数据位置
     */
    fun deleteDelivery(orderId: String, delivery_id: String, position:Int) {
        // The first argument is sent as "order_ids" and the second as "delivery_id"; the caller
        // passes the row's postId and deliveryId.
        var param = mapOf(
                Pair("order_ids", orderId),
                Pair("delivery_id", delivery_id)
        )
        val requestUtil = HttpUtils()
        requestUtil.executePostByStream(activity,AppConfig.ApiPaths.deleteOrdersByDeliveryIdPath, param, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // On success only the row at position is removed locally, so pageIndex and the
                // other loaded rows stay as they are.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    CommonUtil.showToast(activity, "删除成功")
                    deliveryList.removeAt(position)
                    adapter.notifyDataSetChanged()
                } else {//请求数据失败
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                // Checked after both outcomes, so deleting the last row shows the empty-state
                // layout.
                if(deliveryList.size==0){//若无数据  显示无数据布局   否者  隐藏无数据布局
                    linearlayout_deliverlist_noresult.visibility=View.VISIBLE
                }else{
                    linearlayout_deliverlist_noresult.visibility=View.GONE
                }
            }
        })
    }

    /***
     * 加载、发货记录的数据
     * @param loadMore Boolean 是否加载更多
     */
    fun loadData(loadMore: Boolean) {
        // Example: with pageIndex 1, load-more requests page 2; pageIndex becomes 2 only if that
        // request succeeds.
        var thisIndex = pageIndex
        if (loadMore) {
            thisIndex = pageIndex + 1
        }
        var param = mapOf(
                Pair("type", "wait_delivery"),
                Pair("post_name", ""),
                Pair("page_index", thisIndex.toString()),
                Pair("page_size", pageSize.toString())
        )
        val requestUtil = HttpUtils()
        requestUtil.executeGetByStream(activity,AppConfig.ApiPaths.deliveryListPath, param, object : ResultCallback {

            override fun onResult(result: ResultParams) {
                // The header reset and the "refresh succeeded" toast apply only when the list is
                // in the pull-to-refresh state.
                if (refreshlistview_deliverlist_data.state == RefreshListView.getStateRefreshing()) {//若为下拉刷新的话 刷新头部
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    refreshlistview_deliverlist_data.reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    @Suppress("UNCHECKED_CAST")
                    val list = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    if (loadMore) {
                        pageIndex = thisIndex //成功后才更新pageIndex
                    }
                    // A refresh replaces the rows, while a successful load-more (pageIndex above
                    // 1) appends to them; an empty later page only shows a toast.
                    if (pageIndex == 1) {//说明是刷新 刷新的时候清空数据
                        deliveryList.clear()
                    }
                    if (list.size > 0) {
                        deliveryList.addAll(list)//最末尾追加list数据
                    } else if (pageIndex > 1) {
                        CommonUtil.showToast(activity, "没有更多数据了~")
                    }
                    adapter.notifyDataSetChanged()
                } else {//请求数据失败
                    // On failure the current rows stay and only the server's resultInfo is shown.
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                if(deliveryList.size==0){//若无数据  显示无数据布局   否者  隐藏无数据布局
                    linearlayout_deliverlist_noresult.visibility=View.VISIBLE
                }else{
                    linearlayout_deliverlist_noresult.visibility=View.GONE
                }
                // Re-enabled after every response, which undoes the disable done in onLoadMore.
                refreshlistview_deliverlist_data.enableLoadMore()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Each resume, such as returning from ScanActivity or SelectStationActivity, reloads from
        // the first page.
        pageIndex=1
        loadData(false)
    }


}
