// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview:library, not served here): one button
// of a row's swipe menu (background, width in px, icon).
package com.baoyz.swipemenulistview

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat

class SwipeMenuItem(private val context: Context) {

    internal var backgroundDrawable: Drawable? = null
        private set
    internal var itemWidth = 0
        private set
    internal var iconDrawable: Drawable? = null
        private set

    fun setBackground(background: Drawable) {
        this.backgroundDrawable = background
    }

    fun setWidth(width: Int) {
        this.itemWidth = width
    }

    fun setIcon(resId: Int) {
        this.iconDrawable = ContextCompat.getDrawable(context, resId)
    }
}
