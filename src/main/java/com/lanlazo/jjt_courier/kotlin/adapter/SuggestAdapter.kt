/*
 * Shows local images, one per item, where each item is a file path. Each bind reuses a ViewHolder
 * from the view's tag. It hands the path, as a file URI, to Universal Image Loader with the
 * options from buildOptions, and the loader fills the cached ImageView asynchronously.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.lanlazo.jjt_courier.R

class SuggestAdapter(private val context: Context, private var items: List<String>) : BaseAdapter() {

    override fun getItem(position: Int): String {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_suggest, null)
            holder = ViewHolder()
            holder.pic = view.findViewById<View>(R.id.suggest_item_iv_pic) as ImageView
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        ImageLoader.getInstance().displayImage("file://" + getItem(position), holder.pic, buildOptions())
        return view
    }

    /**
     * Built afresh on each call. One icon stands in while loading, for an empty URI and on
     * failure. Resetting the view first keeps a recycled row from briefly showing its previous
     * picture, and RGB_565 halves pixel memory against ARGB_8888 by dropping alpha.
     */
    private fun buildOptions(): DisplayImageOptions {
        return DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.list_icon_add)
                .showImageForEmptyUri(R.mipmap.list_icon_add)
                .showImageOnFail(R.mipmap.list_icon_add)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build()
    }

    inner class ViewHolder {
        var pic: ImageView? = null
    }

}
