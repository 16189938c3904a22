/*
 * Shows a map centred on the courier's stored position, loads every post from the server and draws
 * one marker per post that has coordinates, plus a marker for the current position. Tapping a
 * marker, or picking a post on the search screen, fills the bottom info panel, records the
 * destination in selectedLatLng and redraws all markers with the chosen one highlighted.
 * markerOptions and postList are filled together in addMarkers: the first is reused to redraw
 * after the map is cleared, the second is sent as JSON to the search screen. The MapView needs
 * every lifecycle callback forwarded to it, which the overrides at the end do.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.lanlazo.jjt_courier.R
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
import kotlinx.android.synthetic.main.activity_map.*

class MapActivity : BaseActivity(),AMap.OnMapClickListener,AMap.OnMarkerClickListener {
    private val activity:Activity = this
    private var aMap:AMap? = null
    // Overwritten in initView from the stored user info before any marker or camera move uses it.
    private var currentLatLng:LatLng = LatLng(26.037474, 119.210756)
    // Stays null until a marker is tapped or a search result comes back, and the go button does
    // nothing while it is null.
    private var selectedLatLng:LatLng? = null
    private val latLngs:MutableList<LatLng> = mutableListOf()
    // Holds only posts with non-blank lat and lng. It is empty if the search screen is opened
    // before the fetch has finished.
    private var postList:MutableList<Map<String, String>> = mutableListOf()
    // Kept in the same order as postList, so that highlightMarker can redraw every post after
    // aMap.clear().
    private var markerOptions:MutableList<MarkerOptions> = mutableListOf()
    // Lets onActivityResult tell the search screen's result apart from other results.
    private val requestCode = 10001
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        // The MapView must get onCreate with the saved state before its map is read in initView.
        mapview_map.onCreate(savedInstanceState)
        initHeadView(findViewById(R.id.title_action_bar))
        initView()
    }

    //初始化组件
    fun initView(){
        titleText?.text = resources.getString(R.string.stage_search)
        rightIcon!!.visibility = View.VISIBLE
        rightIcon!!.setImageResource(R.mipmap.list_icon_black_search)
        aMap = mapview_map.map
        currentLatLng = LatLng(UserInfoStore.loadUserInfo(activity).lat.toDouble(),
                UserInfoStore.loadUserInfo(activity).lng.toDouble())
        // Starts at zoom 13. addMarkers later switches to zoom 14 once posts arrive.
        aMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,13f))
        aMap!!.setOnMarkerClickListener(this)
        aMap!!.setOnMapClickListener(this)
        rightIcon!!.setOnClickListener{
            val intent = Intent(activity,PostSearchActivity::class.java)
            intent.putExtra("postList",JsonUtil.toJson(postList))
            startActivityForResult(intent,requestCode)
        }
        //定位按钮
        imageview_map_location.setOnClickListener{
            textview_map_name.text = "当前位置"
            textview_map_address.text = UserInfoStore.loadUserInfo(activity).address
            relativelayout_map_info.visibility = View.VISIBLE
            imageview_map_go.visibility = View.GONE
            // changeLatLng only pans, so the user's current zoom is kept.
            aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng))
        }
        imageview_map_go.setOnClickListener{
            if(selectedLatLng != null){
                val lat:LatLng = selectedLatLng!!
                // The destination name is taken from whatever the info panel currently shows.
                PopupHelper.showMapPopup(activity,lat.latitude,lat.longitude,textview_map_name.text.toString())
            }
        }
        fetchPosts()
    }

    //请求网络，获取站点数据
    fun fetchPosts(){
        val httpUtils = HttpUtils()
        httpUtils.executeGetByStream(activity, AppConfig.ApiPaths.allPostListPath, mapOf(),object: ResultCallback{
            override fun onResult(result: ResultParams) {
                // On failure or an empty list, addMarkers is not called, so not even the
                // current-position marker is drawn.
                if(AppConfig.AppSettings.typeCodeOne == result.result){
                    val list = result.rsList
                    if(list.size > 0){
                        addMarkers(list)
                    }
                }
            }
        })
    }

    //标记站点
    private fun addMarkers(list:List<Map<String, String>>){
        val builder = LatLngBounds.Builder()
        //设置当前位置
        val startMarker = MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources,R.mipmap.map_icon_position))).
                title("当前位置").
                position(currentLatLng).
                draggable(true)
        // The current position is drawn first, and the panel shows it with the go button hidden,
        // because no destination is chosen yet.
        aMap!!.addMarker(startMarker)
        textview_map_name.text = "当前位置"
        textview_map_address.text = UserInfoStore.loadUserInfo(activity).address
        relativelayout_map_info.visibility = View.VISIBLE
        imageview_map_go.visibility = View.GONE
        latLngs.add(currentLatLng)
        builder.include(currentLatLng)
        for(item:Map<String, String> in list){
            val lat = MapValues.getString(item, "lat")
            val lng = MapValues.getString(item, "lng")
            // A post missing lat or lng is skipped completely: it is neither drawn nor added to
            // postList, so the search screen cannot offer it either.
            if(!CommonUtil.isBlank(lat) && !CommonUtil.isBlank(lng)){
                val latLng = LatLng(lat.toDouble(), lng.toDouble())
                //设置站点
                val markerOption = MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources,R.mipmap.map_icon_gj))).
                        title(MapValues.getString(item, "postName")).
                        snippet(MapValues.getString(item, "address")).
                        position(latLng).
                        draggable(true)
                // The options are also kept, so that highlightMarker can draw this marker again
                // after clearing the map.
                aMap!!.addMarker(markerOption)
                markerOptions.add(markerOption)
                latLngs.add(latLng)
                postList.add(item)
                builder.include(latLng)
            }
        }
        //适配地图缩放
        aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng))
        // Centres on the current position, then zooms to 14 in a second camera move.
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(14f))
    }

    //点击一个marker点后，显示item的详细信息
    override fun onMarkerClick(marker: Marker?): Boolean {
        // The tapped marker's position becomes the destination used by the go button.
        selectedLatLng = LatLng(marker!!.position.latitude,marker!!.position.longitude)
        textview_map_name.text = marker!!.title.toString()
        textview_map_address.text = marker!!.snippet.toString()
        relativelayout_map_info.visibility = View.VISIBLE
        imageview_map_go.visibility = View.VISIBLE
        textview_map_address.visibility = View.VISIBLE
        highlightMarker(marker!!.position.latitude.toString(),marker!!.position.longitude.toString())
        // Returning true marks the click as handled, so the map's default marker click handling is
        // skipped.
        return true
    }

    // Only the panel is hidden. selectedLatLng keeps the last destination.
    override fun onMapClick(latLng: LatLng?) {
        //隐藏显示具体信息的布局
        relativelayout_map_info.visibility = View.GONE
    }

    //设置站点同时高亮显示
    private fun highlightMarker(lat:String,lng:String){
        // clear() also removes the current-position marker, so it is drawn again right after.
        aMap!!.clear()
        val startMarker = MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources,R.mipmap.map_icon_position))).
                title("当前位置").
                position(currentLatLng).
                draggable(true)
        aMap!!.addMarker(startMarker)
        for(markerOption:MarkerOptions in markerOptions){
            // Markers are matched by comparing the Double.toString text of their coordinates, e.g.
            // a latitude parsed from "26.1" gives "26.1" on both sides.
            if(lat == markerOption.position.latitude.toString() &&
                    lng == markerOption.position.longitude.toString()){
                // icon() changes the stored options themselves, so each one not matched below is
                // set back to the normal icon on every call.
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources,R.mipmap.map_icon_gj_p)))
                aMap!!.moveCamera(CameraUpdateFactory.changeLatLng(markerOption.position))
            }else{
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources,R.mipmap.map_icon_gj)))
            }
            aMap!!.addMarker(markerOption)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a successful result from the search screen started in initView.
        if(resultCode == Activity.RESULT_OK && requestCode == this.requestCode){
            val postItem = data!!.getStringExtra("postItem")
            // If the parsed map is empty, the result is ignored and the map is left as it was.
            val item = JsonUtil.parseMap(postItem)
            if(item.size > 0){
                selectedLatLng = LatLng(MapValues.getString(item, "lat").toDouble(),MapValues.getString(item, "lng").toDouble())
                textview_map_name.text = MapValues.getString(item, "postName")
                textview_map_address.text = MapValues.getString(item, "address")
                relativelayout_map_info.visibility = View.VISIBLE
                imageview_map_go.visibility = View.VISIBLE
                textview_map_address.visibility = View.VISIBLE
                // The parsed coordinate is turned back into strings so it can match the stored
                // markers in highlightMarker.
                highlightMarker(selectedLatLng!!.latitude.toString(), selectedLatLng!!.longitude.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each lifecycle event of the activity is passed on to the MapView.
        mapview_map.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapview_map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapview_map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapview_map.onDestroy()
    }
}
