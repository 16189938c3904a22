/*
 * Lists delivery records and lets the user revoke the ones still in "delivery" status. getView
 * binds each row and attaches a click handler that calls revokeDelivery. That method opens a
 * confirmation popup, and the popup's onStart posts the deliveryId to the revoke endpoint. On a
 * success code the record is removed from the list and the adapter is notified. The adapter holds
 * the caller's MutableList by reference, so the removal also changes the caller's list.
 */
package com.lanlazo.jjt_courier.kotlin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper

/**
 * 投递记录adapter
 */
class DeliverRecordAdapter(val context: Context, var list: MutableList<Map<String, String>>) : BaseAdapter() {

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
     * Indexes the current list directly, so after a revoke shrinks it, positions shift down for
     * every row after the removed one.
     */
    fun getItemMap(position: Int): Map<String, String>{
        return list.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItemMap(position);
        val view: View
        val holder : ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_deliver_record,null)

            holder = ViewHolder();
            holder.statusView = view.findViewById(R.id.deliver_record_tv_status) as TextView
            holder.nameView = view.findViewById(R.id.deliver_record_tv_name) as TextView
            holder.telView = view.findViewById(R.id.deliver_record_tv_tel) as TextView
            holder.countView = view.findViewById(R.id.deliver_record_tv_count) as TextView
            holder.feeView = view.findViewById(R.id.deliver_record_tv_fee) as TextView
            holder.dateView = view.findViewById(R.id.deliver_record_tv_date) as TextView
            holder.backView = view.findViewById(R.id.deliver_record_tv_back) as TextView
            view.setTag(holder)
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // 设置是否显示撤回按钮
        if ("delivery" == MapValues.getString(item,"status")) {
            // Visibility is set on both branches so that a recycled row from a revocable record
            // does not keep its button for a record in another status.
            holder.backView!!.visibility = View.VISIBLE
        } else {
            holder.backView!!.visibility = View.GONE
        }

        holder.statusView!!.text = MapValues.getString(item,"statusName")
        holder.nameView!!.text = MapValues.getString(item,"postName")
        holder.telView!!.text = MapValues.getString(item,"phone")
        // orderNum is converted to text before the unit is added, so 3 shows as "3件".
        // deliveryPrice is used as a string just as it comes, with "元" appended.
        holder.countView!!.text = MapValues.getInt(item,"orderNum").toString() + "件"
        holder.feeView!!.text =  MapValues.getString(item,"deliveryPrice") + "元"
        holder.dateView!!.text = MapValues.getString(item,"opTime")
        // The listener is replaced on each bind, so a recycled row acts on its current item.
        holder.backView!!.setOnClickListener {
            revokeDelivery(MapValues.getString(item,"deliveryId"), position)
        }

        return view;
    }

    /**
     * 撤回投递
     */
    public fun revokeDelivery(deliveryId: String, position: Int) {
        // No request is sent here. The post happens inside onStart of the listener given to the
        // popup, so PopupHelper decides whether and when the revoke goes out.
        PopupHelper.showConfirmPopup(context, "确定撤回？", object : RequestListener {
            override fun onStart() {
                // The server receives only "delivery_id". The position argument takes no part in
                // the request.
                val params = mapOf<String, String>("delivery_id" to deliveryId)
                // A new HttpUtils is created for each revoke, and the reply arrives through the
                // ResultCallback below.
                HttpUtils().executePostByStream(context, AppConfig.ApiPaths.deliveryRevokePath, params, object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        // Only a result equal to typeCodeOne counts as success. Any other value
                        // shows the server's resultInfo as a toast and leaves the list and the
                        // rows unchanged.
                        if (AppConfig.AppSettings.typeCodeOne == result.result) {
                            CommonUtil.showToast(context, "撤回成功")
                            // 页面remove
                            list.removeAll { MapValues.getString(it, "deliveryId") == deliveryId }
                            // On success the row is removed locally by its deliveryId, not by the
                            // position it had at bind time (an earlier revoke may have moved it),
                            // and not reloaded. Notifying then makes getCount and getView use the
                            // shorter list.
                            notifyDataSetChanged()
                        } else {
                            CommonUtil.showToast(context, result.resultInfo)
                        }
                    }
                })
            }

            override fun onFinish() {

            }

        })
    }

    /**
     * The fields stay null until the inflate branch fills them, so the !! accesses in getView rely
     * on every row being built there first.
     */
    inner class ViewHolder {
        var statusView: TextView? = null
        var nameView: TextView? = null
        var telView: TextView? = null
        var countView: TextView? = null
        var feeView: TextView? = null
        var dateView: TextView? = null
        var backView: TextView? = null
    }

}
