/*
 * Gradients are rebuilt on each size change to span the view's height, and onDraw runs TextView's
 * drawing twice on the shared paint, switching style, width and shader between passes; before the
 * first size change it draws as a plain TextView.
 */
package com.zenvilix.zoe

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.widget.TextView

/** Draws its text twice: first stroked with the theme's edge colors as an
    outline, then filled with the theme's metal gradient. */
class SteelText(ctx: Context) : TextView(ctx) {
    private var fill: Shader? = null
    private var edge: Shader? = null

    /**
     * This is 1.1 dp; onDraw strokes at twice this width centred on the glyph edge, and the fill
     * pass covers the inner half, leaving this much visible.
     */
    var outlineWidth = 2.2f * resources.displayMetrics.density / 2f

    private val theme = ZoeTheme.palette(ctx)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fill = LinearGradient(0f, 0f, 0f, h.toFloat(), theme.metal, theme.metalStops, Shader.TileMode.CLAMP)
        edge = LinearGradient(0f, 0f, 0f, h.toFloat(), theme.edge, theme.edge, Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        val p = paint
        val f = fill
        // No gradient exists until onSizeChanged has run.
        if (f == null) {
            super.onDraw(c)
            return
        }
        p.isAntiAlias = true
        p.style = Paint.Style.STROKE
        p.strokeJoin = Paint.Join.ROUND
        p.strokeWidth = outlineWidth * 2f
        p.shader = edge
        super.onDraw(c)
        p.style = Paint.Style.FILL
        p.strokeWidth = 0f
        p.shader = f
        super.onDraw(c)
    }

    companion object {
        val STEEL = intArrayOf(0xFFF7F8FA.toInt(), 0xFFB4BAC2.toInt(), 0xFFEEF0F3.toInt(), 0xFF8A9099.toInt(), 0xFFDCE0E5.toInt())
        val STOPS = floatArrayOf(0f, 0.30f, 0.50f, 0.75f, 1f)
    }
}
