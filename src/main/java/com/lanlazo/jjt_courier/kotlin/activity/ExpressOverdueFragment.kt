/*
 * Shows a paged list of overdue delivery orders inside a fragment and opens a detail screen for a
 * tapped row. The cached root view is reused when the view is created again, and each creation
 * rebinds the list widgets and listeners over the same expressList. Pull-to-refresh, a tap on the
 * empty-result layout and onResume all reset pageNum to 1 and call loadData(false), while the
 * load-more listener calls loadData(true). loadData posts the page request, and its callback
 * replaces or extends expressList, notifies the adapter, shows or hides the empty layout and turns
 * load-more back on.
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
import com.lanlazo.jjt_courier.kotlin.adapter.ExpressOverdueAdapter
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

/**
 * 任务详情-超时
 */
class ExpressOverdueFragment : Fragment() {
    /**
     * Kept between onCreateView calls, so the layout is inflated only once for this fragment
     * instance.
     */
    private var rootView: View? = null             //Fragment加载视图
    private var refreshListView: RefreshListView? = null        //配送记录
    private var noResultLayout: LinearLayout? = null            //无结果布局
    private var adapter: ExpressOverdueAdapter? = null          //配送记录适配
    private var expressList: MutableList<Map<String, String>> = arrayListOf()//配送记录数据
    private var pageNum = 1                          //页码
    private var pageSize = 10                        //每页记录数


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_express, container, false)
        }
        //缓存rootView，需移除
        val vg = rootView?.getParent() as? ViewGroup
        // A view can have only one parent, so the cached view is detached from the container it
        // was last attached to before it is returned again.
        vg?.removeView(rootView)
        // Runs on every view creation, so a new adapter is made over the same expressList and all
        // listeners are set again.
        initViews(rootView!!)
        initListView()
        return rootView!!
    }

    fun initViews(view: View) {
        refreshListView = view.findViewById(R.id.refreshlistview_task_data) as RefreshListView
        noResultLayout = view.findViewById(R.id.linearlayout_task_noresult) as LinearLayout
    }

    fun initListView() {
        val activity = getActivity()
        adapter = ExpressOverdueAdapter(activity, expressList)
        refreshListView!!.setAdapter(adapter)
        refreshListView!!.enableLoadMore()
        refreshListView!!.setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                // Stays off until loadData's callback calls enableLoadMore, so each load-more is
                // matched by one re-enable.
                refreshListView!!.disableLoadMore()
                loadData(true)

            }
        })
        refreshListView!!.setOnRefreshListener(object :RefreshListView.OnRefreshListener{
            override fun onRefresh() {
                pageNum = 1
                loadData(false)
            }
        })
        refreshListView!!.setOnItemClickListener(object :AdapterView.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                val intent = Intent(getActivity(), ExpressInfoActivity::class.java)
                // The record is read at position - 1, so list position 1 reads record 0, and its
                // orderId is passed under the key orderId.
                intent.putExtra("orderId",MapValues.getString(adapter!!.getRecord(position - 1), "orderId"))
                getActivity().startActivity(intent)
            }
        })
        //点击重新加载
        noResultLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pageNum = 1
                loadData(false)
            }
        })
    }

    /**
     * 加载数据
     */
    fun loadData(loadMore: Boolean) {
        // The next page is only requested here. The field advances only after a successful
        // load-more that brought rows, so a failed or empty page is asked for again. For example,
        // with the field at 2, a load-more sends 3, and the field becomes 3 only on success.
        val pageNum = this@ExpressOverdueFragment.pageNum + if (loadMore) 1 else 0
        val map = mapOf("pageNum" to pageNum.toString(),
                "pageSize" to pageSize.toString(),
                "status" to "2")

        HttpUtils().executePostByStream(getActivity(), AppConfig.ApiPaths.expressOrderListPath, map,object : ResultCallback {
            override fun onResult(result: ResultParams) {
                // A reply that arrives during pull-to-refresh resets the header whether or not it
                // succeeded, but the success toast shows only when result equals typeCodeOne.
                if (refreshListView!!.state == RefreshListView.getStateRefreshing()) {
                    if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(getActivity(), "刷新成功")
                    refreshListView!!.reset()
                }
                // Only a reply whose result equals typeCodeOne is read for dataList. Any other
                // reply shows its resultInfo and leaves the list unchanged.
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val data = result.rsMap.get("dataList") as ArrayList<MutableMap<String, String>>
                    if (loadMore && data.size > 0) {
                        this@ExpressOverdueFragment.pageNum = pageNum
                    }
                    // The list is cleared only for a reply to page 1, which is set before a
                    // refresh, a retry or a resume. A load-more asks for a page above 1, so its rows
                    // are appended.
                    if (pageNum == 1) {
                        expressList.clear()
                    }
                    if (data.size > 0) {
                        expressList.addAll(data)
                    } else {
                        if (pageNum > 1) {
                            CommonUtil.showToast(getActivity(), "没有更多数据了~")
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(getActivity(), result.resultInfo)
                }
                // Runs after both branches, so a failed first load leaves the empty layout visible
                // and ready to be tapped for a retry.
                if (expressList.size == 0) {
                    noResultLayout!!.setVisibility(View.VISIBLE)
                } else {
                    noResultLayout!!.setVisibility(View.GONE)
                }
                refreshListView!!.enableLoadMore()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads page 1, which clears and refills the list in the callback.
        pageNum = 1
        loadData(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
