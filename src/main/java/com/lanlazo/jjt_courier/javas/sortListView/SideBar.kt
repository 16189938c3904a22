/*
 * Draws the 27 entries of LETTERS from top to bottom, each centred in an equal slot, and maps the
 * y position of each touch to one of them. dispatchTouchEvent keeps chosen, the listener and the
 * optional dialog TextView in step. On a new letter it tells the listener, shows the letter in the
 * dialog and redraws, so onDraw colours that letter. On release or cancel it clears the highlight
 * and hides the dialog.
 */
package com.lanlazo.jjt_courier.javas.sortListView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lanlazo.jjt_courier.R

/**
 * A vertical A-Z (and "#") letter bar. Touching or sliding over it reports the letter under the
 * finger, and shows it in the dialog TextView when one is set.
 */
class SideBar : View {
    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String?)
    }

    companion object {
        private val LETTERS = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#")
    }

    private var listener: OnTouchingLetterChangedListener? = null
    private var dialogView: TextView? = null
    // The index of the letter under the finger, -1 when none is touched.
    private var chosen = -1
    private val paint = Paint()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setTextView(textView: TextView) {
        this.dialogView = textView
    }

    fun setOnTouchingLetterChangedListener(listener: OnTouchingLetterChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The slot height is an integer: at a height of 540 px each slot is 20 px, and any
        // remainder is left blank below "#".
        val singleHeight = height / LETTERS.size
        for (i in LETTERS.indices) {
            paint.reset()
            paint.isAntiAlias = true
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
            paint.color = resources.getColor(if (i == chosen) R.color.orange_FF8C3A else R.color.grey_999999)
            val x = width / 2 - paint.measureText(LETTERS[i]) / 2
            // The baseline sits at the bottom of slot i, so in that example letter 0 is drawn at y
            // = 20.
            val y = (singleHeight * i + singleHeight).toFloat()
            canvas.drawText(LETTERS[i], x, y, paint)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Scales y to the 27 slots: at height 540, y = 45 gives 45 / 540 * 27 = 2.25, which
        // truncates to 2, letter C.
        val index = (event.y / height * LETTERS.size).toInt()
        when (event.action) {
            // Only the highlight and the dialog are reset here; the listener is not told.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                chosen = -1
                dialogView?.visibility = View.INVISIBLE
                invalidate()
            }
            else -> {
                // Fires only when the slot changes, so sliding within one letter reports it once;
                // indexes past the end of the bar are dropped.
                if (index != chosen && index >= 0 && index < LETTERS.size) {
                    listener?.onTouchingLetterChanged(LETTERS[index])
                    dialogView?.text = LETTERS[index]
                    dialogView?.visibility = View.VISIBLE
                    chosen = index
                    invalidate()
                }
            }
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true
    }
}
