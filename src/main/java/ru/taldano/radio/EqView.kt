/*
 * Draws a row of equaliser bars that follow the latest pushed levels while active and sit at a
 * fixed low height otherwise. pushLevels keeps its own copy of the array and redraws only while
 * active; setActive redraws only on a real change. onSizeChanged rebuilds the horizontal
 * cyan-to-magenta gradient for the new width, and onDraw paints every bar with it.
 */
package ru.taldano.radio

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Equaliser bars: one bar per band of the latest levels (0..1) while active; at rest they lie low.
 */
class EqView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private companion object {
        const val REST = 0.06f
        const val GAP = 0.3f
        const val CYAN = 0xFF38D9FF.toInt()
        const val MAGENTA = 0xFFFF5ED2.toInt()
    }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var levels = FloatArray(24)
    private var active = false

    fun pushLevels(values: FloatArray) {
        levels = values.copyOf()
        if (active) invalidate()
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        barPaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, CYAN, MAGENTA, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val count = levels.size
        if (count == 0 || width <= 0 || height <= 0) return
        val slot = width.toFloat() / count
        for (i in 0 until count) {
            // Levels are clamped to REST..1, so zero or negative input still draws the low rest
            // bar, and anything over 1 fills the full height.
            val level = if (active) levels[i].coerceIn(REST, 1f) else REST
            // Each bar is centred in its slot with GAP of the slot left empty. With width 240 and
            // 24 levels a slot is 10 px, and bar 0 spans 1.5 to 8.5 px.
            val left = i * slot + slot * GAP / 2f
            canvas.drawRect(left, height * (1f - level), left + slot * (1f - GAP), height.toFloat(), barPaint)
        }
    }
}
