/*
 * Lets the user type a search term, posts it as searchFuzzy to the order-list path that takes no
 * status, and shows the matching orders in a paged list. onCreate sets the layout and header, then
 * initListView wires the clear icon, adapter, refresh, load-more, item tap and the keyboard's send
 * or Enter action. Each trigger calls loadData, whose callback updates expressList and the
 * adapter, shows or hides the empty-result layout, and re-enables load-more and the search field's
 * focus. The field's text is read again on every request, so a refresh or load-more uses whatever
 * is typed at that moment.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.ExpressListAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

/**
 * 配送记录 - 查询
 */
class ExpressSearchActivity : BaseActivity() {

    /**
     * Holds this activity so the anonymous listeners can reach it, since inside them this means
     * the listener.
     */
    private val activity: Activity = this         //当前Activity
    private var adapter: ExpressListAdapter? = null //配送记录数据适配器
    private var expressList: MutableList<Map<String, String>> = arrayListOf()     //配送记录数据
    private var pageNum = 1                         //页码
    private var pageSize = 10                       //每页记录数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_express_search)
        initHeadView(findViewById(R.id.title_action_bar))
        initListView()
    }

    fun initListView() {
        if (titleText != null) {
            titleText?.setText(getResources().getString(R.string.express_list))
        }
        PopupHelper.bindClearIcon(findViewById<EditText>(R.id.edittext_express_search), findViewById<ImageView>(R.id.imageview_express_search_clear))
        adapter = ExpressListAdapter(activity, expressList)
        findViewById<RefreshListView>(R.id.refreshlistview_search_data).setAdapter(adapter)
        findViewById<RefreshListView>(R.id.refreshlistview_search_data).enableLoadMore()
        findViewById<RefreshListView>(R.id.refreshlistview_search_data).setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                findViewById<RefreshListView>(R.id.refreshlistview_search_data).disableLoadMore()
                loadData(true)
            }
        })
        findViewById<RefreshListView>(R.id.refreshlistview_search_data).setOnRefreshListener(object : RefreshListView.OnRefreshListener{
            override fun onRefresh() {
                pageNum = 1
                loadData(false)
            }
        })
        findViewById<RefreshListView>(R.id.refreshlistview_search_data).setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                val intent = Intent(activity, ExpressInfoActivity::class.java)
                // The record is read at position - 1, so list position 1 maps to record 0 of the
                // adapter.
                intent.putExtra("orderId",MapValues.getString(adapter!!.getRecord(position - 1), "orderId"))
                activity.startActivity(intent)
            }
        })
        findViewById<EditText>(R.id.edittext_express_search).setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?) : Boolean {
                var finish = false
                // Kotlin's && binds tighter than ||, so the null check guards only the Enter test,
                // and IME_ACTION_SEND alone is enough.
                if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event?.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // A blank term shows a toast and sends nothing. A term that is not blank
                    // restarts the search at page 1.
                    if (!CommonUtil.isBlank(findViewById<EditText>(R.id.edittext_express_search).getText().toString())) {
                        pageNum = 1
                        loadData(false)
                        // Focus is taken away while the request runs and is given back at the end
                        // of loadData's callback.
                        findViewById<EditText>(R.id.edittext_express_search).setFocusable(false)
                        CommonUtil.hideKeyboard(activity)
                    } else {
                        CommonUtil.showToast(activity, "请输入搜索条件")
                    }
                    // Returning true for either branch tells the framework the action was
                    // consumed. Any other action returns false.
                    finish = true
                }
                return finish
            }
        })
        //默认显示无查询结果
        findViewById<LinearLayout>(R.id.linearlayout_search_noresult).setVisibility(View.VISIBLE)
    }

    /**
     * 加载数据
     */
    fun loadData(loadMore: Boolean) {
        // A load-more asks for the page after the field, for example field 2 sends 3. Every other
        // call sends the field as it is, which its callers have set to 1.
        val pageNum = this.pageNum + if (loadMore) 1 else 0
        val map = mapOf("pageNum" to pageNum.toString(),
                "pageSize" to pageSize.toString(),
                "searchFuzzy" to findViewById<EditText>(R.id.edittext_express_search).getText().toString())
        HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.expressOrderListNoStatusPath, map, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // A reply during pull-to-refresh resets the header whether or not it succeeded.
                // The toast needs result to equal typeCodeOne.
                if (findViewById<RefreshListView>(R.id.refreshlistview_search_data).state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                    findViewById<RefreshListView>(R.id.refreshlistview_search_data).reset()
                }
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val data = result.rsMap.get("dataList") as ArrayList<MutableMap<String, String>>
                    if (loadMore) {
                        this@ExpressSearchActivity.pageNum = pageNum
                    }
                    // The clear test reads the field after the update above. A refresh or new
                    // search leaves it at 1, so the rows are replaced. A load-more has just raised
                    // it above 1, so the rows are appended.
                    if (this@ExpressSearchActivity.pageNum == 1) {
                        expressList.clear()
                    }
                    if (data.size > 0) {
                        expressList.addAll(data)
                    } else {
                        // The no-more toast shows only for an empty page past the first. An empty
                        // first page only shows the empty layout below.
                        if (this@ExpressSearchActivity.pageNum > 1) {
                            CommonUtil.showToast(activity, "没有更多数据了~")
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
                // Decided after either branch, so a failed search with no earlier rows keeps the
                // empty layout shown.
                if (expressList.size == 0) {
                    findViewById<LinearLayout>(R.id.linearlayout_search_noresult).setVisibility(View.VISIBLE)
                } else {
                    findViewById<LinearLayout>(R.id.linearlayout_search_noresult).setVisibility(View.GONE)
                }
                findViewById<RefreshListView>(R.id.refreshlistview_search_data).enableLoadMore()
                // Gives back the focus removed when the search was sent, so a new term can be
                // typed after any reply, including a failed one.
                findViewById<EditText>(R.id.edittext_express_search).setFocusable(true)
                findViewById<EditText>(R.id.edittext_express_search).setFocusableInTouchMode(true)
            }
        })
    }

}
