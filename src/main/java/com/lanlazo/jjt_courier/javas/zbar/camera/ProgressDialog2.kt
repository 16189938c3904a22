package com.lanlazo.jjt_courier.javas.zbar.camera

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil

/**
 * A short notice of a camera scan: "扫描成功" (success, the default) or "单号错误". It closes by
 * itself after a moment and never takes the focus, so an input popup below keeps the keyboard.
 */
class ProgressDialog2 @JvmOverloads constructor(context: Context, success: Boolean = true) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val textView = TextView(context)
        val padding = CommonUtil.dipToPx(16, context)
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextColor(context.resources.getColor(R.color.white))
        textView.setBackgroundColor(context.resources.getColor(R.color.notice_bg))
        textView.setText(if (success) R.string.scan_succeeded else R.string.scan_failed)
        setContentView(textView)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    override fun show() {
        super.show()
        window?.decorView?.postDelayed({
            if (isShowing) {
                dismiss()
            }
        }, 800L)
    }
}
