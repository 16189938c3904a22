/*
 * Tests PostSearchActivity's local filtering. The station list arrives as JSON in the "postList"
 * extra, and each change of the search text narrows the rows without any server call. Tapping a
 * row returns that station as JSON under "postItem" with RESULT_OK.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostSearchActivityTest {

    @Test
    fun typingFiltersStationsByNameAndATapReturnsTheStation() {
        // "阳光" appears in two of the three names, "小区" in one, and "东湖" in none, so the expected
        // counts are 2, 1 and 0.
        val stations = listOf(mapOf("postId" to "1", "postName" to "幸福里驿站", "address" to "幸福路18号"),
                mapOf("postId" to "2", "postName" to "阳光花园驿站", "address" to "阳光大街66号"),
                mapOf("postId" to "3", "postName" to "阳光小区驿站", "address" to "阳光大街8号"))
        val intent = Intent().putExtra("postList", JsonUtil.toJson(stations))
        val activity = Robolectric.buildActivity(PostSearchActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RefreshListView>(R.id.refreshlistview_search_data)
        val search = activity.findViewById<EditText>(R.id.edittext_express_search)
        // The list adapter counts header and footer views too, so they are subtracted to leave
        // only station rows.
        fun rows() = list.adapter.count - list.headerViewsCount - list.footerViewsCount
        assertEquals(3, rows())

        // setText alone must refilter, because no key is pressed before the count is read.
        search.setText("阳光")
        assertEquals(2, rows())
        // The send key keeps the typed filter.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals(2, rows())
        search.setText("东湖")
        assertEquals(0, rows())
        // When no station matches, the no-result layout must be visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearlayout_search_noresult).visibility)
        search.setText("小区")
        assertEquals(1, rows())

        // Position headerViewsCount is the first station row, here the only one left: 阳光小区驿站.
        list.performItemClick(null, list.headerViewsCount, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("阳光小区驿站", JsonUtil.parseMap(shadowOf(activity).resultIntent.getStringExtra("postItem"))["postName"])
    }
}
