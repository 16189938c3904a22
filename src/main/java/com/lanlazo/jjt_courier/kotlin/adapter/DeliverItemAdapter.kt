/*
 * Binds a list of delivery maps to item_deliver rows for a list view, using the position as both
 * list index and item id. getView inflates a row and caches its child views in a ViewHolder kept
 * as the view's tag only when no recycled view is passed. It then rebinds the text and visibility
 * on every call. getItem and getItemMap return the same map.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.MapValues

/**
 * 投递详情adapter
 */
class DeliverItemAdapter(private val context: Context, private var list: List<Map<String, String>>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return getItemMap(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A position outside 0 until getCount throws IndexOutOfBoundsException, as Kotlin's List.get
     * does.
     */
    fun getItemMap(position: Int): Map<String, String>{
        return list.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItemMap(position)
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_deliver, null)

            holder = ViewHolder()
            holder.nameView = view.findViewById(R.id.deliver_item_tv_name) as TextView
            holder.addressView = view.findViewById(R.id.deliver_item_tv_address) as TextView
            holder.stationView = view.findViewById(R.id.deliver_item_tv_station) as TextView
            holder.nameLayout = view.findViewById(R.id.deliver_item_ll_name) as LinearLayout
            view.tag = holder
        } else {
            view = convertView
            // This expects the recycled view to come from the inflate branch above, which set a
            // ViewHolder as its tag; any other tag fails the cast.
            holder = convertView.tag as ViewHolder
        }

        holder.nameView!!.text = MapValues.getString(item,"postName")
        holder.addressView!!.text = MapValues.getString(item,"address")

        // Both visibilities are set on every bind so that a recycled row never keeps the previous
        // item's layout. For example, "Y" hides the name block and shows the station label, and
        // any other value does the reverse.
        if ("Y" == MapValues.getString(item,"station")) {
            holder.nameLayout!!.visibility = View.GONE
            holder.stationView!!.visibility = View.VISIBLE
        } else {
            holder.nameLayout!!.visibility = View.VISIBLE
            holder.stationView!!.visibility = View.GONE
        }

        return view
    }


    inner class ViewHolder {
        var nameView: TextView? = null
        var addressView: TextView? = null
        var stationView: TextView? = null
        var nameLayout: LinearLayout? = null
    }

}
