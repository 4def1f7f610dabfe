/*
 * Turns raw PCM blocks into smoothed 0..1 visual levels and a decaying beat pulse. Each feed call
 * mixes a block to mono, splits it into five bands with chained one-pole low-passes, scales each
 * band against its own slowly falling peak, and marks a beat when bass jumps between blocks. Other
 * threads poll energy, bass, beats, bands() and pulse(), and isLive tells whether blocks are still
 * arriving.
 */
package ru.taldano.radio

import android.util.Log
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object AudioPulse {
    private const val TAG = "NeonAudio"
    private const val BANDS = 5
    private const val BEAT_GAP_MS = 200L
    private const val STALE_MS = 450L
    private const val PULSE_DECAY_MS = 170f

    @Volatile
    var energy = 0f
        private set
    @Volatile
    var bass = 0f
        private set
    @Volatile
    var beats = 0
        private set
    @Volatile
    private var beatStrength = 0f
    @Volatile
    private var lastBeatAt = 0L
    private val bandValues = FloatArray(BANDS)
    private val lowPass = FloatArray(BANDS)
    private val coefficients = FloatArray(BANDS)
    private val bandSlow = FloatArray(BANDS) { 0.01f }
    private val bandSquares = FloatArray(BANDS)

    private var preparedRate = 0
    private var bassAverage = 0f
    private var bassFlux = 0f
    private var previousBass = 0f
    @Volatile
    private var lastFrameAt = 0L
    private var loggedAt = 0L

    fun isLive(now: Long = System.currentTimeMillis()): Boolean = now - lastFrameAt < STALE_MS

    /**
     * Example: a beat of strength 0.8 read 340 ms later gives 0.8·e^-2 ≈ 0.11.
     */
    fun pulse(now: Long = System.currentTimeMillis()): Float {
        if (!isLive(now) || beatStrength <= 0f) return 0f
        val age = (now - lastBeatAt).toFloat()
        if (age < 0f) return 0f
        return beatStrength * exp(-age / PULSE_DECAY_MS)
    }

    /**
     * Returns the live array, which each feed call rewrites in place.
     */
    fun bands(): FloatArray = bandValues

    /**
     * Filter memories and band peaks are kept here; only prepareFilters clears them, on a rate
     * change.
     */
    fun reset() {
        energy = 0f
        bass = 0f
        beatStrength = 0f
        lastFrameAt = 0L
        beats = 0
        bandValues.fill(0f)
    }

    /**
     * count is a number of shorts, not frames; a trailing partial frame is skipped.
     */
    fun feed(samples: ShortArray, count: Int, channels: Int, sampleRate: Int) {
        if (count <= 0 || channels <= 0) return
        prepareFilters(sampleRate)
        for (index in 0 until BANDS) bandSquares[index] = 0f

        var sumSquares = 0f
        var frames = 0
        var position = 0
        while (position + channels <= count) {
            var mixed = 0f
            for (channel in 0 until channels) {
                mixed += samples[position + channel].toFloat()
            }
            mixed /= 32768f * channels
            sumSquares += mixed * mixed
            frames++
            // Each band is a one-pole low-pass of the mixed signal with its own cutoff.
            for (band in 0 until BANDS) {
                lowPass[band] += (mixed - lowPass[band]) * coefficients[band]
            }
            // Band 0 is below 100 Hz, later bands are differences of neighbouring low-passes, and
            // the top band also gets everything above 8 kHz.
            bandSquares[0] += lowPass[0] * lowPass[0]
            for (band in 1 until BANDS) {
                val high = lowPass[band] - lowPass[band - 1]
                bandSquares[band] += high * high
            }
            val top = mixed - lowPass[BANDS - 1]
            bandSquares[BANDS - 1] += top * top
            position += channels
        }
        if (frames == 0) return

        val rms = sqrt(sumSquares / frames)
        // rms 0.11 maps to 0.5; when the level drops, the value falls by at most 10% per block.
        energy = max(rms / (0.11f + rms), energy * 0.9f)
        val seconds = frames.toFloat() / sampleRate
        // This gives a 0.9 s time constant: 1024 frames at 44100 Hz (23 ms) give a blend near
        // 0.025.
        val blend = (1f - exp(-seconds / 0.9f)).coerceIn(0.002f, 0.4f)
        var rawBass = 0f
        for (band in 0 until BANDS) {
            val magnitude = sqrt(bandSquares[band] / frames)
            val slow = bandSlow[band]
            // The peak jumps up at once and eases down otherwise, so it is never below magnitude,
            // and ratio tops out near (1/1.35)^0.8 ≈ 0.79.
            bandSlow[band] = max(magnitude, slow + (magnitude - slow) * blend)
            val reference = bandSlow[band].coerceAtLeast(0.0005f)
            val ratio = (magnitude / (reference * 1.35f)).coerceIn(0f, 1f).pow(0.8f)
            bandValues[band] = ratio
            if (band == 0) {
                rawBass = magnitude / reference
                bassFlux = if (previousBass > 0.0005f) magnitude / previousBass else 1f
                previousBass = magnitude
                bass = max(ratio, bass * 0.85f)
            }
        }
        val now = System.currentTimeMillis()
        lastFrameAt = now
        // previousBass already holds this block's bass. Flux 1.5 gives strength 0.8; weaker rises
        // are lifted to 0.45, and any rise within 200 ms of the last beat is ignored.
        if (previousBass > 0.0005f && bassFlux > 1.22f && now - lastBeatAt > BEAT_GAP_MS) {
            lastBeatAt = now
            beatStrength = ((bassFlux - 1f) * 1.6f).coerceIn(0.45f, 1f)
            beats++
        }
        bassAverage = bassAverage * 0.88f + rawBass * 0.12f
        if (now - loggedAt > 2000L) {
            loggedAt = now
            Log.d(
                TAG,
                "rms=%.3f energy=%.2f bass=%.2f flux=%.2f pulse=%.2f beats=%d bands=%s"
                    .format(
                        rms,
                        energy,
                        bass,
                        bassFlux,
                        pulse(now),
                        beats,
                        bandValues.joinToString(",") { value -> "%.2f".format(value) }
                    )
            )
        }
    }

    private fun prepareFilters(sampleRate: Int) {
        if (sampleRate == preparedRate) return
        preparedRate = sampleRate
        val cutoffs = intArrayOf(100, 300, 1000, 3000, 8000)
        for (band in 0 until BANDS) {
            val cutoff = cutoffs[band]
            // At 44100 Hz the 100 Hz band gets a coefficient of about 0.014, so it follows the
            // input slowly.
            coefficients[band] = 1f - exp(-2.0 * PI * cutoff / sampleRate).toFloat()
            lowPass[band] = 0f
            bandSlow[band] = 0.01f
        }
        bandValues.fill(0f)
    }
}
