/*
 * Feeds a ListView with message rows, each a string map whose "title", "msgContent" and
 * "createTime" entries fill three text views. getView inflates a row only when the list offers no
 * recycled view. It caches that row's text views in a ViewHolder stored as the view's tag, and on
 * later calls rebinds the cached holder to the row at the given position.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.MapValues

class MessageListAdapter(private val context: Context, private var items: List<Map<String, String>>) : BaseAdapter() {

    override fun getItem(position: Int): Map<String, String> {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it names a slot rather than a message and changes if the
        // list is reordered.
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = getItem(position)
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_message_list, null)
            holder = ViewHolder()
            holder.status = view.findViewById<View>(R.id.messagelist_item_tv_status) as TextView
            holder.content = view.findViewById<View>(R.id.messagelist_item_tv_con) as TextView
            holder.date = view.findViewById<View>(R.id.messagelist_item_tv_date) as TextView
            view.tag = holder
        } else {
            view = convertView
            // A recycled view carries the holder set when it was inflated, so the three view
            // lookups are not repeated.
            holder = convertView.tag as ViewHolder
        }
        holder.status!!.text = MapValues.getString(row, "title")
        holder.content!!.text = MapValues.getString(row, "msgContent")
        holder.date!!.text = MapValues.getString(row, "createTime")
        return view
    }

    inner class ViewHolder {
        var status: TextView? = null
        var content: TextView? = null
        var date: TextView? = null
    }

}
