package com.lanlazo.jjt_courier.javas.sortListView

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanlazo.jjt_courier.R

/**
 * Lists SortModels, sorted by letter; the first item of each letter group shows the letter above it.
 */
class SortAdapter(private val context: Context, private val list: List<SortModel>) : BaseAdapter() {
    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = list[position]
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_sortlistview, null)
            holder = ViewHolder()
            holder.letterView = view.findViewById<View>(R.id.sortlistview_tv_letter) as TextView
            holder.nameView = view.findViewById<View>(R.id.sortlistview_tv_name) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // The letter header is shown only on the first item of its group.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.letterView!!.visibility = View.VISIBLE
            holder.letterView!!.text = model.sortLetters
        } else {
            holder.letterView!!.visibility = View.GONE
        }
        holder.nameView!!.text = model.name
        return view
    }

    /**
     * The sort letter of the item at this position.
     */
    fun getSectionForPosition(position: Int): Char {
        return list[position].sortLetters.firstOrNull() ?: '#'
    }

    /**
     * The position of the first item sorted under this letter, or -1 when there is none.
     */
    fun getPositionForSection(section: Char): Int {
        for (i in list.indices) {
            if (list[i].sortLetters.firstOrNull() == section) {
                return i
            }
        }
        return -1
    }

    inner class ViewHolder {
        var letterView: TextView? = null
        var nameView: TextView? = null
    }
}
