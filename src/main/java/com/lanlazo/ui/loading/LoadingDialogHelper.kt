/*
 * Builds a non-cancelable loading dialog showing a spinning image and a message; the caller is
 * responsible for showing and dismissing it.
 */
package com.lanlazo.ui.loading

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lanlazo.jjt_courier.R

object LoadingDialogHelper {
    /**
     * Returns the dialog without showing it, and the animation is already started on the image
     * before the dialog is displayed.
     */
    fun createDialog(context: Context, msg: String): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading,null)
        val layout= view.findViewById<View>(R.id.dialog_view) as LinearLayout
        val imageView=view.findViewById<View>(R.id.img) as ImageView
        val textView=view.findViewById<View>(R.id.tipTextView) as TextView
        //加载动画
        val hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation)
        imageView.startAnimation(hyperspaceJumpAnimation)
        textView.text=msg
        val  loadingDialog= Dialog(context,R.style.loading_dialog)
        // Neither the back key nor an outside touch dismisses it, so the caller must call dismiss.
        loadingDialog.setCancelable(false)
        loadingDialog.setContentView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val window=loadingDialog.getWindow()
        // A transparent window background means only the inflated layout is drawn over the screen.
        window.setBackgroundDrawableResource(R.color.transparent)
        return loadingDialog
    }
}
