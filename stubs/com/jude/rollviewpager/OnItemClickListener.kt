// Stand-in for RollViewPager (com.jude:rollviewpager, not served here): told which page was tapped.
package com.jude.rollviewpager

fun interface OnItemClickListener {
    fun onItemClick(position: Int)
}
