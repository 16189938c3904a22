// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview:library, not served here): a list row
// that holds the adapter's view and, to its right and hidden, the views of the row's menu items.
// Scrolling the row left by up to the menu's width shows the menu.
package com.baoyz.swipemenulistview

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

internal class SwipeMenuLayout(
        contentView: View,
        val menu: SwipeMenu,
        private val listView: SwipeMenuListView
) : ViewGroup(listView.context) {

    var contentView: View = contentView
        private set
    var position = 0
    val menuWidth: Int = menu.menuItems.sumOf { it.itemWidth }

    init {
        addView(contentView)
        menu.menuItems.forEachIndexed { index, item ->
            val itemView = ImageView(context)
            itemView.setImageDrawable(item.iconDrawable)
            itemView.scaleType = ImageView.ScaleType.CENTER
            itemView.background = item.backgroundDrawable
            itemView.isFocusable = false
            itemView.setOnClickListener {
                listView.onMenuItemClick(this, index)
            }
            addView(itemView, LayoutParams(item.itemWidth, LayoutParams.MATCH_PARENT))
        }
    }

    fun replaceContent(view: View) {
        removeViewAt(0)
        contentView = view
        addView(view, 0)
    }

    /** Shows as much of the menu as [offset] (0 = closed, menuWidth = open). */
    fun slideTo(offset: Int) {
        scrollTo(Math.max(0, Math.min(offset, menuWidth)), 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val contentParams = contentView.layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        contentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, contentParams.width),
                getChildMeasureSpec(heightMeasureSpec, 0, contentParams.height))
        val width = View.resolveSize(contentView.measuredWidth, widthMeasureSpec)
        val height = contentView.measuredHeight
        for (i in 1 until childCount) {
            val child = getChildAt(i)
            child.measure(MeasureSpec.makeMeasureSpec(child.layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        contentView.layout(0, 0, width, contentView.measuredHeight)
        var left = width
        for (i in 1 until childCount) {
            val child = getChildAt(i)
            child.layout(left, 0, left + child.measuredWidth, child.measuredHeight)
            left += child.measuredWidth
        }
    }
}
