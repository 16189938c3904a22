/*
 * Shows a paged, searchable list of stations and passes the chosen station, with the express items
 * collected so far, to ScanActivity. Every fetch goes through loadStations. Pull-to-refresh, a tap
 * on the empty view and a search submit all reset pageIndex to 1. Load-more asks for the next page
 * and stores pageIndex only after a successful response. ScanActivity sends back express items and
 * a postId through onActivityResult. If any items are held when the user leaves, a popup offers to
 * submit them as "wait_delivery" through submitDelivery or to close without saving.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverItemAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.EmojiEditText
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

class SelectStationActivity : BaseActivity() {
    private val activity: Activity = this@SelectStationActivity
    /**
     * Rows behind DeliverItemAdapter: recent posts first, then a marker row, then nearby posts.
     * The list is cleared only when the loaded page is 1.
     */
    private val stationList: MutableList<Map<String, String>> = ArrayList()
    /**
     * Express items last returned by ScanActivity. A non-empty list means unsaved work, and back
     * navigation then shows the save popup instead of closing.
     */
    private val selectedExpresses: MutableList<Map<String, String>> = ArrayList()
    private var stationAdapter: DeliverItemAdapter? = null
    /**
     * Set only from ScanActivity's result and sent by submitDelivery.
     */
    private var postId = ""
    /**
     * Last page loaded successfully. Load-more requests pageIndex + 1 and keeps that value only if
     * the response succeeds.
     */
    private var pageIndex = 1
    private val pageSize = 10
    private val requestCode = 10001 // 用来标识请求的值

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deliver)
        initHeadView(findViewById(R.id.title_action_bar))
        setupViews()
    }

    fun setupViews() {
        titleText?.text = resources.getString(R.string.select_station)
        val et : EmojiEditText=findViewById(R.id.edittext_express_station_search)
        val iv:ImageView=findViewById(R.id.imageview_express_search_clear)
        PopupHelper.bindClearIcon(et,iv)

        // The adapter shares stationList, so changing the list and then calling
        // notifyDataSetChanged is how the rows refresh.
        stationAdapter = DeliverItemAdapter(activity, stationList)
        (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).setAdapter(stationAdapter)
        (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).enableLoadMore()
        (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).setQueryPageListener(object : RefreshListView.OnLoadMoreListener {
            override fun onLoadMore() {
                (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).disableLoadMore()
                loadStations(true)
            }
        })
        (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                // Resetting to page 1 makes the success branch clear stationList before adding
                // rows.
                pageIndex = 1
                loadStations(false)
            }
        })
        (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The clicked position is shifted down by one before the lookup, so position 1
                // maps to the first entry of stationList.
                val selectedMap = stationAdapter!!.getItemMap(position - 1)
                // Rows with "station" equal to "Y" are the marker rows added by loadStations and
                // do nothing when tapped. Any other row opens ScanActivity with its postName and
                // postId and the current selectedExpresses as JSON.
                if (!"Y".equals(MapValues.getString(selectedMap, "station"))) {
                    val intent = Intent(activity, ScanActivity::class.java)
                    intent.putExtra("stationName", MapValues.getString(selectedMap, "postName"))
                    intent.putExtra("expressList", JsonUtil.toJson(selectedExpresses))
                    intent.putExtra("postId", MapValues.getString(selectedMap, "postId"))
                    intent.putExtra("deliveryId", "")
                    // The result comes back through onActivityResult, matched on requestCode.
                    startActivityForResult(intent, requestCode)
                }
            }
        })
        findViewById<View>(R.id.linearlayout_deliver_noresult).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pageIndex = 1
                loadStations(false)
            }
        })
        // The title back icon mirrors the back key: with pending items it shows the save popup,
        // otherwise it finishes without setting a result, unlike onKeyDown.
        if (leftIcon != null) {
            leftIcon!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (selectedExpresses.size > 0) {
                        showSavePopup()
                    } else {
                        finish()
                    }
                }
            })
        }
        (findViewById<View>(R.id.edittext_express_station_search) as EditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                var result = false
                // Reacts to the IME send action or an Enter key event. For any other action it
                // returns false, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND || keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!CommonUtil.isBlank((findViewById<View>(R.id.edittext_express_station_search) as EditText).getText().toString())) {
                        pageIndex = 1
                        loadStations(false)
                        // Focus is taken away here and restored at the end of the loadStations
                        // callback.
                        findViewById<EmojiEditText>(R.id.edittext_express_station_search).isFocusable = false
                        CommonUtil.hideKeyboard(activity)
                    } else {
                        CommonUtil.showToast(activity, "请输入搜索条件")
                    }
                    // Both a search and the blank-input toast consume the action.
                    result = true
                }
                return result
            }
        })
        // First load, using whatever search text is present.
        loadStations(false)
    }

    fun loadStations(loadMore: Boolean) {
        // Example: with pageIndex 2, load-more requests page 3. If the response fails, pageIndex
        // stays 2, so the next try asks for page 3 again.
        var nextPage = pageIndex
        if (loadMore) {
            nextPage += 1
        }
        // Sends the search text, the stored user coordinates and the paging values, all as
        // strings.
        val keyValues: MutableMap<String, String> = mutableMapOf(
            "name" to (findViewById<View>(R.id.edittext_express_station_search) as EditText).getText().toString(), "longitude" to UserInfoStore.loadUserInfo(
                activity
            ).lng, "latitude" to UserInfoStore.loadUserInfo(
                activity
            ).lat, "page_index" to nextPage.toString(), "page_size" to pageSize.toString()
        )
        HttpUtils().executeGetByStream(activity, AppConfig.ApiPaths.postListPath, keyValues, object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    // The refresh indicator is reset only while the list is in the refreshing
                    // state. The success toast shows only when the result equals typeCodeOne.
                    if ((findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).state == RefreshListView.getStateRefreshing()) {
                        if (AppConfig.AppSettings.typeCodeOne == result.result) CommonUtil.showToast(activity, "刷新成功")
                        (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).reset()
                    }
                    if (AppConfig.AppSettings.typeCodeOne.equals(result.result)) {
                        val rsMap = result.rsMap
                        // Both entries are read from rsMap by casting them to lists of string
                        // maps. recentSendPosts go to the top of the list and nearbySendPosts
                        // follow.
                        val nearbySendPosts = rsMap["nearbySendPosts"] as ArrayList<MutableMap<String, String>>
                        val recentUsedPosts = rsMap["recentSendPosts"] as ArrayList<MutableMap<String, String>>
                        if (loadMore) {
                            pageIndex = nextPage
                        }
                        // Only page 1 replaces the rows. Later pages append both sections from
                        // their response.
                        if (pageIndex == 1) {
                            stationList.clear()
                        }
                        // When there are no recent posts, the section heading text is changed
                        // instead.
                        if (recentUsedPosts.size > 0) {
                            stationList.addAll(recentUsedPosts)
                        } else {
                            (findViewById<View>(R.id.textview_deliver_station) as TextView).text = "附近管家"
                        }
                        if (nearbySendPosts.size > 0) {
                            // The marker row is added only when both sections are non-empty, so it
                            // sits between recent and nearby posts. It holds nothing but station =
                            // "Y", which the click handler skips.
                            if (recentUsedPosts.size > 0) {
                                val nullMap: MutableMap<String, String> = HashMap()
                                nullMap["station"] = "Y" ////特殊标示
                                stationList.add(nullMap)
                            }
                            stationList.addAll(nearbySendPosts)
                        } else {
                            // pageIndex has already moved forward here, so an empty nearby section
                            // on any page after the first shows the end-of-data toast.
                            if (pageIndex > 1) {
                                CommonUtil.showToast(activity, "没有更多数据了~")
                            }
                        }
                        stationAdapter!!.notifyDataSetChanged()
                    } else {
                        CommonUtil.showToast(activity, result.resultInfo)
                    }

                    ////没数据时点击重新刷新
                    if (stationList.size == 0) {
                        findViewById<View>(R.id.linearlayout_deliver_noresult).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.linearlayout_deliver_noresult).visibility = View.GONE
                    }
                    (findViewById<View>(R.id.refreshlistview_deliver_data) as RefreshListView).enableLoadMore()
                    findViewById<EmojiEditText>(R.id.edittext_express_station_search).isFocusable = true
                    findViewById<EmojiEditText>(R.id.edittext_express_station_search).isFocusableInTouchMode = true
                }
            })
    }

    /**
     * Posts selectedExpresses as JSON with postId, the given deliveryType and an empty deliveryId.
     * On success it shows a toast that depends on the type and finishes; on failure it shows the
     * server message and stays open.
     */
    fun submitDelivery(deliveryType: String) {
        val keyValues: MutableMap<String, String> = mutableMapOf(
            "deliveryId" to "", "orders" to JsonUtil.toJson(selectedExpresses), "postId" to postId, "deliveryType" to deliveryType
        )
        HttpUtils().executePostByStream(activity, AppConfig.ApiPaths.deliveryOrderPath, keyValues, object : ResultCallback {
                override fun onResult(result: ResultParams) {
                    if (AppConfig.AppSettings.typeCodeOne.equals(result.result)) {
                        if ("right_now_delivery".equals(deliveryType)) {
                            CommonUtil.showToast(activity, "投递成功")
                        } else {
                            CommonUtil.showToast(activity, "操作成功")
                        }
                        finish()
                    } else {
                        CommonUtil.showToast(activity, result.resultInfo)
                    }
                }
            })
    }

    fun showSavePopup() {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_base, null, true)
        val tv_con = contentView.findViewById<View>(R.id.base_popupwindow_tv_con) as TextView
        val sure = contentView.findViewById<View>(R.id.base_popupwindow_tv_sure) as TextView
        val cancel = contentView.findViewById<View>(R.id.base_popupwindow_tv_cancel) as TextView
        tv_con.text = "您投递的信息未保存，是否保存？"
        // A full-screen, focusable popup. A background drawable is set before showing, which
        // PopupWindow uses to allow outside-touch dismissal.
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        // The popup is built fresh on each call, so isShowing is false and it is always shown.
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
        }
        sure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Confirm saves the items as "wait_delivery". The screen closes only if that
                // request succeeds, inside submitDelivery.
                submitDelivery("wait_delivery")
                popupWindow.dismiss()
            }
        })
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel drops the pending items and closes.
                finish()
                popupWindow.dismiss()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results for requestCode are handled. data and its postId extra are
        // unwrapped with !!, so both must be present.
        if (Activity.RESULT_OK == resultCode && this.requestCode == requestCode) {
            val expressStr = data!!.getStringExtra("expressList")
            val type = data.getStringExtra("type")
            postId = data.getStringExtra("postId")!!
            // A blank expressList keeps the previous selection; otherwise the new list replaces it
            // entirely.
            if (!CommonUtil.isBlank(expressStr)) {
                selectedExpresses.clear()
                selectedExpresses.addAll(JsonUtil.parseList(expressStr!!))
            }
            // A type of "deliver" closes this screen as well.
            if ("deliver" == type) {
                finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var result = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With pending items the back key opens the popup and returns false. With none, it
            // sets RESULT_OK with the empty list as JSON, then the default back handling runs.
            if (selectedExpresses.size > 0) {
                showSavePopup()
            } else {
                val intent = Intent()
                intent.putExtra("expressList", JsonUtil.toJson(selectedExpresses))
                setResult(Activity.RESULT_OK, intent)
                result = super.onKeyDown(keyCode, event)
            }
        } else {
            result = super.onKeyDown(keyCode, event)
        }
        return result
    }
}
