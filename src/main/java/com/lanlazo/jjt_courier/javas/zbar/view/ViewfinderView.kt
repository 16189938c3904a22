/*
 * Computes a centred scan frame from the view size on each draw. It paints the area outside the
 * frame in the mask colour, then draws the frame outline and a middle line in orange.
 * drawViewfinder only asks for that redraw.
 */
package com.lanlazo.jjt_courier.javas.zbar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lanlazo.jjt_courier.R

/**
 * Drawn over the camera preview: a dimmed border around a scan frame, the frame's outline and an
 * aiming line across its middle.
 */
class ViewfinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val frameWidth = width * 3 / 4
        // At 1080 × 1920 the frame is 810 wide and min(405, 1440) = 405 high, so it is never more
        // than half as high as it is wide.
        val frameHeight = Math.min(frameWidth / 2, height * 3 / 4)
        val left = ((width - frameWidth) / 2).toFloat()
        val top = ((height - frameHeight) / 2).toFloat()
        val right = left + frameWidth
        val bottom = top + frameHeight

        paint.style = Paint.Style.FILL
        paint.color = resources.getColor(R.color.viewfinder_mask)
        // The top and bottom strips span the full width and the side strips only the frame's
        // height, so the four dimmed areas don't overlap.
        canvas.drawRect(0f, 0f, width.toFloat(), top, paint)
        canvas.drawRect(0f, top, left, bottom, paint)
        canvas.drawRect(right, top, width.toFloat(), bottom, paint)
        canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * resources.displayMetrics.density
        paint.color = resources.getColor(R.color.orange_FF8C3A)
        canvas.drawRect(left, top, right, bottom, paint)
        canvas.drawLine(left, (top + bottom) / 2, right, (top + bottom) / 2, paint)
    }

    fun drawViewfinder() {
        invalidate()
    }
}
