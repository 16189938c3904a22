// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview:library, not served here): fills the
// swipe menu of each row.
package com.baoyz.swipemenulistview

interface SwipeMenuCreator {
    fun create(menu: SwipeMenu)
}
