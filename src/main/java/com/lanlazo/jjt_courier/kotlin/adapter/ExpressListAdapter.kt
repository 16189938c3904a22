/*
 * Renders parcel records as rows with the courier name, status text, order number, receiver phone
 * and an optional storage-location line. The adapter only reads the list it is given. getCount and
 * getRecord index it directly, and getView binds one map to a row whose text views are looked up
 * once and cached in a ViewHolder kept in the view's tag.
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

class ExpressListAdapter(private val context: Context, private var list: List<Map<String, String>>) : BaseAdapter() {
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
        // Ids equal positions, so they are not stable if the list is replaced or reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val map = getRecord(position)
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            // ExpressOverdueAdapter inflates this same layout and looks up the same view ids, so a
            // change to the layout affects both adapters.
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
        val libraryNo: String = MapValues.getString(map, "libraryNo")
        // Visibility is set both ways because a recycled row may have been hidden for an earlier
        // record. The line is hidden when CommonUtil.isBlank reports the libraryNo as blank.
        if (CommonUtil.isBlank(libraryNo)) {
            holder.seatNoView!!.visibility = View.GONE
        } else {
            holder.seatNoView!!.visibility = View.VISIBLE
        }
        holder.nameView!!.text = MapValues.getString(map, "postName")
        holder.statusView!!.text = MapValues.getString(map, "statusText")
        holder.orderNoView!!.text = MapValues.getString(map, "orderNo")
        // The phone and location texts get a fixed label prefix. The location text is set even
        // when its view is hidden, so visibility alone decides whether it appears.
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
