/*
 * Turns the drawable into a bitmap and paints it through a BitmapShader into a circle inscribed in
 * the padded content area. The bitmap is scaled to cover the circle's square and centred on it.
 * drawableToBitmap reuses a BitmapDrawable's own bitmap and otherwise renders the drawable into a
 * new one.
 */
package com.lanlazo.jjt_courier.kotlin.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView

/**
 * 圆形头像：图片按中心裁剪后画在内容区内切的圆里
 */
class CircleImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()

    override fun onDraw(canvas: Canvas) {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val bitmap = drawableToBitmap(contentWidth, contentHeight) ?: return
        // For a 200 × 100 content area the radius is 50, and the circle is centred in the area.
        val radius = Math.min(contentWidth, contentHeight) / 2f
        val centerX = paddingLeft + contentWidth / 2f
        val centerY = paddingTop + contentHeight / 2f

        // 按中心裁剪缩放，使图片铺满圆所在的正方形
        val scale = Math.max(radius * 2 / bitmap.width, radius * 2 / bitmap.height)
        shaderMatrix.setScale(scale, scale)
        // With a 400 × 300 bitmap and radius 50, scale = max(100/400, 100/300) ≈ 0.333, giving
        // about 133 × 100, shifted so its centre meets the circle's; the circle of diameter 100
        // stays inside it, so CLAMP never shows.
        shaderMatrix.postTranslate(centerX - bitmap.width * scale / 2f, centerY - bitmap.height * scale / 2f)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(shaderMatrix)
        paint.shader = shader
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    private fun drawableToBitmap(contentWidth: Int, contentHeight: Int): Bitmap? {
        val drawable = drawable ?: return null
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // 非位图（如颜色）没有固有尺寸时，按内容区大小画出
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else contentWidth
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else contentHeight
        // Nothing is drawn when neither the drawable nor the content area gives a positive size.
        if (w <= 0 || h <= 0) return null
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The old bounds are restored afterwards, so rendering into the bitmap does not move the
        // drawable where it is drawn elsewhere.
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        drawable.bounds = oldBounds
        return bitmap
    }
}
