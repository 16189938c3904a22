/*
 * Shows a paged list of wallet records fetched from the expense list endpoint, with
 * pull-to-refresh, load-more paging and a tap-through to a detail screen. Every reload path
 * (onResume, pull-down and tapping the empty view) resets pageNum to 1 and calls loadData(false),
 * while load-more calls loadData(true) to request the next page. The screen owns dataList and
 * hands it to the adapter once, so results are merged into it in place and the adapter is then
 * notified. Tapping a row serialises that row's map to JSON and passes it as the walletInfo extra
 * to WalletDetailInfoActivity.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.WalletDetailAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import kotlinx.android.synthetic.main.activity_wallet_detail.*

/**
 * 钱包明细
 */
class WalletDetailActivity : BaseActivity() {
    private val activity: Activity = this
    // Holds the last page that loaded successfully; load-more asks for pageNum + 1 and only
    // advances this field once that request succeeds.
    private var pageNum: Int = 1
    private var pageSize: Int = 10
    // The adapter reads this same list instance, so it is cleared and appended in place rather
    // than replaced.
    private val dataList = mutableListOf<Map<String, String>>()
    private var adapter: WalletDetailAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_detail)
        val mTitleActionBar:View = findViewById(R.id.title_action_bar)
        initHeadView(mTitleActionBar)
        initViews()
    }

    private fun initViews() {
        titleText?.text = resources.getString(R.string.wallet_detail)
        adapter = WalletDetailAdapter(activity, dataList)
        refreshlistview_walletdetail_data.adapter = adapter
        refreshlistview_walletdetail_data.enableLoadMore()
        refreshlistview_walletdetail_data.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more is switched off while a page is in flight so that further scrolling
                // cannot request the same page twice; the result callback switches it back on
                // whether or not the request succeeded.
                refreshlistview_walletdetail_data.disableLoadMore()
                loadData(true)
            }
        })
        refreshlistview_walletdetail_data.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                pageNum = 1
                loadData(false)
            }
        })
        refreshlistview_walletdetail_data.setOnItemClickListener(object :AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The click position is shifted down by one before indexing the adapter, so
                // position 1 maps to dataList[0].
                val item = adapter!!.getItem(position - 1)
                val intent = Intent(activity, WalletDetailInfoActivity::class.java)
                intent.putExtra("walletInfo", JsonUtil.toJson(item))
                startActivity(intent)
            }
        })
        // The empty-result view also works as a retry button that reloads from page 1.
        linearlayout_walletdetail_noresult.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                pageNum = 1
                loadData(false)
            }
        })
    }

    fun loadData(isLoadMore: Boolean) {
        // Example: with pageNum 2, load-more requests page 3; a failed response leaves pageNum at
        // 2, so the next load-more asks for page 3 again.
        var page: Int = pageNum
        if (isLoadMore) {
            page = pageNum + 1
        }
        val params = mapOf<String, String>(
            "pageNum" to page.toString(),
            "pageSize" to pageSize.toString()
        )
        val mHttpUtils = HttpUtils()
        mHttpUtils.executePostByStream(activity,AppConfig.ApiPaths.expenseListPath,params,object :ResultCallback{
            override fun onResult(result: ResultParams) {
                // Only a pull-down refresh needs its header reset, and the success toast is shown
                // only in that case.
                if (refreshlistview_walletdetail_data.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    refreshlistview_walletdetail_data.reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val mDataList = result.rsMap["dataList"] as ArrayList<MutableMap<String, String>>
                    if (isLoadMore) {
                        pageNum = page
                    }
                    // On page 1 the old rows are dropped before the new ones are added, so a
                    // reload always replaces the list rather than appending to it.
                    if (pageNum == 1) {
                        dataList.clear()
                    }
                    if (mDataList.size > 0) {
                        dataList.addAll(mDataList)
                    } else if (pageNum > 1) {
                        CommonUtil.showToast(activity, "没有更多数据了~")
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                // This check runs after both success and failure, so a failed first load with no
                // rows still shows the empty view.
                if (dataList.size == 0) {
                    linearlayout_walletdetail_noresult.visibility = View.VISIBLE
                } else {
                    linearlayout_walletdetail_noresult.visibility = View.GONE
                }
                refreshlistview_walletdetail_data.enableLoadMore()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads from page 1 each time the screen is shown, including on return from the detail screen.
        pageNum = 1
        loadData(false)
    }

}
