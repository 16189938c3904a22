package com.lanlazo.jjt_courier.kotlin.util

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PopupHelperTest {

    /** Types the keys one by one into a field with the decimal filter and gives what it then holds. */
    private fun typed(keys: String): String {
        val field = EditText(RuntimeEnvironment.getApplication())
        PopupHelper.bindDecimalFilter(field)
        keys.forEach { field.text.insert(field.selectionEnd, it.toString()) }
        return field.text.toString()
    }

    @Test
    fun decimalFilterKeepsTwoDecimalsAndOneLeadingZero() {
        assertEquals("12.34", typed("12.345"))
        assertEquals("0.5", typed(".5"))
        assertEquals("0", typed("05"))
        assertEquals("0.05", typed("0.05"))
        assertEquals("100", typed("100"))
    }
}
