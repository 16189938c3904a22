/*
 * Shows express companies as list rows, each with a name and a logo, from maps of strings. getView
 * reuses a recycled row through the ViewHolder kept in its tag, sets the name from logistics_name
 * and asks CompanyLogoLoader for a drawable keyed by logistics_code.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.javas.sortListView.CompanyLogoLoader
import com.lanlazo.jjt_courier.kotlin.util.MapValues

class ExpressCompanyAdapter(private val context: Context, private var list: MutableList<Map<String, String>>) : BaseAdapter() {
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
        // Ids equal positions, so they are not stable across list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val map = getRecord(position)
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            // This runs only for new rows, and the holder kept in the tag saves the findViewById
            // lookups on later binds.
            view = LayoutInflater.from(context).inflate(R.layout.item_express_company, null)
            holder = ViewHolder()
            holder.nameView = view.findViewById<View>(R.id.express_company_tv_name) as TextView
            holder.logoView = view.findViewById<View>(R.id.express_company_iv_logo) as ImageView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        holder.nameView!!.text = MapValues.getString(map, "logistics_name")
        val d = CompanyLogoLoader.getLogo(context, MapValues.getString(map, "logistics_code"))
        // The image is set on every bind, either to the loaded logo or to the list_img_bitmap
        // placeholder when the loader returns null. As a result, a recycled row never keeps the
        // previous company's logo.
        if (d != null) {
            holder.logoView!!.setImageDrawable(d)
        } else {
            holder.logoView!!.setImageResource(R.mipmap.list_img_bitmap)
        }
        return view
    }

    inner class ViewHolder {
        var nameView: TextView? = null
        var logoView: ImageView? = null
    }
}
