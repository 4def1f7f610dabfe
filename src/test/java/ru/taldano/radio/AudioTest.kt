/*
 * Exercises the visualiser's audio path under Robolectric. AudioTapProcessor must accept only
 * 16-bit PCM and hand buffers on while feeding AudioPulse. AudioPulse must count a beat only on a
 * rise in bass outside its gap, and must go stale 450 ms after the last feed. BeatAnalyzer must
 * turn an FFT capture into 24 bands. AudioPulse is a shared object, so each test starts from
 * reset() and a sleep, and the beat tests drive it with 100 ms, 50 Hz tones from bass().
 */
package ru.taldano.radio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** The visualiser's rules: the PCM tap, AudioPulse's beats and BeatAnalyzer's bands. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val rate = 44100

    /** 100 ms of a 50 Hz tone at [level] of full scale. */
    private fun bass(level: Double) = ShortArray(rate / 10) { (sin(2 * PI * 50 * it / rate) * level * 32767).toInt().toShort() }

    private fun feed(samples: ShortArray) = AudioPulse.feed(samples, samples.size, 1, rate)

    @Before
    fun resetPulse() {
        AudioPulse.reset()
        // Past the beat gap of an earlier test.
        Thread.sleep(210)
    }

    @Test
    fun tapRefusesOtherEncodingsAndHandsPcmOnUnchangedToAudioPulse() {
        val tap = AudioTapProcessor()
        assertThrows(AudioProcessor.UnhandledAudioFormatException::class.java) {
            tap.configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_FLOAT))
        }
        tap.configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_16BIT))
        // rate / 5 bytes is 8820 bytes, which is 4410 16-bit samples.
        val input = ByteBuffer.allocateDirect(rate / 5).order(ByteOrder.nativeOrder())
        // Byte positions 0..3 of every 8 get +32000 and the rest -32000, giving a square wave near
        // full scale, so the energy must exceed 0.8.
        while (input.hasRemaining()) input.putShort(if (input.position() % 8 < 4) 32000 else -32000)
        input.flip()
        tap.queueInput(input)
        assertTrue(AudioPulse.energy > 0.8f)
        // After end of stream the tap is not ended until its output is taken. The output is the
        // very input buffer, untouched, and after that only EMPTY_BUFFER is returned.
        tap.queueEndOfStream()
        assertFalse(tap.isEnded)
        val output = tap.output
        assertSame(input, output)
        assertEquals(rate / 5, output.remaining())
        assertTrue(tap.isEnded)
        assertSame(AudioProcessor.EMPTY_BUFFER, tap.output)
    }

    @Test
    fun aBeatNeedsARiseInBassAndTheGapSinceTheLastOne() {
        // A quiet block followed by a loud one is a rise, so it counts as the first beat and lifts
        // the pulse.
        feed(bass(0.05))
        feed(bass(0.6))
        assertEquals(1, AudioPulse.beats)
        assertTrue(AudioPulse.pulse() > 0.4f)
        // A second rise straight after falls inside the gap and is ignored.
        feed(bass(0.05))
        feed(bass(0.6))
        assertEquals(1, AudioPulse.beats)
        Thread.sleep(210)
        // Past the gap, staying loud without a rise adds nothing; only the next quiet-to-loud step
        // makes beat 2.
        feed(bass(0.6))
        assertEquals(1, AudioPulse.beats)
        feed(bass(0.05))
        feed(bass(0.6))
        assertEquals(2, AudioPulse.beats)
    }

    @Test
    fun silenceIsNoBeatAndThePulseGoesStaleAfter450Ms() {
        repeat(3) {
            feed(ShortArray(rate / 10))
            Thread.sleep(210)
        }
        assertEquals(0, AudioPulse.beats)
        assertEquals(0f, AudioPulse.pulse())
        val before = System.currentTimeMillis()
        // Loud bass straight after long silence is expected to give no beat here. The live window
        // runs 450 ms from the feed: still live 449 ms after it began, stale 450 ms after it
        // ended.
        feed(bass(0.6))
        val after = System.currentTimeMillis()
        assertEquals(0, AudioPulse.beats)
        assertTrue(AudioPulse.isLive(before + 449))
        assertFalse(AudioPulse.isLive(after + 450))
    }

    @Test
    fun fftIsBandedIntoTwentyFourValuesBetweenZeroAndOne() {
        var bands: FloatArray? = null
        val analyzer = BeatAnalyzer { bands = it }
        // 47 bytes is too short a capture, so the callback is never called.
        analyzer.onFftDataCapture(null, ByteArray(47), rate)
        assertNull(bands)
        // Bins 0..3 (band 0) at 127; every other part is -1, a small signed value.
        analyzer.onFftDataCapture(null, ByteArray(1024) { if (it < 8) 127 else -1 }, rate)
        val values = bands!!
        assertEquals(24, values.size)
        assertEquals(0.824f, values[0], 0.01f)
        assertTrue(values.drop(1).all { it < 0.1f })
    }
}
