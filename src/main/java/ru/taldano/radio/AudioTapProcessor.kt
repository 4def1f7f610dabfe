/*
 * Taps the player's decoded 16-bit PCM for AudioPulse and passes it through untouched. configure
 * accepts only 16-bit PCM and returns the same format. queueInput reads a duplicate of each buffer
 * into a reused array and feeds AudioPulse in chunks. It then hands the very same buffer on
 * through getOutput, which gives each buffer out once.
 */
package ru.taldano.radio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

class AudioTapProcessor : AudioProcessor {
    // Every decoded 16-bit sample is measured here and passed on unchanged.
    private var inputFormat: AudioProcessor.AudioFormat = AudioProcessor.AudioFormat.NOT_SET
    private var outputBuffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    private var inputEnded = false
    private var active = false
    private val samples = ShortArray(8192)

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun configure(
        inputAudioFormat: AudioProcessor.AudioFormat
    ): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        inputFormat = inputAudioFormat
        // The processor is inactive when the channel count or rate is unknown, and an inactive
        // processor lets the sink skip it.
        active = inputAudioFormat.channelCount > 0 && inputAudioFormat.sampleRate > 0
        return inputAudioFormat
    }

    override fun isActive(): Boolean = active

    override fun queueInput(inputBuffer: ByteBuffer) {
        val channels = inputFormat.channelCount
        val rate = inputFormat.sampleRate
        if (active && channels > 0 && rate > 0) {
            // The duplicate has its own position, so reading here leaves the buffer passed on
            // below unconsumed. A duplicate starts big-endian; PCM comes in native order.
            val source = inputBuffer.duplicate().order(ByteOrder.nativeOrder())
            val sampleCount = source.remaining() / 2
            var offset = 0
            while (offset < sampleCount) {
                // Chunks hold at most 8192 shorts; for example, 20000 shorts go out as 8192, 8192
                // and 3616.
                val chunk = min(samples.size, sampleCount - offset)
                for (index in 0 until chunk) {
                    samples[index] = source.getShort()
                }
                AudioPulse.feed(samples, chunk, channels, rate)
                offset += chunk
            }
        }
        // The input buffer is passed on as is; its position moves only as the sink drains it after
        // getOutput.
        outputBuffer = inputBuffer
    }

    override fun queueEndOfStream() {
        inputEnded = true
    }

    override fun getOutput(): ByteBuffer {
        val ready = outputBuffer
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        return ready
    }

    /**
     * The processor counts as ended only after end of stream is queued and the last buffer has
     * been taken.
     */
    override fun isEnded(): Boolean =
        inputEnded && outputBuffer === AudioProcessor.EMPTY_BUFFER

    override fun flush() {
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        inputEnded = false
    }

    override fun reset() {
        flush()
        active = false
        inputFormat = AudioProcessor.AudioFormat.NOT_SET
    }
}
