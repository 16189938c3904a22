package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import com.lanlazo.jjt_courier.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The view with this id in the newest window holding one: the app's popups are windows of their own. */
fun <T : View> windowView(id: Int): T? =
        WindowManagerGlobal.getInstance().windowViews.asReversed().asSequence().mapNotNull { it.findViewById<T>(id) }.firstOrNull()

/** The rows a list shows (its adapter's maps, without the refresh header and footer). */
@Suppress("UNCHECKED_CAST")
fun mapRows(list: ListView): List<Map<String, String>> =
        (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? Map<String, String> }

/** The view of a list row (position counts the refresh header), made by the app's adapter. */
fun adapterRowView(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

/** ScanActivity started with these extras, its preview surface created as on a device (the camera opens). */
fun startScan(vararg extras: Pair<String, String>): ActivityController<ScanActivity> =
        startScan(Intent(RuntimeEnvironment.getApplication(), ScanActivity::class.java)
                .apply { extras.forEach { putExtra(it.first, it.second) } })

fun startScan(intent: Intent): ActivityController<ScanActivity> {
    val controller = Robolectric.buildActivity(ScanActivity::class.java, intent).setup()
    val holder = shadowOf(controller.get().findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    return controller
}
