/*
 * STAND-IN: a small internet-radio server that replaces the real stations, which can't be
 * reached here. It listens on localhost:18765 (the address in src/main/assets/catalog.json).
 * Each station path streams endless generated audio as 16-bit mono PCM WAV: a kick drum (bass),
 * off-beat hi-hats (treble) and a soft tone, at the station's own tempo. When the request asks
 * for ICY metadata ("Icy-MetaData: 1") the answer carries a lowercase icy-metaint header and a
 * StreamTitle='Artist - Title'; block every METAINT audio bytes, the title moving on through the
 * station's own list every few seconds of audio. Unknown paths answer 404.
 * The tests and TvHost start it in-process.
 */
package ru.taldano.radio.stubs

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

object StationServer {
    const val PORT = 18765
    private const val RATE = 22050
    private const val METAINT = 16000
    private const val TITLE_SECONDS = 6

    private class Tune(val bpm: Int, val tone: Double, val titles: List<String>)

    private val tunes = mapOf(
        "/dance" to Tune(128, 220.0, listOf("Neon Rider - Night Drive", "Pulse Unit - Strobe", "Kira Vale - Afterglow")),
        "/rock" to Tune(112, 164.8, listOf("The Fuses - Loud Town", "Iron Lake - Northern Road")),
        "/chill" to Tune(84, 261.6, listOf("Mellow Bay - Slow Tide", "Amber Room - Low Light")),
        "/retro" to Tune(118, 196.0, listOf("Video Stars - Cassette Love", "Chrome Hearts 84 - Arcade")),
        "/talk" to Tune(60, 146.8, listOf("Утренний эфир - Новости часа", "Разговор - Гость студии")),
        "/pop" to Tune(120, 329.6, listOf("Lumi - Sugar Sky", "Daisy Park - Call Me Back")),
        "/hiphop" to Tune(92, 110.0, listOf("MC Orbit - Block Party", "Lo Key - Streetlights")),
        "/world" to Tune(100, 293.7, listOf("Sol Caravan - Desert Bells", "Green Isle - Harbour Song")),
        "/russian" to Tune(124, 246.9, listOf("Северный ветер - Белые ночи", "Лада Ра - Летний дождь")),
    )

    private var server: ServerSocket? = null

    /** Starts listening once; a server already on the port (this one or another) is left as it is. */
    @Synchronized
    fun start() {
        if (server != null) return
        val socket = try {
            ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())
        } catch (_: BindException) {
            return
        }
        server = socket
        thread(isDaemon = true, name = "station-server") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "station-client") { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val path = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
        val headers = generateSequence { reader.readLine()?.takeIf { line -> line.isNotEmpty() } }.toList()
        val out = BufferedOutputStream(client.getOutputStream())
        val tune = tunes[path]
        if (tune == null) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            out.flush()
            return
        }
        val icy = headers.any { it.equals("Icy-MetaData: 1", ignoreCase = true) }
        out.write(
            ("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n" +
                (if (icy) "icy-metaint: $METAINT\r\n" else "") + "\r\n").toByteArray()
        )
        try {
            stream(tune, if (icy) IcyOutput(out, tune) else out)
        } catch (_: Exception) {
            // The player hung up.
        }
    }

    private fun stream(tune: Tune, out: OutputStream) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(-1)
        out.write(header.array())
        val beat = RATE * 60 / tune.bpm
        val block = ByteBuffer.allocate(RATE / 10 * 2).order(ByteOrder.LITTLE_ENDIAN)
        var n = 0L
        var noise = 1
        while (true) {
            block.clear()
            while (block.hasRemaining()) {
                val t = (n % beat).toDouble() / RATE
                val off = ((n + beat / 2) % beat).toDouble() / RATE
                noise = noise * 1103515245 + 12345
                val kick = sin(2 * PI * 55 * t) * exp(-t * 18)
                val hat = (noise shr 16 and 0x7fff) / 32768.0 * 2 - 1
                val tone = sin(2 * PI * tune.tone * n / RATE)
                val sample = 0.7 * kick + 0.12 * hat * exp(-off * 60) + 0.08 * tone
                block.putShort((sample.coerceIn(-1.0, 1.0) * 32000).toInt().toShort())
                n++
            }
            out.write(block.array())
            out.flush()
        }
    }

    /** Inserts an ICY metadata block after every METAINT bytes of audio. */
    private class IcyOutput(private val out: OutputStream, private val tune: Tune) : OutputStream() {
        private var untilMeta = METAINT
        private var audioBytes = 0L
        private var sentTitle: String? = null

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var from = off
            val end = off + len
            while (from < end) {
                val part = minOf(untilMeta, end - from)
                out.write(b, from, part)
                from += part
                untilMeta -= part
                audioBytes += part
                if (untilMeta == 0) {
                    writeMeta()
                    untilMeta = METAINT
                }
            }
        }

        private fun writeMeta() {
            val title = tune.titles[((audioBytes / (RATE * 2 * TITLE_SECONDS)) % tune.titles.size).toInt()]
            if (title == sentTitle) {
                out.write(0)
                return
            }
            sentTitle = title
            val text = "StreamTitle='$title';".toByteArray(Charsets.UTF_8)
            val blocks = (text.size + 15) / 16
            out.write(blocks)
            out.write(text.copyOf(blocks * 16))
        }

        override fun flush() = out.flush()
    }
}
