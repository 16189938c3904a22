/*
 * Lets a user search delivery records by typed name and pages the results into a pull-to-refresh
 * list. initView wires the search box, list and empty panel so that the Enter key, pull-down,
 * load-more and panel taps all end in loadData. loadData sends the search text and a page number,
 * and its callback merges the returned rows into dataList, which the adapter renders. pageIndex
 * and dataList are shared by every trigger, so a fresh query must set pageIndex to 1 before
 * calling loadData.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverRecordAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.EmojiEditText
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

/**
 *
 * @des 派送记录搜索
 */

class DeliverRecordSearchActivity: BaseActivity() {

    /**
     * 滚动加载适配器
     */
    private var adapter: DeliverRecordAdapter? = null

    /**
     * 页面
     */
    private val activity: Activity = this

    /**
     * 派件信息集合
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

    /**
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onCreate(android.os.Bundle)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deliver_record_search)
        initHeadView(findViewById<View>(R.id.title_action_bar))
        initView()
    }

    /**
     * 初始化视图控件
     */
    fun initView(){
        titleText?.text = resources.getString(R.string.deliver_record_search)

        // 搜索框
        val emojiEditText = findViewById<EmojiEditText>(R.id.edittext_deliver_record_search)
        val clearButton = findViewById<ImageView>(R.id.imageview_deliver_record_search_clear)
        PopupHelper.bindClearIcon(emojiEditText, clearButton)

        // loadData only changes dataList in place and then notifies the adapter, so rows appear
        // without the adapter being rebuilt.
        adapter = DeliverRecordAdapter(activity, dataList)
        findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).adapter = adapter
        findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).enableLoadMore()
        findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more stays off until loadData's callback turns it back on, after a success
                // or an error.
                findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).disableLoadMore()
                loadData(true)
            }
        })
        // 设置下拉刷新监听器
        findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                // Pull-down always restarts at page 1, so the callback clears dataList before
                // adding rows.
                pageIndex = 1
                // 查询数据
                loadData(false)
            }
        })
        findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 派送单信息Map
                val infoMap = adapter!!.getItemMap(position - 1)
                // 准备跳转至 派送记录详情
                val intent = Intent(activity, DeliverRecordInfoActivity::class.java)
                intent.putExtra("deliveryId", MapValues.getString(infoMap, "deliveryId"))
                intent.putExtra("orderNo", MapValues.getString(infoMap, "orderNo"))
                startActivity(intent)
            }
        }
        // 设置无结果时点击事件
        findViewById<LinearLayout>(R.id.linearlayout_deliver_record_noresult)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the empty panel reruns the page-1 query with whatever is in the box,
                // without the blank check that the Enter key applies.
                pageIndex = 1
                loadData(false)
            }
        })

        // 键盘回车搜索事件
        findViewById<EmojiEditText>(R.id.edittext_deliver_record_search).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // 按下回车键时
                if (actionId == EditorInfo.IME_ACTION_SEND || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (CommonUtil.isBlank(findViewById<EmojiEditText>(R.id.edittext_deliver_record_search).text.toString())) {
                        CommonUtil.showToast(activity, "请输入搜索条件")
                    } else {
                        pageIndex = 1
                        loadData(false)

                        // 搜索后失去焦点
                        findViewById<EmojiEditText>(R.id.edittext_deliver_record_search).setFocusable(false)

                        // 收起键盘
                        CommonUtil.hideKeyboard(activity)
                    }
                    // True is returned for every Send or Enter, even a blank one, so the key is
                    // consumed; other actions return false.
                    handled = true
                }
                return handled
            }
        })

        // The panel is shown from the start because dataList is empty and nothing loads until a
        // query is triggered.
        findViewById<LinearLayout>(R.id.linearlayout_deliver_record_noresult).visibility = View.VISIBLE
    }

    fun loadData(loadMore: Boolean){
        // The next page is computed in a local copy so pageIndex advances only on a successful
        // reply; e.g. with pageIndex 2, load-more requests page 3, and an error leaves pageIndex
        // at 2, so the next load-more asks for 3 again.
        var tempPageIndex = pageIndex
        if (loadMore) {
            tempPageIndex++
        }
        // 查询参数
        val params = mapOf(
                "type" to "filter_wait_delivery", // 派件记录选项：待派送
                "record_status" to "", // 全部
                "post_name" to findViewById<EmojiEditText>(R.id.edittext_deliver_record_search).text.toString(), // 搜索内容
                "page_index" to tempPageIndex.toString(),
                "page_size" to pageSize.toString())

        // 发送请求
        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.deliveryListPath, params, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // The refresh header is reset whenever a pull-to-refresh was pending, even if the
                // reply is an error; the toast says so only on success.
                if (findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val addDataList = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    // 只有查询出数据后，才设置 页数
                    if (loadMore) {
                        pageIndex = tempPageIndex
                    }
                    // After a refresh or new search pageIndex is 1 and old rows are dropped; after
                    // a successful load-more it is at least 2, so rows are appended.
                    if (pageIndex == 1) {
                        dataList.clear()
                    }
                    if (addDataList.size > 0) {
                        dataList.addAll(addDataList)
                    } else {
                        // An empty page means "no more" only beyond page 1; an empty first page is
                        // shown by the panel below.
                        if (pageIndex > 1) {
                            CommonUtil.showToast(activity, "没有更多数据了~")
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                // Visibility follows dataList after every reply, so a failed query keeps the panel
                // hidden while earlier rows remain.
                if (dataList.size == 0) {
                    findViewById<LinearLayout>(R.id.linearlayout_deliver_record_noresult).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.linearlayout_deliver_record_noresult).visibility = View.GONE
                }
                findViewById<RefreshListView>(R.id.refreshlistview_deliver_record_data).enableLoadMore()
                // Both flags are restored because setFocusable(false) also clears touch-mode
                // focusability; without this the box could not be tapped again.
                findViewById<EmojiEditText>(R.id.edittext_deliver_record_search).setFocusable(true)
                findViewById<EmojiEditText>(R.id.edittext_deliver_record_search).setFocusableInTouchMode(true)
            }
        })
    }
}
