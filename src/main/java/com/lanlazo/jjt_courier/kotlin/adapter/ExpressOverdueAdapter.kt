/*
 * Shows the same parcel rows as ExpressListAdapter, with the same layout, but replaces the status
 * with a count of overdue days when a past receiveTime is present. getView recycles rows through a
 * ViewHolder in the view's tag and works out the status text inside a try block. It then binds the
 * other fields the same way as the plain list.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import java.text.SimpleDateFormat

class ExpressOverdueAdapter(private val context: Context, private var list: List<Map<String, String>>) : BaseAdapter() {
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
        // Ids equal positions, so they change whenever the list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val map = getRecord(position)
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_express_list, null)
            holder = ViewHolder()
            holder.nameView = view.findViewById<View>(R.id.express_list_tv_name) as TextView
            holder.statusView = view.findViewById<View>(R.id.express_list_tv_status) as TextView
            holder.orderNoView = view.findViewById<View>(R.id.express_list_tv_orderno) as TextView
            holder.phoneView = view.findViewById<View>(R.id.express_list_tv_tel) as TextView
            holder.seatNoView = view.findViewById<View>(R.id.express_list_tv_seatno) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // A failure in this block, such as a receiveTime that does not match the pattern, makes
        // the row fall back to the record's statusText.
        try {
            val receiveTime: String = MapValues.getString(map, "receiveTime")
            if (CommonUtil.isBlank(receiveTime)) {
                holder.statusView!!.text = MapValues.getString(map, "statusText")
            } else {
                // SimpleDateFormat parses in the device's default time zone, and a new formatter
                // is built on each bind.
                val sdf =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val receiveLong: Long = sdf.parse(receiveTime).getTime()
                val currentLong: Long = System.currentTimeMillis()
                val diff: Long = currentLong - receiveLong
                // A receive time equal to now or later shows the plain statusText instead of a
                // count.
                if (diff > 0) {
                    // days since receipt, rounded up
                    val overdueDay: Int = Math.ceil((diff / 60.0 / 60.0 / 24.0 / 1000.0)).toInt()
                    // For example, a diff of 90,000,000 ms is about 1.04 days and shows as 2.
                    // Exactly 86,400,000 ms shows as 1, and any positive diff under a day also
                    // shows as 1.
                    holder.statusView!!.text = "已逾期${overdueDay}天"
                } else {
                    holder.statusView!!.text = MapValues.getString(map, "statusText")
                }
            }
        } catch (e: Exception) {
            holder.statusView!!.text = MapValues.getString(map, "statusText")
            e.printStackTrace()
        }
        val libraryNo = MapValues.getString(map, "libraryNo")
        // Visibility is set in both branches because a recycled row may carry the hidden state
        // left by an earlier record with a blank libraryNo.
        if (CommonUtil.isBlank(libraryNo)) {
            holder.seatNoView!!.visibility = View.GONE
        } else {
            holder.seatNoView!!.visibility = View.VISIBLE
        }
        holder.nameView!!.text = MapValues.getString(map, "postName")
        holder.orderNoView!!.text = MapValues.getString(map, "orderNo")
        holder.phoneView!!.text = "收件电话：${MapValues.getString(map, "receiverPhone")}"
        holder.seatNoView!!.text = "库位号：${libraryNo}"
        return view
    }

    inner class ViewHolder {
        var nameView: TextView? = null
        var statusView: TextView? = null
        var orderNoView: TextView? = null
        var phoneView: TextView? = null
        var seatNoView: TextView? = null
    }
}
