/*
 * Binds a list of delivery-batch maps to item_deliver_list rows, with the position used as both
 * index and item id. The first getView for a row inflates it and stores its five text views in a
 * ViewHolder tag. Later calls with a recycled view reuse that holder. Every field is rewritten on
 * each bind, so recycled rows show only the current item.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.MapValues

/**
 * 投递列表adapter
 */
class DeliverListAdapter(private val context: Context, private var list: List<Map<String, String>>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return getItemMap(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun getItemMap(position: Int): Map<String, String>{
        return list.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItemMap(position)
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_deliver_list, null)

            holder = ViewHolder()
            holder.nameView = view.findViewById(R.id.deliver_list_tv_name) as TextView
            holder.statusView = view.findViewById(R.id.deliver_list_tv_status) as TextView
            holder.countView = view.findViewById(R.id.deliver_list_tv_count) as TextView
            holder.typeView = view.findViewById(R.id.deliver_list_tv_type) as TextView
            holder.dateView = view.findViewById(R.id.deliver_list_tv_date) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // The status is read once because it drives both the status text and the action label
        // below.
        val status: String = MapValues.getString(item, "statusName")

        holder.nameView!!.text = MapValues.getString(item,"postName")
        holder.statusView!!.text = status
        // The int from MapValues is appended to the label, so an orderNum of 5 shows as "已扫描：5".
        holder.countView!!.text = "已扫描：" + MapValues.getInt(item,"orderNum")

        // Only an exact "撤回" status gives "再次投递"; every other status, including any the server may
        // add later, falls to "马上投递".
        val typeText = if ("撤回" == status) "再次投递" else "马上投递"

        holder.typeView!!.text = typeText
        holder.dateView!!.text = MapValues.getString(item,"createTime")

        return view
    }


    inner class ViewHolder {
        var nameView: TextView? = null
        var statusView: TextView? = null
        var countView: TextView? = null
        var typeView: TextView? = null
        var dateView: TextView? = null
    }

}
