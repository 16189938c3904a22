/*
 * Binds delivery records, each a map of strings, to list rows that show the order number, the
 * status name and an optional storage-location line, with a back button on each row. getView
 * inflates a row only when no recycled view is given, and caches its four text views in a
 * ViewHolder kept in the view's tag. Pressing back sends the row's orderId and deliveryId to the
 * ValueCallback passed to the constructor.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.callback.ValueCallback
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues

class DeliverRecordInfoAdapter(private val context: Context, private var list: MutableList<Map<String, String>>, val clickListener: ValueCallback) : BaseAdapter() {
    override fun getItem(position: Int): Any {
        return getRecord(position)
    }

    override fun getCount(): Int {
        return list.size
    }

    fun getRecord(position: Int): Map<String, String> {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The row position doubles as the item id, so ids follow positions and change when the
        // list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val map = getRecord(position)
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            // The row is inflated without a parent, and the holder stored in its tag is what the
            // recycle branch casts back on later calls.
            view = LayoutInflater.from(context).inflate(R.layout.item_deliver_recordinfo, null)
            holder = ViewHolder()
            holder.nameView = view.findViewById<View>(R.id.deliver_recordinfo_tv_name) as TextView
            holder.statusView = view.findViewById<View>(R.id.deliver_recordinfo_tv_status) as TextView
            holder.backView = view.findViewById<View>(R.id.deliver_recordinfo_tv_back) as TextView
            holder.seatNoView = view.findViewById<View>(R.id.deliver_recordinfo_tv_seatno) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // Both branches set visibility because a recycled row may still hold the state of an
        // earlier record. The location line is hidden only when status is "delivery" and
        // orderStatus is "no_receive" at the same time.
        if ("delivery" == MapValues.getString(map, "status") && "no_receive" == MapValues.getString(map, "orderStatus")) {
            holder.seatNoView!!.visibility = View.GONE
        } else {
            holder.seatNoView!!.visibility = View.VISIBLE
        }
        holder.nameView!!.text = MapValues.getString(map, "orderNo")
        holder.statusView!!.text = MapValues.getString(map, "statusName")
        // A blank libraryNo gives empty text, so a visible row never shows the label prefix on its
        // own.
        holder.seatNoView!!.text = if (CommonUtil.isBlank(MapValues.getString(map, "libraryNo"))) "" else "库位号：${MapValues.getString(map, "libraryNo")}"
        // Each bind replaces the earlier listener, so on a recycled row the callback sends this
        // record's ids rather than those of the record shown there before.
        holder.backView!!.setOnClickListener({
            val backMap = mapOf("orderId" to MapValues.getString(map, "orderId"), "deliveryId" to MapValues.getString(map, "deliveryId"))
            clickListener.onValue(backMap)
        })
        return view
    }

    inner class ViewHolder {
        var nameView: TextView? = null
        var statusView: TextView? = null
        var backView: TextView? = null
        var seatNoView: TextView? = null
    }
}
