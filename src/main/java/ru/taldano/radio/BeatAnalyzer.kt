/*
 * attach must run before any callback can arrive, and release ends capture. Because attach first
 * releases the old instance, calling it again simply switches sessions. A failed attach leaves
 * nothing held.
 */
package ru.taldano.radio

import android.media.audiofx.Visualizer
import kotlin.math.hypot
import kotlin.math.pow

// Reads FFT data from the player's audio session and hands evenly grouped
// spectrum bands (0..1) to onBands.
class BeatAnalyzer(private val onBands: (FloatArray) -> Unit) : Visualizer.OnDataCaptureListener {
    private var visualizer: Visualizer? = null

    fun attach(audioSessionId: Int): Boolean {
        release()
        // Session 0 is refused and leaves nothing attached.
        if (audioSessionId == 0) return false
        try {
            val analyzer = Visualizer(audioSessionId)
            visualizer = analyzer
            val range = Visualizer.getCaptureSizeRange()
            // Uses the largest supported capture size, capped at 1024 bytes.
            analyzer.captureSize = range.last().coerceAtMost(1024)
            analyzer.setDataCaptureListener(
                this,
                Visualizer.getMaxCaptureRate() / 2,
                false,
                true,
            )
            analyzer.enabled = true
            return true
        } catch (_: Throwable) {
            // Capture is best-effort.
            release()
            return false
        }
    }

    fun release() {
        try {
            visualizer?.enabled = false
            visualizer?.release()
        } catch (_: Throwable) {
        }
        visualizer = null
    }

    override fun onFftDataCapture(
        viz: Visualizer?,
        fft: ByteArray?,
        samplingRate: Int,
    ) {
        if (fft == null || fft.size < 48) return
        // Each bin takes two bytes and at most 96 bins are used. A 1024-byte capture gives 512
        // bins, cut to 96, so each of the 24 bands averages 4 bins; the 48-byte minimum yields one
        // bin per band.
        val usableBins = (fft.size / 2).coerceAtMost(96)
        val result = FloatArray(BANDS)
        for (band in 0 until BANDS) {
            // Linear bin range: band 0 = bass, higher bands toward treble.
            val from = usableBins * band / BANDS
            val to = (usableBins * (band + 1) / BANDS).coerceAtLeast(from + 1)
            var sum = 0f
            for (bin in from until to) {
                // Real and imaginary parts are signed bytes (-128..127).
                val re = fft[bin * 2].toFloat()
                val im = fft[bin * 2 + 1].toFloat()
                // A bin's magnitude is at most about 181/255 ≈ 0.71, so the clamp below never
                // cuts.
                sum += hypot(re, im) / 255f
            }
            val magnitude = sum / (to - from)
            // Compress the dynamic range.
            result[band] = magnitude.coerceIn(0f, 1f).pow(0.55f)
        }
        // A new array is passed on every callback.
        onBands(result)
    }

    override fun onWaveFormDataCapture(
        viz: Visualizer?,
        waveform: ByteArray?,
        samplingRate: Int,
    ) = Unit

    private companion object {
        const val BANDS = 24
    }
}
