// Stand-in for RollViewPager (com.jude:rollviewpager, not served here): a PagerAdapter whose pages
// are the views of getView(container, position); every page is made again on notifyDataSetChanged.
package com.jude.rollviewpager.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

abstract class StaticPagerAdapter : PagerAdapter() {

    abstract fun getView(container: ViewGroup, position: Int): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = getView(container, position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun getItemPosition(item: Any): Int = POSITION_NONE
}
