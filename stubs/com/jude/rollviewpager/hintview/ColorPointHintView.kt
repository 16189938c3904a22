// Stand-in for RollViewPager (com.jude:rollviewpager, not served here): a row of dots, one per page,
// the current page's dot in the focus colour and the others in the normal colour.
package com.jude.rollviewpager.hintview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

class ColorPointHintView(context: Context, private val focusColor: Int, private val normalColor: Int) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
    }

    internal fun initView(count: Int) {
        removeAllViews()
        val size = (DOT_DP * resources.displayMetrics.density).toInt()
        for (i in 0 until count) {
            val dot = View(context)
            val params = LayoutParams(size, size)
            params.leftMargin = size / 2
            params.rightMargin = size / 2
            addView(dot, params)
        }
        setCurrent(0)
    }

    internal fun setCurrent(current: Int) {
        for (i in 0 until childCount) {
            val dot = GradientDrawable()
            dot.shape = GradientDrawable.OVAL
            dot.setColor(if (i == current) focusColor else normalColor)
            getChildAt(i).background = dot
        }
    }

    companion object {
        private const val DOT_DP = 8
    }
}
