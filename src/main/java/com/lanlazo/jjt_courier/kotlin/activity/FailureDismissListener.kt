/*
 * Closes the given PopupWindow on any click; showDeliveryFailure puts it on its only button, the
 * confirm button.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import android.widget.PopupWindow

internal class FailureDismissListener(private val popup: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View) {
        popup.dismiss()
    }
}
