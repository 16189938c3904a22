/*
 * Click listener that only dismisses its PopupWindow; confirmDelete uses it for the cancel button.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import android.widget.PopupWindow

internal class PopupDismissListener(private val popup: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View) {
        popup.dismiss()
    }
}
