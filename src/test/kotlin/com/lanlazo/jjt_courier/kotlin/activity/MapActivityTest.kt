/*
 * Tests MapActivity's station markers, its info panel and its hand-offs to navigation apps and to
 * PostSearchActivity. open() resets Backend, can rename one station, signs in, and saves a known
 * position and address before building the activity. As a result the panel first shows the current
 * location. Markers are read from the MapView's AMap. The search hands over 3 stations while the
 * map holds 4 markers. The navigation test creates the apps' data folders, which the chooser
 * checks for, and then reads the query parameters of the started intents.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.Marker
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class MapActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(stationName: String = "阳光花园驿站"): MapActivity {
        Backend.reset()
        // first() throws if no station has that name. The rename happens before the activity is
        // built, so the station list it loads carries the new name.
        Backend.server.data.getValue("stations").first { it["postName"] == "阳光花园驿站" }["postName"] = stationName
        Backend.signIn(app)
        val user = UserInfoStore.loadUserInfo(app)
        // Saving a position and address makes the panel start on the current location with this
        // address.
        user.lat = "39.9000"; user.lng = "116.4000"; user.address = "长安街1号"
        UserInfoStore.saveUserInfo(app, user)
        return Robolectric.buildActivity(MapActivity::class.java).setup().get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * mapScreenMarkers lists the markers currently placed on the map.
     */
    private fun markers(activity: MapActivity): List<Marker> = activity.findViewById<MapView>(R.id.mapview_map).map.mapScreenMarkers

    @Test
    fun stationsShowAsMarkersAndATappedOneOffersNavigation() {
        val activity = open()
        waitFor { markers(activity).size == 4 }
        assertEquals("当前位置", text(activity, R.id.textview_map_name))
        assertEquals("长安街1号", text(activity, R.id.textview_map_address))
        val station = markers(activity).first { it.title == "阳光花园驿站" }
        // onMarkerClick is called directly with the station's marker. The panel switches to that
        // station's address and shows the go button.
        activity.onMarkerClick(station)
        assertEquals("阳光大街66号", text(activity, R.id.textview_map_address))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageview_map_go).visibility)

        activity.findViewById<View>(R.id.imageview_map_go).performClick()
        val chooser = shadowOf(app).latestPopupWindow!!.contentView
        // No navigation app folder exists in this test, so choosing Gaode only shows the
        // not-installed toast.
        chooser.findViewById<TextView>(R.id.popupwindow_map_tv_gaode).performClick()
        assertEquals("没有安装高德地图客户端，请先下载该地图应用", ShadowToast.getTextOfLatestToast())

        // The search icon hands the stations to PostSearchActivity; the one chosen there is selected and highlighted.
        activity.findViewById<View>(R.id.action_function_iv_right).performClick()
        // The recorded start keeps its request code, and receiveResult below uses that code to
        // route the result back to the activity.
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PostSearchActivity::class.java.name, search.intent.component!!.className)
        val stations = JsonUtil.parseList(search.intent.getStringExtra("postList"))
        assertEquals(3, stations.size)
        // The result carries the chosen station as JSON under "postItem". The activity then shows
        // that station and swaps its marker icon.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
                Intent().putExtra("postItem", JsonUtil.toJson(stations.first { it["postName"] == "东湖驿站" })))
        assertEquals("东湖驿站", text(activity, R.id.textview_map_name))
        assertEquals("东湖路3号", text(activity, R.id.textview_map_address))
        val highlighted = markers(activity).first { it.title == "东湖驿站" }
        // createdFromResId tells which drawable built each marker bitmap. The chosen station uses
        // map_icon_gj_p, and the others keep map_icon_gj.
        assertEquals(R.mipmap.map_icon_gj_p, shadowOf(highlighted.icons[0].bitmap).createdFromResId)
        assertEquals(R.mipmap.map_icon_gj, shadowOf(markers(activity).first { it.title == "阳光花园驿站" }.icons[0].bitmap).createdFromResId)
    }

    @Test
    fun opensWithTheStationsBeforeALocationFix() {
        Backend.reset()
        Backend.signIn(app)
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // The stations lie off the screen around (0, 0): the search icon offers them.
        waitFor { activity.findViewById<View>(R.id.relativelayout_map_info).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.action_function_iv_right).performClick()
        assertEquals(3, JsonUtil.parseList(shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("postList")).size)
    }

    @Test
    fun navigationLinksCarryTheStationAndBaiduGetsConvertedCoordinates() {
        // A name with characters that mean something in a link.
        val name = "阳光花园驿站(3#楼&A座?)"
        val activity = open(name)
        waitFor { markers(activity).size == 4 }
        activity.onMarkerClick(markers(activity).first { it.title == name })
        // The chooser checks for the navigation apps' data folders.
        val folders = listOf(File("/data/data/com.autonavi.minimap"), File("/data/data/com.baidu.BaiduMap")).filter { it.mkdirs() }
        try {
            activity.findViewById<View>(R.id.imageview_map_go).performClick()
            shadowOf(app).latestPopupWindow!!.contentView.findViewById<TextView>(R.id.popupwindow_map_tv_gaode).performClick()
            val gaode = shadowOf(activity).nextStartedActivity
            assertEquals("com.autonavi.minimap", gaode.`package`)
            // Gaode gets the station's GCJ-02 point 39.915, 116.404 unchanged, with dev and style
            // both 0.
            assertEquals(listOf("amap", name, "39.915", "116.404", "0", "0"),
                    listOf("sourceApplication", "poiname", "lat", "lon", "dev", "style").map { gaode.data.getQueryParameter(it) })

            activity.findViewById<View>(R.id.imageview_map_go).performClick()
            shadowOf(app).latestPopupWindow!!.contentView.findViewById<TextView>(R.id.popupwindow_map_tv_baidu).performClick()
            val baidu = shadowOf(activity).nextStartedActivity
            assertEquals("com.baidu.BaiduMap", baidu.`package`)
            assertEquals("driving", baidu.data.getQueryParameter("mode"))
            // matchEntire needs the whole destination to fit. The groups are lat, lng and the name
            // after "|name:".
            val target = Regex("latlng:([0-9.]+),([0-9.]+)\\|name:(.*)").matchEntire(baidu.data.getQueryParameter("destination")!!)!!
            assertEquals(name, target.groupValues[3])
            // Baidu's BD-09 of the GCJ-02 point (39.9150, 116.4040).
            assertEquals(39.921337, target.groupValues[1].toDouble(), 1e-5)
            assertEquals(116.410369, target.groupValues[2].toDouble(), 1e-5)
        } finally {
            folders.forEach { it.delete() }
        }
        // The map still holds its markers after both hand-offs.
        assertTrue(markers(activity).isNotEmpty())
    }
}
