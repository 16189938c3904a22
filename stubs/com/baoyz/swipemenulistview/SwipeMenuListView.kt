// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview:library, not served here): a ListView
// whose rows open the menu made by the SwipeMenuCreator on a horizontal drag, and which reports the
// tapped menu item with the row's adapter position.
package com.baoyz.swipemenulistview

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.WrapperListAdapter

open class SwipeMenuListView : ListView {

    fun interface OnMenuItemClickListener {
        fun onMenuItemClick(position: Int, menu: SwipeMenu, index: Int)
    }

    private var menuCreator: SwipeMenuCreator? = null
    private var menuItemClickListener: OnMenuItemClickListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0
    private var swiping = false
    private var touchedRow: SwipeMenuLayout? = null
    private var openRow: SwipeMenuLayout? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setMenuCreator(menuCreator: SwipeMenuCreator) {
        this.menuCreator = menuCreator
    }

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        this.menuItemClickListener = listener
    }

    override fun setAdapter(adapter: ListAdapter?) {
        super.setAdapter(if (adapter == null) null else SwipeMenuAdapter(adapter))
    }

    internal fun onMenuItemClick(row: SwipeMenuLayout, index: Int) {
        menuItemClickListener?.onMenuItemClick(row.position, row.menu, index)
        // The row always closes after the listener runs, unlike the library, whose listener
        // returns a Boolean and keeps the menu open when it returns true.
        closeRow(row)
    }

    private fun closeRow(row: SwipeMenuLayout) {
        row.slideTo(0)
        if (openRow === row) {
            openRow = null
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downY = ev.y
            swiping = false
            val position = pointToPosition(ev.x.toInt(), ev.y.toInt())
            touchedRow = if (position == INVALID_POSITION) null else getChildAt(position - firstVisiblePosition) as? SwipeMenuLayout
            // Touching any other row closes the open one.
            val open = openRow
            if (open != null && open !== touchedRow) {
                closeRow(open)
            }
            startOffset = touchedRow?.scrollX ?: 0
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isHorizontalDrag(ev: MotionEvent): Boolean {
        val row = touchedRow ?: return false
        val dx = Math.abs(ev.x - downX)
        return row.menuWidth > 0 && dx > touchSlop && dx > Math.abs(ev.y - downY)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && isHorizontalDrag(ev)) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val row = touchedRow
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (row != null && (swiping || isHorizontalDrag(ev))) {
                if (!swiping) {
                    swiping = true
                    // The list stops treating this gesture as a scroll or a row tap.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                row.slideTo(startOffset + (downX - ev.x).toInt())
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (row != null && swiping) {
                swiping = false
                // Released past half of the menu it opens, else it closes.
                if (row.scrollX * 2 > row.menuWidth) {
                    // The row jumps straight to open or closed on release here, where the library
                    // scrolls it there with an animation.
                    row.slideTo(row.menuWidth)
                    openRow = row
                } else {
                    closeRow(row)
                }
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    /** Puts each row of the app's adapter into a SwipeMenuLayout with the creator's menu. */
    private inner class SwipeMenuAdapter(private val adapter: ListAdapter) : WrapperListAdapter {

        override fun getWrappedAdapter(): ListAdapter = adapter

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView as? SwipeMenuLayout
            if (row == null) {
                val menu = SwipeMenu(context)
                menuCreator?.create(menu)
                row = SwipeMenuLayout(adapter.getView(position, null, parent), menu, this@SwipeMenuListView)
            } else {
                // A reused row starts closed.
                closeRow(row)
                val content = adapter.getView(position, row.contentView, parent)
                if (content !== row.contentView) {
                    row.replaceContent(content)
                }
            }
            row.position = position
            return row
        }

        override fun getCount(): Int = adapter.count

        override fun getItem(position: Int): Any? = adapter.getItem(position)

        override fun getItemId(position: Int): Long = adapter.getItemId(position)

        override fun hasStableIds(): Boolean = adapter.hasStableIds()

        override fun getItemViewType(position: Int): Int = adapter.getItemViewType(position)

        override fun getViewTypeCount(): Int = adapter.viewTypeCount

        override fun isEmpty(): Boolean = adapter.isEmpty

        override fun areAllItemsEnabled(): Boolean = adapter.areAllItemsEnabled()

        override fun isEnabled(position: Int): Boolean = adapter.isEnabled(position)

        override fun registerDataSetObserver(observer: DataSetObserver) {
            adapter.registerDataSetObserver(observer)
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            adapter.unregisterDataSetObserver(observer)
        }
    }
}
