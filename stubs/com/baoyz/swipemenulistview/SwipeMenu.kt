// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview:library, not served here): the menu
// items of one row, filled by the SwipeMenuCreator.
package com.baoyz.swipemenulistview

import android.content.Context

class SwipeMenu(val context: Context) {

    internal val menuItems = ArrayList<SwipeMenuItem>()

    fun addMenuItem(item: SwipeMenuItem) {
        menuItems.add(item)
    }
}
