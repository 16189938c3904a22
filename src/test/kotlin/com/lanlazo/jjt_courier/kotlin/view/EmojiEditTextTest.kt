/*
 * Checks under Robolectric that EmojiEditText drops a whole insertion or replacement containing a
 * character outside the basic plane, keeping the earlier text and showing a toast, while plain
 * text goes through, and that containsEmoji is false for basic-plane and empty text.
 */
package com.lanlazo.jjt_courier.kotlin.view

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmojiEditTextTest {

    @Test
    fun refusesAnEmojiInsertedAnywhereAndKeepsOtherText() {
        val field = EmojiEditText(RuntimeEnvironment.getApplication())
        field.setText("你好")
        field.setSelection(2)
        // Pasted before the cursor: the inserted run is checked, not the text at the cursor.
        field.text.insert(0, "\uD83D\uDE00")
        assertEquals("你好", field.text.toString())
        assertEquals("不支持输入表情符号", ShadowToast.getTextOfLatestToast())
        field.text.replace(0, 2, "早上好，")
        assertEquals("早上好，", field.text.toString())
        // Mixed input is refused whole: the plain "a" is not kept either, so the four characters
        // from the previous step stay as they were.
        field.text.replace(0, 2, "a\uD83D\uDC4D")
        assertEquals("早上好，", field.text.toString())
    }

    @Test
    fun containsEmojiOnlyForCharsOutsideTheBasicPlane() {
        assertFalse(EmojiEditText.containsEmoji("顺丰 SF-01，\t已签收。\n"))
        assertTrue(EmojiEditText.containsEmoji("好\uD83D\uDE00"))
        assertFalse(EmojiEditText.containsEmoji(""))
    }
}
