/*
 * Builds SortModels from Chinese, Latin and digit names, sorts them with PinyinComparator, and
 * checks both the letters and the headers that SortAdapter shows.
 */
package com.lanlazo.jjt_courier.javas.sortListView

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SortListViewTest {

    @Test
    fun groupsNamesByFirstPinyinLetterWithHashLast() {
        val names = listOf("韵达快递", "123快递", "EMS", "申通快递", "百世快递", "best物流")
        val models = names.map { name -> SortModel().also { it.name = name; it.sortLetters = CompanyLogoLoader.getSortLetter(name) } }
                .sortedWith(PinyinComparator())
        // 百世快递 gives B by its pinyin and best物流 by its Latin letter. The stable sort keeps 百世快递
        // first, and 123快递 falls under "#" at the end.
        assertEquals(listOf("B", "B", "E", "S", "Y", "#"), models.map { it.sortLetters })
        assertEquals("123快递", models.last().name)

        val adapter = SortAdapter(RuntimeEnvironment.getApplication(), models)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val letters = models.indices.map { adapter.getView(it, null, parent).findViewById<TextView>(R.id.sortlistview_tv_letter) }
        // Only index 1, the second B, is not the first position of its letter, so only its header
        // is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), letters.map { it.visibility })
        assertEquals("#", letters[5].text.toString())
        // S first appears at index 3, and no name sorts under Z.
        assertEquals(3, adapter.getPositionForSection('S'))
        assertEquals(-1, adapter.getPositionForSection('Z'))
    }
}
