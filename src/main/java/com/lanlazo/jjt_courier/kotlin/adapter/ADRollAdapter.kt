/*
 * Shows one full-size, stretched ImageView per map in the list inside a rolling pager, loading
 * each image from the map's "text" value through the shared ImageLoader. getCount sets the page
 * count to the list size, and getView builds a new view on every call, so no view is reused
 * between pages.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.lanlazo.jjt_courier.R
import com.jude.rollviewpager.adapter.StaticPagerAdapter
import org.apache.commons.collections.MapUtils

/**
 * An adapter for Roll
 */
class ADRollAdapter(private var list: List<Map<String, String>>) : StaticPagerAdapter() {

    override fun getView(container: ViewGroup, position: Int): View {
        var iv = ImageView(container.context)
        // MapUtils returns null when "text" is missing, and the loader then shows the same
        // placeholder it uses while loading and on failure.
        val url = MapUtils.getString(list[position], "text")
        ImageLoader.getInstance().displayImage(url, iv, createOptions())
        iv.scaleType = ImageView.ScaleType.FIT_XY
        iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return iv
    }

    override fun getCount(): Int {
        return list.size
    }

    private fun createOptions(): DisplayImageOptions {
        // A fresh options object is built for each page; RGB_565 stores two bytes per pixel
        // instead of four, which cuts bitmap memory for full-width images.
        return DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.home_img_carousel1)
                        .showImageForEmptyUri(R.mipmap.home_img_carousel1)
                        .showImageOnFail(R.mipmap.home_img_carousel1)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .resetViewBeforeLoading(true)
                        .build()
    }
}
