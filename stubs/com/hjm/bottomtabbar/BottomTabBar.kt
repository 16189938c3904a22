// Stand-in for BottomTabBar (com.hjm:BottomTabBar, not served here): a row of labelled icon tabs
// along the bottom that shows each tab's fragment in the area above it. The tabs are the bar's
// first children, in the order added (getChildAt(i) is tab i; setSelected(true) on it selects
// that tab); the fragment area is the last child.
package com.hjm.bottomtabbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class BottomTabBar : ViewGroup {

    fun interface OnTabChangeListener {
        fun onTabChange(position: Int, name: String)
    }

    private val tabs = ArrayList<TabView>()
    private val fragmentContainer = FrameLayout(context)
    private var fragmentManager: FragmentManager? = null
    private var currentTab = -1
    private var tabBackgroundResource = 0
    private var fontSize = 12f
    private var showDivider = true
    private val dividerPaint = Paint()
    private var tabChangeListener: OnTabChangeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // The same id on every creation, so the tab fragments that a recreated activity restores find their area.
        fragmentContainer.id = FRAGMENT_AREA_ID
        addView(fragmentContainer)
        dividerPaint.color = Color.LTGRAY
        setWillNotDraw(false)
    }

    fun init(fragmentManager: FragmentManager): BottomTabBar {
        this.fragmentManager = fragmentManager
        return this
    }

    fun addTabItem(name: String, selectedImg: Int, unselectedImg: Int, fragmentClass: Class<*>): BottomTabBar {
        val tab = TabView(tabs.size, name, selectedImg, unselectedImg, fragmentClass)
        tabs.add(tab)
        // The tabs go before the fragment area so that child i is tab i.
        addView(tab, tabs.size - 1)
        if (currentTab < 0) {
            tab.isSelected = true
        }
        return this
    }

    fun setTabBarBackgroundResource(resId: Int): BottomTabBar {
        tabBackgroundResource = resId
        for (tab in tabs) {
            tab.setBackgroundResource(resId)
        }
        return this
    }

    fun isShowDivider(showDivider: Boolean): BottomTabBar {
        this.showDivider = showDivider
        invalidate()
        return this
    }

    fun setOnTabChangeListener(listener: OnTabChangeListener): BottomTabBar {
        this.tabChangeListener = listener
        return this
    }

    /** Text size of the tab names, in sp. */
    fun setFontSize(size: Float): BottomTabBar {
        fontSize = size
        for (tab in tabs) {
            tab.label.textSize = size
        }
        return this
    }

    private fun selectTab(position: Int) {
        if (position == currentTab) {
            return
        }
        val previous = currentTab
        currentTab = position
        if (previous >= 0) {
            tabs[previous].isSelected = false
        }
        showFragment(position)
        tabChangeListener?.onTabChange(position, tabs[position].name)
    }

    private fun showFragment(position: Int) {
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
        for (tab in tabs) {
            val shown = manager.findFragmentByTag(tab.fragmentTag) ?: continue
            transaction.hide(shown)
        }
        val tab = tabs[position]
        val fragment = manager.findFragmentByTag(tab.fragmentTag)
        if (fragment == null) {
            transaction.add(fragmentContainer.id, Fragment.instantiate(context, tab.fragmentClass.name), tab.fragmentTag)
        } else {
            transaction.show(fragment)
        }
        transaction.commitAllowingStateLoss()
    }

    private fun tabBarHeight(): Int = tabs.maxOfOrNull { it.measuredHeight } ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val tabWidth = if (tabs.isEmpty()) 0 else width / tabs.size
        for (tab in tabs) {
            tab.measure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        }
        val height = MeasureSpec.getSize(heightMeasureSpec)
        fragmentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - tabBarHeight()), MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val barTop = (b - t) - tabBarHeight()
        fragmentContainer.layout(0, 0, r - l, barTop)
        var left = 0
        for (tab in tabs) {
            tab.layout(left, barTop, left + tab.measuredWidth, b - t)
            left += tab.measuredWidth
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (showDivider && tabs.isNotEmpty()) {
            val y = (height - tabBarHeight()).toFloat()
            canvas.drawLine(0f, y, width.toFloat(), y, dividerPaint)
        }
    }

    /** One tab: its icon above its name. Selecting it shows its fragment. */
    private inner class TabView(
            val position: Int,
            val name: String,
            val selectedImg: Int,
            val unselectedImg: Int,
            val fragmentClass: Class<*>
    ) : LinearLayout(context) {

        val fragmentTag = "bottom_tab_$position"
        private val icon = ImageView(context)
        val label = TextView(context)

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            val padding = (4 * resources.displayMetrics.density).toInt()
            setPadding(0, padding, 0, padding)
            if (tabBackgroundResource != 0) {
                setBackgroundResource(tabBackgroundResource)
            }
            label.text = name
            label.textSize = fontSize
            addView(icon)
            addView(label)
            showState(false)
            setOnClickListener { isSelected = true }
        }

        private fun showState(selected: Boolean) {
            icon.setImageResource(if (selected) selectedImg else unselectedImg)
            label.setTextColor(if (selected) SELECTED_TEXT else NORMAL_TEXT)
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            showState(selected)
            if (selected) {
                selectTab(position)
            }
        }
    }

    companion object {
        // Outside both the generated view ids (up to 0x00FFFFFF) and the resource ids (0x01..., 0x7F...).
        private const val FRAGMENT_AREA_ID = 0x0B070001
        private val SELECTED_TEXT = Color.rgb(0xFF, 0x8C, 0x3A)
        private val NORMAL_TEXT = Color.rgb(0x99, 0x99, 0x99)
    }
}
