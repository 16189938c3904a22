/*
 * Lists wallet transactions from string maps, showing the "expenseTypeText", "tradeTime" and "fee"
 * entries and an icon chosen by the fee's sign. Rows are recycled through a ViewHolder held in the
 * view's tag, which is created when its layout's views are looked up once. Every bind overwrites
 * the icon and the three texts for the current position.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.MapValues

class WalletDetailAdapter(private val context: Context, private var items: List<Map<String, String>>) : BaseAdapter() {

    override fun getItem(position: Int): Map<String, String> {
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
        val row = getItem(position)
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_wallet_detail_list, null)
            holder = ViewHolder()
            holder.payType = view.findViewById<View>(R.id.wallet_detail_item_tv_pay_type) as TextView
            holder.date = view.findViewById<View>(R.id.wallet_detail_item_tv_date) as TextView
            holder.money = view.findViewById<View>(R.id.wallet_detail_item_tv_money) as TextView
            holder.deal = view.findViewById<View>(R.id.wallet_detail_item_tv_deal) as TextView
            holder.dealIcon = view.findViewById<View>(R.id.wallet_detail_item_iv_deal) as ImageView
            holder.image = view.findViewById<View>(R.id.wallet_detail_item_iv_img) as ImageView
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val money = MapValues.getString(row, "fee")
        // The test is a plain substring check: "-20.00" gets icon_tx and "20.00" gets icon_zf.
        // Since both branches set the image, a recycled row never keeps the icon of the row it
        // showed before.
        if (money.contains("-")) {
            holder.image!!.setImageResource(R.mipmap.icon_tx)
        } else {
            holder.image!!.setImageResource(R.mipmap.icon_zf)
        }
        holder.payType!!.text = MapValues.getString(row, "expenseTypeText")
        holder.date!!.text = MapValues.getString(row, "tradeTime")
        holder.money!!.text = money
        return view
    }

    /**
     * Fields are filled only when a row is inflated, so the non-null assertions in getView rely on
     * every tagged view having come through that branch.
     */
    inner class ViewHolder {
        var payType: TextView? = null
        var date: TextView? = null
        var money: TextView? = null
        var deal: TextView? = null
        var dealIcon: ImageView? = null
        var image: ImageView? = null
    }

}
