/*
 * Draws an animated backdrop of twelve stacked glowing waveform traces plus three centred core
 * traces. These sit between a prebuilt fog bitmap below and a vignette bitmap on top. Both bitmaps
 * and the gradient shader are rebuilt on every size change and recycled on detach. A
 * self-reposting ticker invalidates the view on each animation frame while it is running and
 * active. Each frame fills samples either from a spectrum handed to pushLevels or, when none
 * arrived within the last 400 ms, from synthetic sines. It then normalises the samples by their
 * RMS and turns them into smoothed paths. Pulse and amplitude come from AudioPulse while it
 * reports live, and otherwise from a synthetic 124 BPM beat.
 */
package ru.taldano.radio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class GlowBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private companion object {
        const val MIN_SAMPLES = 64
        const val MAX_SAMPLES = 96
        const val TRACES = 12
        const val LOBES = 3.4f
        const val DIM = 0.78f
        const val BPM = 124f
        /**
         * A spectrum older than this is ignored, and fillSamples falls back to synthetic waves.
         */
        const val LEVELS_TTL_MS = 400L
        const val BG = 0xFF07070D.toInt()
        const val CYAN = 0xFF38D9FF.toInt()
        const val INDIGO = 0xFF7C6CFF.toInt()
        const val MAGENTA = 0xFFFF5ED2.toInt()
    }

    /**
     * The setter redraws only on a real change. While false, clock, pulse and amp are forced to
     * zero, so a still frame is drawn.
     */
    var active: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private val addMode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    /**
     * Index i gives the scale and alpha of core trace i. The array length of 3 decides how many
     * core traces are drawn on top of the main ones.
     */
    private val coreScales = floatArrayOf(1.0f, 0.62f, 1.3f)
    private val coreAlphas = floatArrayOf(0.62f, 0.34f, 0.18f)

    private val softPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val layerPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val tracePaths = Array(TRACES) { Path() }
    /**
     * Sized for the maximum, but only the first sampleCount entries are written or read in a
     * frame.
     */
    private val samples = FloatArray(MAX_SAMPLES)

    private var baseLayer: Bitmap? = null
    private var vignetteLayer: Bitmap? = null
    private var traceShader: Shader? = null
    private var strokeUnit = 1f
    private var spreadBase = 0f
    private var axisY = 0f
    private var sampleCount = MIN_SAMPLES

    /**
     * Stored by reference, so later writes into the caller's array show up in the next frame.
     */
    private var levels: FloatArray? = null
    private var levelsAt = 0L
    private var clock = 0f
    private var pulse = 0f

    private var running = false
    private var startNanos = System.nanoTime()

    fun pushLevels(values: FloatArray) {
        levels = values
        levelsAt = SystemClock.uptimeMillis()
        invalidate()
    }

    /**
     * An animator duration scale of 0 means animations are turned off. If the setting cannot be
     * read, animations are assumed to be on.
     */
    private fun animationsEnabled(): Boolean = runCatching {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }.getOrDefault(true)

    /**
     * Reposts itself every frame until stop clears running. While inactive it keeps ticking but
     * skips the redraw.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!running) return
            if (active) invalidate()
            postOnAnimation(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        releaseLayers()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) start() else stop()
    }

    private fun start() {
        // When animations are disabled the ticker never starts. Frames are then drawn only when
        // pushLevels, a change to active, or a resize invalidates the view.
        if (running || !animationsEnabled()) return
        running = true
        // Resetting this restarts the animation clock at zero on every start.
        startNanos = System.nanoTime()
        postOnAnimation(ticker)
    }

    private fun stop() {
        running = false
        removeCallbacks(ticker)
    }

    private fun seconds(): Float = ((System.nanoTime() - startNanos) / 1_000_000_000.0).toFloat()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The previous bitmaps are recycled before new ones are allocated.
        releaseLayers()
        buildLayers(w, h)
    }

    private fun releaseLayers() {
        baseLayer?.recycle()
        baseLayer = null
        vignetteLayer?.recycle()
        vignetteLayer = null
    }

    private fun buildLayers(w: Int, h: Int) {
        // A zero size leaves the layers null, and onDraw tries to build them again once the view
        // has a real size.
        if (w <= 0 || h <= 0) return

        // About one sample per 18 px. For example, w=1440 gives 80, w=720 gives 40 which is raised
        // to 64, and w=2400 gives 133 which is capped at 96.
        sampleCount = (w / 18f).toInt().coerceIn(MIN_SAMPLES, MAX_SAMPLES)
        // For example, h=1600 gives 2.22, which is capped at 2.2.
        strokeUnit = (h / 720f).coerceIn(0.8f, 2.2f)
        spreadBase = h * 0.34f
        axisY = h * 0.55f

        traceShader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(CYAN, INDIGO, MAGENTA),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )

        // The opaque base colour with a cyan-to-indigo radial haze, centred on the trace axis,
        // added on top.
        baseLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(BG)
            val fog = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(
                    w * 0.5f, axisY, hypot(w * 0.62f, axisY),
                    intArrayOf(Color.argb(62, 56, 217, 255), Color.argb(20, 124, 108, 255), Color.argb(0, 124, 108, 255)),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP,
                )
                xfermode = addMode
            }
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fog)
        }

        vignetteLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            // A dark band on the left side that fades from partly opaque to clear at 52% of the
            // width.
            canvas.drawRect(
                0f, 0f, w * 0.52f, h.toFloat(),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(
                        0f, 0f, w * 0.52f, 0f,
                        intArrayOf(Color.argb(122, 7, 7, 13), Color.argb(0, 7, 7, 13)),
                        null,
                        Shader.TileMode.CLAMP,
                    )
                },
            )
            val fade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // A radial darkening that is clear near the axis centre and strongest towards the
                // corners.
                shader = RadialGradient(
                    w * 0.5f, axisY, hypot(w.toFloat(), h.toFloat()) * 0.62f,
                    intArrayOf(Color.argb(0, 7, 7, 13), Color.argb(56, 7, 7, 13), Color.argb(184, 7, 7, 13)),
                    floatArrayOf(0f, 0.62f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fade)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        if (baseLayer == null) buildLayers(width, height)
        val farLayer = baseLayer ?: return
        val nearLayer = vignetteLayer ?: return

        canvas.drawBitmap(farLayer, 0f, 0f, layerPaint)

        val now = SystemClock.uptimeMillis()
        val audio = levels
        // A spectrum counts only if it arrived less than LEVELS_TTL_MS ago.
        val hasSpectrum = audio != null && now - levelsAt < LEVELS_TTL_MS
        val withAudio = AudioPulse.isLive()

        clock = if (active) seconds() else 0f
        pulse = when {
            !active -> 0f
            withAudio -> AudioPulse.pulse()
            else -> beatEnvelope(now)
        }
        // Without live audio, amp follows the beat: a pulse of 0 gives 0.45 and a pulse of 1 gives
        // 1.0.
        val amp = when {
            !active -> 0f
            withAudio -> AudioPulse.energy
            else -> 0.45f + pulse * 0.55f
        }

        fillSamples(hasSpectrum)
        // RMS normalisation scales the samples towards an RMS of 0.34. For example, rms 0.17 gives
        // fit 2.0, while rms 0.1 would give 3.4 and is capped at 2.1. Quiet or flat input
        // therefore never gets more than 2.1 times gain.
        var rms = 0f
        for (i in 0 until sampleCount) rms += samples[i] * samples[i]
        rms = sqrt(rms / sampleCount).coerceAtLeast(0.001f)
        val fit = (0.34f / rms.coerceAtLeast(0.02f)).coerceAtMost(2.1f)
        val spread = spreadBase * (0.96f + amp * 0.18f + pulse * 0.22f)

        softPaint.shader = traceShader
        softPaint.xfermode = addMode
        softPaint.strokeWidth = strokeUnit * 6.4f
        linePaint.shader = traceShader
        linePaint.xfermode = addMode
        linePaint.strokeWidth = strokeUnit * 2f
        corePaint.shader = traceShader
        corePaint.xfermode = addMode
        corePaint.strokeWidth = strokeUnit * 2.6f

        for (i in 0 until TRACES) {
            // pos runs from 0 to 1 across the 12 traces, and dist is 0 at the middle and 1 at the
            // outer traces. Because the count is even, no trace sits exactly on the centre.
            val pos = i / (TRACES - 1f)
            val offset = pos - 0.5f
            val dist = abs(offset) * 2f
            val offsetY = offset * spread * 1.45f
            // Outer traces are dimmer. At dist 1 with no pulse, bright is 0.8 * 0.16 = 0.128,
            // giving an alpha of about 0.10 after DIM.
            val bright = (0.8f + pulse * 0.5f) * (0.5f - dist * 0.34f)
            val alpha = bright.coerceIn(0.05f, 0.5f) * DIM
            // The cosine term gives the outer traces (offset ±0.5) a scale of 0.72 and the middle
            // traces a scale near 1.0. While active, a slow sine adds a wobble of ±10%.
            val scale = (0.72f + 0.28f * cos(offset * PI.toFloat())) *
                (1f + if (active) sin(clock / 1.4f + pos * 5f) * 0.1f else 0f)

            val path = tracePaths[i]
            buildTrace(path, width.toFloat(), offsetY, scale, spread, fit, pos * 0.9f)

            // The wide soft halo is drawn only for traces 2 to 9. Traces 1 and 10 have dist of
            // about 0.82 and are left out, as are 0 and 11.
            if (dist < 0.8f) {
                softPaint.alpha = (alpha * 0.42f * 255f).toInt().coerceIn(0, 255)
                canvas.drawPath(path, softPaint)
            }
            linePaint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
            canvas.drawPath(path, linePaint)
        }

        // The core traces reuse the first three paths, which were already drawn above. They are
        // rebuilt on the axis itself with offsetY 0 and phase 0.
        for (i in coreScales.indices) {
            val path = tracePaths[i]
            buildTrace(path, width.toFloat(), 0f, coreScales[i], spread, fit, 0f)
            corePaint.alpha = (coreAlphas[i] * DIM * (0.8f + pulse * 0.45f) * 255f).toInt().coerceIn(0, 255)
            canvas.drawPath(path, corePaint)
        }

        // The vignette goes on last so that it darkens the traces as well.
        canvas.drawBitmap(nearLayer, 0f, 0f, layerPaint)
    }

    private fun fillSamples(hasSpectrum: Boolean) {
        val spectrum = levels
        // Synthetic input is used when there is no usable spectrum. An inactive view draws a fixed
        // gentle sine, and an active view draws two moving sines.
        if (!active || !hasSpectrum || spectrum == null || spectrum.isEmpty()) {
            for (i in 0 until sampleCount) {
                samples[i] = if (!active) {
                    0.1f * sin(i / 9f)
                } else {
                    0.36f * sin(i / 11f + clock / 0.42f) + 0.14f * sin(i / 4.2f + clock / 0.25f)
                }
            }
            return
        }

        for (i in 0 until sampleCount) {
            // The spectrum is resampled by nearest index. With 32 bins and 64 samples, each bin is
            // used twice. A bin value of 0 maps to -0.9 and 1 maps to 0.9.
            val bin = spectrum[(i * spectrum.size / sampleCount).coerceIn(0, spectrum.size - 1)]
            samples[i] = (bin * 2f - 1f) * 0.9f
        }
    }

    private fun buildTrace(path: Path, w: Float, offsetY: Float, scale: Float, spread: Float, fit: Float, phase: Float) {
        path.reset()
        // This guards against division by zero if only one sample were in use.
        val denominator = (sampleCount - 1).coerceAtLeast(1)
        var prevX = 0f
        var prevY = 0f

        for (i in 0 until sampleCount) {
            val x = i.toFloat() / denominator * w
            val sample = (samples[i] * fit).coerceIn(-1.15f, 1.15f)
            // The envelope ranges from 0.06 to 1.0. Over the width it forms about 3.4 humps,
            // because LOBES times π is the sine's span. While active, the humps drift with the
            // clock, and phase shifts them per trace.
            val envelope = abs(sin(i.toFloat() / sampleCount * PI.toFloat() * LOBES + (if (active) clock / 1.7f else 0f) + phase)).pow(2.6f) * 0.94f + 0.06f
            val y = axisY + offsetY + sample * spread * scale * envelope

            when {
                i == 0 -> path.moveTo(x, y)
                i == 1 -> path.lineTo(x, y)
                else -> path.quadTo(prevX, prevY, (prevX + x) / 2f, (prevY + y) / 2f)
            }
            prevX = x
            prevY = y
        }
        // This closes the gap from the last midpoint to the final sample so the trace reaches the
        // right edge.
        path.lineTo(prevX, prevY)
    }

    private fun beatEnvelope(nowMs: Long): Float {
        // One beat is 483 ms after truncation, while the divisor stays at about 483.9, so fraction
        // tops out just under 1. The envelope rises linearly over the first 12% and then decays
        // exponentially, to about 0.01 at the end of the beat.
        val ms = (60_000f / BPM).toLong()
        val fraction = (nowMs % ms).toFloat() / (60_000f / BPM)
        return if (fraction < 0.12f) fraction / 0.12f else exp(-(fraction - 0.12f) * 5.2f)
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
