/*
 * Shows the server's message list page by page, with pull-to-refresh for page one and load-more
 * for the next page. fetchMessages works out the page to request, and its callback commits the
 * page number, replaces or extends messages, refreshes the adapter and toggles the empty view.
 * Load-more is switched off while a load-more request is pending and switched back on at the end
 * of every callback.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.MessageListAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import kotlinx.android.synthetic.main.activity_message_list.*

class MessageListActivity : BaseActivity(){
    private val activity:Activity = this
    //消息列表数据
    private var messages:MutableList<Map<String, String>> = mutableListOf()
    //消息列表适配器
    private var adapter:MessageListAdapter? = null
    //计数
    private var pageNum = 1
    //每页数量
    private var pageSize = 10
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)
        initHeadView(findViewById(R.id.title_action_bar))
        initView()
    }
    fun initView(){
        titleText?.text = resources.getString(R.string.message_list)
        adapter = MessageListAdapter(activity,messages)
        refreshlistview_messagelist_data.adapter = adapter
        refreshlistview_messagelist_data.enableLoadMore()
        refreshlistview_messagelist_data.setQueryPageListener(object:RefreshListView.OnLoadMoreListener{  //加载下一页
            override fun onLoadMore() {
                // Stops a second load-more from firing before this request's callback runs.
                refreshlistview_messagelist_data.disableLoadMore()
                fetchMessages(true)
            }
        })
        refreshlistview_messagelist_data.setOnRefreshListener(object:RefreshListView.OnRefreshListener{   //加载第一页
            override fun onRefresh() {
                // Resetting to 1 first makes the callback clear the old messages.
                pageNum = 1
                fetchMessages(false)
            }
        })
        //对refreshlistview_messagelist_data设置空监听
        refreshlistview_messagelist_data.setOnItemClickListener { _, _, _, _ -> }
        // Lets the user retry from the empty state and reloads the first page.
        linearlayout_messagelist_noresult!!.setOnClickListener{   //无结果状态下点击刷新数据
            pageNum = 1
            fetchMessages(false)
        }
        fetchMessages(false)
    }

    //请求网络获取消息
    fun fetchMessages(loadMore:Boolean){
        // Load-more asks for the page after pageNum, e.g. pageNum 2 requests 3. If that request
        // fails, pageNum stays 2, so the next try asks for 3 again.
        var page = pageNum
        if(loadMore){
            page++
        }
        //设置参数
        val params = mapOf("pageNum" to page.toString(), "pageSize" to pageSize.toString())
        val httpUtils = HttpUtils()
        httpUtils.executeGetByStream(activity, AppConfig.ApiPaths.messageListPath, params, object: ResultCallback{
            override fun onResult(result: ResultParams) {
                //判断刷新状态
                if (refreshlistview_messagelist_data.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    refreshlistview_messagelist_data.reset()
                }
                if(AppConfig.AppSettings.typeCodeOne == result.result){
                    // An unchecked cast: it throws if dataList is missing or not a list.
                    val tempMessages = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>

                    if(loadMore){
                        pageNum = page
                    }
                    // Page one replaces the list rather than adding to it.
                    if(pageNum == 1){
                        messages.clear()
                    }
                    if(tempMessages.size > 0) {
                        messages.addAll(tempMessages)
                    }else{
                        if(pageNum > 1){
                            CommonUtil.showToast(activity,"没有更多数据了~")
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                }else{
                    // On failure the server's resultInfo is shown and the list is kept as it was.
                    CommonUtil.showToast(activity,result.resultInfo)
                }
                // Checked after both success and failure, so an empty list always shows the
                // no-result view.
                if(messages.size == 0){ //没有任何消息数据
                    linearlayout_messagelist_noresult!!.visibility = View.VISIBLE
                }else{  //有数据
                    linearlayout_messagelist_noresult!!.visibility = View.GONE
                }
                // Switched back on whatever the result, so load-more works again after a failure.
                refreshlistview_messagelist_data.enableLoadMore()    //运行refreshlistview_messagelist_data触发LoadMore
            }
        })
    }
}
