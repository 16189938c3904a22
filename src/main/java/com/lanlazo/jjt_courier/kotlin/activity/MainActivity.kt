/*
 * Home screen for a courier. onCreate wires six tiles to onClick, loads carousel banners, checks
 * whether the user is authenticated and sends the stored device token. Every onResume, including
 * the first one after onCreate, reloads the delivery counters, asks for a one-shot location fix
 * and reloads the waiting-delivery list. Request results arrive through ResultCallback and write
 * into two lists. adList is shared with the banner adapter, and deliverList is read by onClick to
 * pick the next screen. Authentication prompts go through messageHandler after a 200 ms delay, and
 * the back key goes to exitOnDoubleBack.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.ADRollAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig.ApiPaths
import com.lanlazo.jjt_courier.kotlin.util.AppConfig.AppSettings
import com.lanlazo.jjt_courier.kotlin.util.AppConfig.PreferenceKeys
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.hintview.ColorPointHintView
import org.jetbrains.anko.startActivity

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class MainActivity : BaseActivity(), View.OnClickListener {
    private val activity: Activity = this
    /**
     * Holds the first page (at most 10, per page_size) of wait_delivery items. It stays empty
     * until the first loadDeliverList response arrives, so a tap on the deliver tile before then
     * opens station selection.
     */
    private var deliverList: MutableList<Map<String, String?>?> = ArrayList()
    private var adapter: ADRollAdapter? = null
    /**
     * This same list instance is handed to ADRollAdapter in initViews. loadCarousel changes it in
     * place and then notifies the adapter, so reassigning it would cut the adapter off from later
     * updates.
     */
    private var adList: MutableList<Map<String, String>> = ArrayList()
    /**
     * The location client of the latest requestLocation, released by the next one or at destroy.
     */
    private var locationClient: AMapLocationClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_home)
        initViews()
    }

    private fun initViews() {
        findViewById<View>(R.id.relativelayout_home_stage_search).setOnClickListener(this)
        findViewById<View>(R.id.relativelayout_home_deliver_record).setOnClickListener(this)
        findViewById<View>(R.id.relativelayout_home_deliver).setOnClickListener(this)
        findViewById<View>(R.id.relativelayout_home_search).setOnClickListener(this)
        findViewById<View>(R.id.relativelayout_home_express_list).setOnClickListener(this)
        findViewById<View>(R.id.relativelayout_home_personal_center).setOnClickListener(this)
        // The adapter is created before loadCarousel is called, because the carousel callback
        // dereferences adapter with !!.
        adapter = ADRollAdapter(adList)
        findViewById<RollPagerView>(R.id.rollpagerview_home_ad).setAdapter(adapter)
        findViewById<RollPagerView>(R.id.rollpagerview_home_ad).setHintView(ColorPointHintView(activity, resources.getColor(R.color.yellow_fdc81a), resources.getColor(R.color.grey_999999)))
        findViewById<RollPagerView>(R.id.rollpagerview_home_ad).setOnItemClickListener {
        }
        loadCarousel()
        checkAuthStatus()
        registerDeviceToken()
    }

    /**
     * 收到消息后弹出认证提示
     */
    private val messageHandler = object : Handler() {
        // msg.obj must be set; checkAuthStatus puts the prompt text there, and that text becomes
        // the dialog title.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            showAuthDialog(msg.obj.toString())
        }
    }

    /***
     * function:获取首页数据
     */
    fun loadDeliveryStats() {
        // Posts an empty body. On success the three counters are filled from rsMap; a null rsMap
        // leaves their previous text. On failure the server's resultInfo is shown as a toast.
        HttpUtils().executePostByStream(activity, ApiPaths.homeCountPath, mapOf(), object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                if (AppSettings.typeCodeOne == resultParams.result) {
                    val resultMap = resultParams.rsMap
                    if (null != resultMap) {
                        findViewById<TextView>(R.id.textview_home_deliver).text = "已投递 " + MapValues.getInt(resultMap, "deliveryCount")
                        findViewById<TextView>(R.id.textview_home_unget).text = "未签收  " + MapValues.getInt(resultMap, "waitCount")
                        findViewById<TextView>(R.id.textview_home_overdue).text = "已逾期  " + MapValues.getInt(resultMap, "outTimeCount")
                    }
                } else {
                    CommonUtil.showToast(activity, resultParams.resultInfo)
                }
            }
        })
    }

    /***
     * function:获取轮播图
     */
    fun loadCarousel() {
        // Asks the dictionary endpoint for the entries of the carousel type. A non-success result
        // is ignored, so the banners already shown stay.
        HttpUtils().executePostByStream(activity, ApiPaths.dictListPath, mapOf("type" to "Android_COURIER_CAROUSEL"), object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                if (AppSettings.typeCodeOne == resultParams.result) {
                    val resultList = resultParams.rsList
                    // Clear then refill, so a success with an empty list removes every banner and
                    // repeated loads don't pile up.
                    adList.clear()
                    if (resultList!!.size > 0) {
                        adList.addAll(resultList)
                    }
                    adapter!!.notifyDataSetChanged()
                }
            }
        })
    }

    /***
     * function:获取状态为待投递的数据
     */
    fun loadDeliverList() {
        // Fixed query: first page, page size 10, blank post_name, status wait_delivery.
        var urlParams: Map<String, String> = mapOf("type" to "wait_delivery", "post_name" to "", "page_index" to "1", "page_size" to "10")
       HttpUtils().executeGetByStream(activity, ApiPaths.deliveryListPath, urlParams, object : ResultCallback {
           override fun onResult(resultParams: ResultParams) {
               if (AppSettings.typeCodeOne == resultParams.result) {
                   val resultMap = resultParams.rsMap
                   // dataList is cast to a list of string maps; every entry of that page is copied
                   // into deliverList.
                   val resultList: ArrayList<MutableMap<String, String>> = resultMap!!["dataList"] as ArrayList<MutableMap<String, String>>
                   // Replaced rather than appended, so each onResume leaves only the latest page.
                   deliverList.clear()
                   if (resultList.size > 0) {
                       deliverList.addAll(resultList)
                   }
               }
           }
       })
    }

    /***
     * function:校验是否认证
     */
    fun checkAuthStatus() {
        // Reads the user record from the server. A blank isAuth gives the not-authenticated
        // prompt, "N" gives the failed prompt, and any other value shows nothing.
        HttpUtils().executePostByStream(activity, ApiPaths.userGetPath, mapOf(), object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                if (AppSettings.typeCodeOne == resultParams.result) {
                    val resultMap = resultParams.rsMap
                    if (null != resultMap) {
                        val authStatus: String? = MapValues.getString(resultMap, "isAuth")
                        if (CommonUtil.isBlank(authStatus)) {
                            // The runnable runs 200 ms later and then sends a message, so the
                            // dialog is opened from messageHandler.handleMessage on the handler's
                            // looper.
                            messageHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    val mess = Message()
                                    mess.obj = "您未认证，请先认证"
                                    messageHandler.sendMessage(mess)
                                }
                            }, 200)
                        } else if ("N" == authStatus) {
                            messageHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    val mess = Message()
                                    mess.obj = "您认证未通过，请再次认证"
                                    messageHandler.sendMessage(mess)
                                }
                            }, 200)
                        }
                    }
                }
            }
        })
    }

    /***
     * function:发送Device token到服务器
     */
    fun registerDeviceToken() {
        // channelId comes from the preferences file named by channelIdKey. If it was never stored,
        // it defaults to "" and that empty value is still sent.
        val preferences = getSharedPreferences(PreferenceKeys.channelIdKey, MODE_PRIVATE)
        val channelId = preferences.getString("channelId", "")
        HttpUtils().executePostByStream(activity, ApiPaths.setDeviceTokenPath, mapOf("androidDeviceToken" to channelId), object : ResultCallback {
            override fun onResult(resultParams: ResultParams) {
                // The response is not inspected; the token is logged whatever the result.
                Log.d("info", "发送deviceToken****$channelId")
            }
        })
    }

    /**
     * 定位
     */
    fun requestLocation() {
        // One-shot, high-accuracy fix. A new client is created on every onResume, and the one
        // before it is released.
        val mLocationOption = AMapLocationClientOption()
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        mLocationOption.setOnceLocation(true)
        locationClient?.onDestroy()
        val mLocationClient = AMapLocationClient(activity)
        locationClient = mLocationClient
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
        mLocationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(amapLocation: AMapLocation) {
                // On success, latitude and longitude are stored as their decimal strings (for
                // example 31.23 becomes "31.23") along with the address. On failure only the error
                // is logged, and the stored location stays unchanged.
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    amapLocation.getLocationType()
                    amapLocation.getAccuracy()
                    val latitude = amapLocation.getLatitude()
                    val longitude = amapLocation.getLongitude()
                    val date = Date(amapLocation.getTime())
                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    df.format(date)
                    // Load, modify, save: fields of the stored user info other than lat, lng and
                    // address are kept as they were.
                    val userInfo = UserInfoStore.loadUserInfo(activity)
                    userInfo.lat = latitude.toString() + ""
                    userInfo.lng = longitude.toString() + ""
                    userInfo.address = amapLocation.getAddress().toString()
                    UserInfoStore.saveUserInfo(activity, userInfo)
                    Log.d("info", "获取定位信息成功****************, latitude:$latitude, longitude:$longitude")
                } else {
                    Log.d("info", "获取定位信息失败****************, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo())
                }
            }
        })
    }


    /***
     * function:认证弹窗
     */
    fun showAuthDialog(title: String) {
        // The confirm button's onStart opens AuthActivity; cancelling does nothing because
        // onFinish is empty.
        PopupHelper.showConfirmPopupWithButtons(activity, title, "马上认证", "取消", object : RequestListener {
            override fun onStart() {
                    startActivity<AuthActivity>()
            }

            override fun onFinish() {}
        })
    }


    /***
     * function:点击事件
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.relativelayout_home_deliver -> {
                // A non-empty waiting list leads to the list screen; otherwise the courier picks a
                // station first.
                if (deliverList.size > 0) {
                    startActivity<DeliverListActivity>()
                } else {
                    startActivity<SelectStationActivity>()
                }
            }

            R.id.relativelayout_home_express_list -> startActivity<ExpressTabActivity>()
            R.id.relativelayout_home_deliver_record -> startActivity<DeliverRecordActivity>()
            // The stage search is the map's station list, with its search.
            R.id.relativelayout_home_search, R.id.relativelayout_home_stage_search-> startActivity<MapActivity>()
            R.id.relativelayout_home_personal_center-> startActivity<PersonalActivity>()
            else -> {}
        }
    }

    /***
     * function:更新数据
     */
    override fun onResume() {
        super.onResume()
        // These three run on every return to the foreground, so counters, location and the waiting
        // list are refreshed each time.
        loadDeliveryStats()
        requestLocation()
        loadDeliverList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the client of the last requestLocation; earlier ones were already released by
        // requestLocation itself.
        locationClient?.onDestroy()
    }

    /**
     * 按键返回
     *
     * @param keyCode 当前点击按键code
     * @param event   事件
     * @return 是否停留在本项
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var flag = true
        // For back, exitOnDoubleBack handles it and super is not called, so the default back
        // behaviour of finishing the activity does not run. All other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitOnDoubleBack()
            flag = false
        } else {
            flag = super.onKeyDown(keyCode, event)
        }
        return flag
    }
}
