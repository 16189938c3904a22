/*
 * Rejects multi-character insertions, such as a paste or an emoji stored as a surrogate pair, when
 * they hold chars outside the allowed ranges. Every constructor installs a watcher that saves the
 * text before each change. After the change, the watcher checks the inserted chars with the
 * companion checker. On a hit it shows a toast and restores the saved text. The suppressChange
 * flag spans that restoring setText, so the restore neither overwrites the saved text nor is
 * checked again.
 */
package com.lanlazo.jjt_courier.kotlin.view

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.Toast

class EmojiEditText : EditText {
    private var lastSelection: Int = 0
    private var lastText: String = ""
    /**
     * Set just before the restoring setText and cleared by the onTextChanged call that this
     * setText causes.
     */
    private var suppressChange = false

    constructor(context: Context) : super(context) {
        installWatcher()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        installWatcher()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        installWatcher()
    }

    private fun installWatcher() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (!suppressChange) {
                    lastSelection = selectionEnd
                    lastText = s.toString()
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!suppressChange) {
                    // Only insertions of two or more chars are checked; a single typed char, or a
                    // lone surrogate half typed alone, passes unchecked.
                    if (count >= 2) {
                        // The end is clamped to the text length. For example, with the insertion
                        // at 3, count 2 and text length 5, chars 3..5 are checked.
                        val end = minOf(start + count, s.toString().length)
                        val chars = s.subSequence(start, end)
                        if (EmojiChecker.containsEmoji(chars.toString())) {
                            suppressChange = true
                            Toast.makeText(context, "不支持输入表情符号", Toast.LENGTH_SHORT).show()
                            setText(lastText)
                            text.let {
                                if (it is Spannable) {
                                    // Moves the cursor to the end of the restored text, instead of
                                    // leaving it wherever setText put it.
                                    Selection.setSelection(it, it.length)
                                }
                            }
                        }
                    }
                } else {
                    suppressChange = false
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    companion object EmojiChecker {
        /**
         * Scans from the start and stops at the first char that isAllowedChar rejects; an empty
         * string gives false.
         */
        fun containsEmoji(source: String): Boolean {
            source.indices.forEach { i ->
                val ch = source[i]
                if (!isAllowedChar(ch)) {
                    return true
                }
            }
            return false
        }

        // Surrogate halves (as used by emoji) fall outside every allowed range.
        private fun isAllowedChar(char: Char): Boolean {
            return char == '\u0000' || char == '\t' || char == '\n' || char == '\r' ||
                (char >= ' ' && char <= '\uD7FF') || (char >= '\uE000' && char <= '\uFFFD') ||
                (char.code >= 0x10000 && char.code <= 0x10FFFF)
        }
    }
}
