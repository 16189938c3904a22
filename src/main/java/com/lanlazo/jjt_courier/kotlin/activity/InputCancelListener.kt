/*
 * Dismisses the wrapped PopupWindow when clicked; the order input popup uses it as its cancel
 * action.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import android.widget.PopupWindow

internal class InputCancelListener(private val popup: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View) {
        popup.dismiss()
    }
}
