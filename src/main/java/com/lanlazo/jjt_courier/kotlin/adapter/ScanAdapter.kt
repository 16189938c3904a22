/*
 * Lists scanned parcels with their order number, receiver phone and a 1-based row number, and
 * reports taps back through a ValueCallback. Rows are recycled through a ViewHolder kept in the
 * view's tag, and each bind writes the texts and installs three click listeners. A tap sends a
 * copy of the row's map with two added keys. "position" holds the row index as text and "type"
 * names the tapped view ("express", "tel" or "delete"), so one callback can tell the three actions
 * apart.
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
import com.lanlazo.jjt_courier.kotlin.callback.ValueCallback
import com.lanlazo.jjt_courier.kotlin.util.MapValues

class ScanAdapter(private val context: Context, private var items: List<Map<String, String>>, val clickListener: ValueCallback) : BaseAdapter() {

    override fun getItem(position: Int): Map<String, String> {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = getItem(position)
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_scan_list, null)
            holder = ViewHolder()
            holder.express = view.findViewById<View>(R.id.scan_item_tv_express) as TextView
            holder.tel = view.findViewById<View>(R.id.scan_item_tv_tel) as TextView
            holder.number = view.findViewById<View>(R.id.scan_item_tv_number) as TextView
            holder.delete = view.findViewById<View>(R.id.scan_item_tv_delete) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.express!!.text = MapValues.getString(row, "orderNo")
        holder.tel!!.text = MapValues.getString(row, "receiverPhone")
        // Numbering is 1-based for display: position 0 shows "1" and position 4 shows "5".
        holder.number!!.text = (position + 1).toString()
        // Listeners are set again on every bind because a recycled view still holds closures over
        // the row and position it showed before.
        holder.express!!.setOnClickListener {
            val map = HashMap<String, String>()
            // The row is copied rather than changed, so the extra keys never land in the adapter's
            // own list; a row key named "position" or "type" is overwritten in the copy.
            map.putAll(row)
            map["position"] = position.toString()
            map["type"] = "express"
            clickListener.onValue(map)
        }
        holder.tel!!.setOnClickListener {
            val map = HashMap<String, String>()
            map.putAll(row)
            map["position"] = position.toString()
            map["type"] = "tel"
            clickListener.onValue(map)
        }
        holder.delete!!.setOnClickListener {
            val map = HashMap<String, String>()
            map.putAll(row)
            map["position"] = position.toString()
            map["type"] = "delete"
            clickListener.onValue(map)
        }
        return view
    }

    inner class ViewHolder {
        var express: TextView? = null
        var tel: TextView? = null
        var number: TextView? = null
        var delete: TextView? = null
    }

}
