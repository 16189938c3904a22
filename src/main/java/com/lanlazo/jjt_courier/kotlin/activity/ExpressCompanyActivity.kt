/*
 * Lets the user pick an express company and hands its name back to the caller as the "companyName"
 * extra, with RESULT_OK, before finishing. onCreate sets the layout and title bar, then initViews
 * wires the letter-sorted list, the side letter bar and row clicks, and finally starts
 * loadCompanies. On a successful response, hot companies go into a separate inner ListView that is
 * added as a header of the main list. Normal companies become SortModel items appended to
 * companyList, sorted with PinyinComparator, and shown by the shared SortAdapter. Views are looked
 * up through findViewCached, which keeps a lazy id-to-view map.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.javas.sortListView.CompanyLogoLoader
import com.lanlazo.jjt_courier.javas.sortListView.PinyinComparator
import com.lanlazo.jjt_courier.javas.sortListView.SideBar
import com.lanlazo.jjt_courier.javas.sortListView.SortAdapter
import com.lanlazo.jjt_courier.javas.sortListView.SortModel
import com.lanlazo.jjt_courier.kotlin.adapter.ExpressCompanyAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import java.util.ArrayList
import java.util.Collections

class ExpressCompanyActivity: BaseActivity() {

    /**
     * Kept as the Context for adapters, the inflater and toasts inside anonymous callbacks, where
     * `this` would mean the callback object.
     */
    private val activity: Activity = this@ExpressCompanyActivity
    private var adapter: SortAdapter? = null
    private var companyList: MutableList<SortModel> = ArrayList()
    private val comparator = PinyinComparator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_company)
        val barView = findViewById<View>(R.id.title_action_bar)
        initHeadView(barView)
        initViews()
    }

    /**
     * 初始化
     */
    fun initViews() {
        titleText?.text = this.resources.getString(R.string.express_company)
        // 侧边栏绑定提示文本
        (findViewCached(R.id.sidrbar_pinyin) as SideBar).setTextView(findViewCached(R.id.textview_dialog) as TextView)
        // Built over the still empty list before any request starts, so the `adapter!!` uses in
        // the listeners and the response callback find it assigned.
        adapter = SortAdapter(activity, companyList)
        (findViewCached(R.id.listview_company_data) as ListView).adapter = adapter
        (findViewCached(R.id.listview_company_data) as ListView).onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            // 减去列表头部的数量
            val index = position - (parent as ListView).headerViewsCount
            if (index < 0) {
                return@OnItemClickListener
            }
            val item = adapter!!.getItem(index) as SortModel
            val intent = Intent()
            intent.putExtra("companyName", item.name)
            // The name reaches the activity that started this screen for a result.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        (findViewCached(R.id.sidrbar_pinyin) as SideBar).setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener{
            override fun onTouchingLetterChanged(s: String?) {
                // 该字母首次出现的位置
                val position = adapter!!.getPositionForSection(s!![0])
                if (position != -1) {
                    // The hot-company header rows come before the SortAdapter rows.
                    (findViewCached(R.id.listview_company_data) as ListView).setSelection(position + (findViewCached(R.id.listview_company_data) as ListView).headerViewsCount)
                }
            }
        })
        // Runs last, after the adapter and listeners exist, so the response can refresh the list.
        loadCompanies()
    }

    /**
     * 获取快递公司数据
     */
    fun loadCompanies() {
        val companyParams = mapOf("logisticsName" to "")
        HttpUtils().executePostByStream(this, AppConfig.ApiPaths.logisticsListPath, companyParams, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // Only the success code fills the lists; any other result just shows resultInfo in
                // a toast.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val body = result.rsMap
                    // 加载热门数据
                    val headData = body["hotLogistics"] as ArrayList<MutableMap<String, String>>
                    val normalData = body["normalLogistics"] as ArrayList<MutableMap<String, String>>
                    // 热门数据
                    if (headData.size > 0) {
                        val dataList = ArrayList<Map<String, String>>()
                        dataList.addAll(headData)
                        val headView = LayoutInflater.from(activity).inflate(R.layout.item_sortlistview_head, null)
                        val headListView = headView.findViewById<View>(R.id.listview_company_head_data) as ListView
                        val headAdapter = ExpressCompanyAdapter(activity, dataList)
                        headListView.adapter = headAdapter
                        // Must run after the adapter is set, because it measures rows through the
                        // adapter; it fixes the inner list's height to the sum of its rows so
                        // every hot row is laid out inside the header.
                        setListViewHeight(headListView)
                        // 添加为列表头部
                        (findViewCached(R.id.listview_company_data) as ListView).addHeaderView(headView)
                        // Positions here need no offset, since the inner list has no headers of
                        // its own.
                        headListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                            val body = headAdapter.getRecord(position)
                            val intent = Intent()
                            intent.putExtra("companyName", MapValues.getString(body, "logistics_name"))
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    } else {
                        (findViewCached(R.id.textview_company_hot) as TextView).visibility = View.GONE
                    }
                    // 非热门数据
                    if (normalData.size > 0) {
                        for (r in normalData) {
                            val model = SortModel()
                            model.name = MapValues.getString(r, "logistics_name")
                            model.sortLetters = CompanyLogoLoader.getSortLetter(MapValues.getString(r, "logistics_name"))
                            model.code = MapValues.getString(r, "logistics_code")
                            // 添加到集合
                            companyList.add(model)
                        }
                        // 根据a-z进行数据排序
                        Collections.sort(companyList, comparator)
                    }
                    // Called even when there are no normal companies, so the list still redraws.
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    /**
     * 设置高度
     * @param listView
     */
    fun setListViewHeight(listView: ListView) {
        // 获取ListView对应的Adapter
        val listAdapter = listView.adapter ?: return
        // 固定列表高度
        var totalHeight = 0
        // Runs no iterations when the adapter is empty.
        for (i in 0..(listAdapter.count - 1)) {
            // listAdapter.getCount()返回数据项的数目
            val listItem = listAdapter.getView(i, null, listView)
            // 计算子项View的宽高
            listItem.measure(0, 0)
            // 统计所有子项的总高度
            totalHeight += listItem.measuredHeight
        }
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        val params = listView.layoutParams
        // Example: three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px.
        params.height = totalHeight + (listView.dividerHeight * (listView.count - 1))
        listView.layoutParams = params
    }

    /**
     * Created on the first lookup and kept for the life of the activity.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Returns the cached view for an id, or calls findViewById and stores the result; a null
     * result is stored too, but because of the null check it is searched again on the next call.
     */
    override fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v = viewCache!![viewId]
        if (v == null) {
            v = findViewById(viewId)
            viewCache!![viewId] = v
        }
        return v
    }

}
