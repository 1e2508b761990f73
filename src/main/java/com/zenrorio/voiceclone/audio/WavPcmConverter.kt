package com.zenrorio.voiceclone.audio

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Converts an uncompressed PCM or IEEE float WAV (1 to 8 channels) to a
 * 16-bit PCM WAV with the same sample rate and channel count, with the
 * duration limits applied, all in one pass over the source.
 */
object WavPcmConverter {

    /**
     * Source buffer holds this many whole frames, e.g. stereo 24-bit (stride 6) gives 24576 bytes.
     */
    private const val FRAMES_PER_READ = 4096
    private const val MAX_CHUNKS = 64
    /**
     * Cap on bytes read before the data chunk; larger headers are not treated as WAV.
     */
    private const val MAX_HEADER_BYTES = 1L shl 20
    private const val MAX_FMT_SIZE = 4096

    /**
     * Converts [input] and writes the result to [dest]. [durationProblem]
     * receives the duration in seconds (from the declared data size, or the
     * running duration while streaming when no size is declared, where only a
     * problem after an accepted length stops it) and returns
     * a human-friendly error message when it must be rejected, or null to
     * accept. Returns null when the input is not a WAV this can read; throws
     * [ImportException] for out-of-limits or empty audio.
     */
    fun convert(
        input: InputStream,
        dest: File,
        durationProblem: (seconds: Double) -> String?,
    ): WavInfo? {
        // The RIFF size field in bytes 4..7 is never checked; only the two tags are.
        val riff = input.readExact(12) ?: return null
        if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(riff, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) return null

        // Sample geometry resolved once "fmt " has been seen.
        var format = 0
        var channels = 0
        var sampleRate = 0
        var bits = 0
        var gotFmt = false
        var gotData = false
        var declaredBytes: Long? = null
        var consumed = 12L

        var chunks = 0
        // At most MAX_CHUNKS chunk headers are read looking for "data"; past that the input is
        // rejected.
        while (chunks++ < MAX_CHUNKS) {
            val header = input.readExact(8) ?: return null
            consumed += 8
            val id = String(header, 0, 4, Charsets.US_ASCII)
            val size = WavHeader.u32le(header, 4)
            when (id) {
                "fmt " -> {
                    if (size < 16 || size > MAX_FMT_SIZE) return null
                    // Chunk bodies are padded to even length, so size 17 consumes 18 bytes.
                    consumed += size + (size and 1)
                    if (consumed > MAX_HEADER_BYTES) return null
                    val fmt = input.readExact(size.toInt()) ?: return null
                    if (size and 1L != 0L && input.readExact(1) == null) return null
                    var f = WavHeader.u16le(fmt, 0)
                    channels = WavHeader.u16le(fmt, 2)
                    sampleRate = WavHeader.u32le(fmt, 4).toInt()
                    bits = WavHeader.u16le(fmt, 14)
                    // 0xFFFE is WAVE_FORMAT_EXTENSIBLE. The real format code sits at offset 24,
                    // and valid bits must be 0 or equal the container size, because conversion
                    // reads whole containers.
                    if (f == 0xFFFE) {
                        if (size < 40 || !guidIsStandardSubtype(fmt)) return null
                        val validBits = WavHeader.u16le(fmt, 18)
                        if (validBits != 0 && validBits != bits) return null
                        f = WavHeader.u16le(fmt, 24)
                    }
                    format = f
                    gotFmt = true
                }
                "data" -> {
                    // An all-ones size means the length is unknown: the body is read to end of
                    // stream and limits are checked while streaming.
                    declaredBytes = if (size == 0xFFFFFFFFL) null else size  // size not declared
                    gotData = true
                    // The stream is left at the first data byte; chunks after "data" are never
                    // read.
                    break  // body follows in the stream
                }
                else -> {
                    val skip = size + (size and 1)
                    consumed += skip
                    if (consumed > MAX_HEADER_BYTES) return null
                    // The MAX_HEADER_BYTES check above keeps skip within Int range here.
                    input.readExact(skip.toInt()) ?: return null
                }
            }
        }
        if (!gotFmt || !gotData) return null
        val plan = planFor(format, channels, sampleRate, bits, declaredBytes) ?: return null

        // Early reject from the declared size, before converting anything.
        declaredBytes?.let {
            // Integer division drops a trailing partial frame, e.g. 88200 bytes at stride 4 and
            // 44100 Hz gives 0.5 s.
            val seconds = (it / plan.frameStride).toDouble() / plan.sampleRate
            durationProblem(seconds)?.let { msg -> throw ImportException("E_BAD_DURATION", msg) }
        }

        var outFrames = 0L
        FileOutputStream(dest).use { out ->
            writeHeader(out, plan.sampleRate, plan.channels)
            val src = ByteArray(FRAMES_PER_READ * plan.frameStride)
            // Bytes of a partial frame kept at the start of src for the next read.
            var carry = 0
            var remaining = plan.declaredBytes
            // Set once the running duration has been within limits, so a later problem is an
            // over-long stream, not a stream that has yet to reach the minimum.
            var withinLimits = false
            while (true) {
                // Never asks for more than carry plus the declared bytes left, so bytes past the
                // data chunk stay unread.
                val want = remaining?.let { minOf(src.size.toLong(), carry + it).toInt() } ?: src.size
                // Declared bytes are used up; any carried partial frame is dropped.
                if (want <= carry) break
                var got = input.readSome(src, carry, want)
                // End of stream with nothing new read; a carried partial frame is dropped.
                if (got == carry) break
                remaining = remaining?.minus(got - carry)
                val whole = got / plan.frameStride * plan.frameStride
                if (whole > 0) {
                    out.write(convertFrames(plan, src, whole))
                    outFrames += whole / plan.frameStride
                    got -= whole
                    // Moves the partial-frame tail to the front so the next read completes it.
                    if (got > 0) System.arraycopy(src, whole, src, 0, got)
                }
                carry = got
                // Declared sizes were checked once up front; undeclared ones are checked after
                // every buffer so an over-long stream stops early. The whole length is checked by
                // the caller once the stream ends.
                if (remaining == null) {
                    val seconds = outFrames.toDouble() / plan.sampleRate
                    val problem = durationProblem(seconds)
                    if (problem == null) withinLimits = true
                    else if (withinLimits) throw ImportException("E_TOO_LONG_OR_SHORT", problem)
                }
            }
            if (outFrames <= 0L) {
                throw ImportException("E_NO_AUDIO", "That file has no audio in it.")
            }
        }
        // Two bytes per output sample, e.g. 2 channels and 44100 frames give 176400 bytes.
        val dataBytes = plan.channels * outFrames * 2
        patchSizes(dest, dataBytes)
        return WavInfo(plan.sampleRate, plan.channels, 16, plan.sampleRate * plan.channels * 2, dataBytes)
    }

    /** Writes a 16-bit PCM header with zero sizes; patch them later. */
    fun writeHeader(out: OutputStream, sampleRate: Int, channels: Int) {
        // 12-byte RIFF header, 24-byte fmt chunk, 8-byte data header; the data size lands at
        // offset 40.
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(0).put("WAVE".toByteArray(Charsets.US_ASCII))
        h.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16).putShort(1)
            .putShort(channels.toShort())
            .putInt(sampleRate)
            .putInt(sampleRate * channels * 2)
            .putShort((channels * 2).toShort())
            .putShort(16)
        h.put("data".toByteArray(Charsets.US_ASCII)).putInt(0)
        out.write(h.array())
    }

    /** Patches RIFF and data sizes in a header written by [writeHeader]. */
    fun patchSizes(file: File, dataBytes: Long) {
        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(4)
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus data.
            raf.writeLeInt(36 + dataBytes)
            raf.seek(40)
            raf.writeLeInt(dataBytes)
        }
    }

    private enum class Kind { PCM8, PCM16, PCM24, PCM32, FLOAT32, FLOAT64 }

    private class Plan(
        val sampleRate: Int,
        val channels: Int,
        val frameStride: Int,
        val kind: Kind,
        val declaredBytes: Long?,
    )

    private fun planFor(
        format: Int, channels: Int, sampleRate: Int, bits: Int, dataSize: Long?,
    ): Plan? {
        if (channels !in 1..8) return null
        if (sampleRate !in 1000..768000) return null
        /**
         * Only whole-byte containers are accepted, so frameStride below is exact.
         */
        if (bits !in 1..64 || bits % 8 != 0) return null
        val kind = when (format) {
            1 -> when (bits) {
                8 -> Kind.PCM8
                16 -> Kind.PCM16
                24 -> Kind.PCM24
                32 -> Kind.PCM32
                else -> return null
            }
            3 -> when (bits) {
                32 -> Kind.FLOAT32
                64 -> Kind.FLOAT64
                else -> return null
            }
            else -> return null
        }
        /**
         * frameStride is bytes per source frame, e.g. 2 channels of 24 bits give 6.
         */
        return Plan(sampleRate, channels, channels * bits / 8, kind, dataSize)
    }

    /** The KSDATAFORMAT GUID starts with the format code (PCM or IEEE float). */
    private fun guidIsStandardSubtype(fmt: ByteArray): Boolean {
        if (WavHeader.u16le(fmt, 26) != 0) return false
        if (WavHeader.u16le(fmt, 28) != 0) return false
        if (WavHeader.u16le(fmt, 30) != 0x0010) return false
        val tail = byteArrayOf(
            0x80.toByte(), 0x00, 0x00, 0xAA.toByte(), 0x00, 0x38, 0x9B.toByte(), 0x71,
        )
        return tail.indices.all { fmt[32 + it] == tail[it] }
    }

    private fun convertFrames(plan: Plan, src: ByteArray, len: Int): ByteArray {
        val out = ByteArray((len / plan.frameStride) * plan.channels * 2)
        val bb = ByteBuffer.wrap(src, 0, len).order(ByteOrder.LITTLE_ENDIAN)
        var oi = 0
        val channels = plan.channels
        for (si in 0 until len step plan.frameStride) {
            when (plan.kind) {
                Kind.PCM16 -> {
                    val n = channels * 2
                    System.arraycopy(src, si, out, oi, n)
                    oi += n
                }
                Kind.PCM8 -> for (c in 0 until channels) {
                    // 8-bit PCM is unsigned around 128, so 0x80 maps to 0 and 0xFF to 32512.
                    putShort(out, oi, (((src[si + c].toInt() and 0xFF) - 128) shl 8).toShort())
                    oi += 2
                }
                Kind.PCM24 -> for (c in 0 until channels) {
                    // top two bytes of the three little-endian bytes
                    out[oi] = src[si + c * 3 + 1]; out[oi + 1] = src[si + c * 3 + 2]
                    oi += 2
                }
                Kind.PCM32 -> for (c in 0 until channels) {
                    // Keeps the top two of the four little-endian bytes, dropping the low 16 bits.
                    out[oi] = src[si + c * 4 + 2]; out[oi + 1] = src[si + c * 4 + 3]
                    oi += 2
                }
                Kind.FLOAT32 -> for (c in 0 until channels) {
                    putShort(out, oi, shortOf(bb.getFloat(si + c * 4)))
                    oi += 2
                }
                Kind.FLOAT64 -> for (c in 0 until channels) {
                    putShort(out, oi, shortOf(bb.getDouble(si + c * 8).toFloat()))
                    oi += 2
                }
            }
        }
        return out
    }

    private fun shortOf(v: Float): Short {
        if (v.isNaN()) return 0
        // Clamped before scaling, so 1.5 gives 32767 and -1.0 gives -32767.
        val scaled = (v.coerceIn(-1f, 1f) * 32767f).roundToInt().coerceIn(-32768, 32767)
        return scaled.toShort()
    }

    private fun putShort(dst: ByteArray, at: Int, v: Short) {
        dst[at] = (v.toInt() and 0xFF).toByte()
        dst[at + 1] = ((v.toInt() shr 8) and 0xFF).toByte()
    }

    /** Reads exactly [n] bytes, or null when the stream ends first. */
    private fun InputStream.readExact(n: Int): ByteArray? {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val got = read(buf, off, n - off)
            if (got < 0) return null
            off += got
        }
        return buf
    }

    /** Fills [buf] from [from] up to [end], returning the offset reached. */
    private fun InputStream.readSome(buf: ByteArray, from: Int, end: Int): Int {
        var off = from
        while (off < end) {
            val got = read(buf, off, end - off)
            // Returns less than end only when the stream has ended.
            if (got < 0) return off
            off += got
        }
        return off
    }

    private fun RandomAccessFile.writeLeInt(value: Long) {
        // Only the low 32 bits are written, as the RIFF size fields hold.
        val v = value.toInt()
        write(v and 0xFF); write((v shr 8) and 0xFF)
        write((v shr 16) and 0xFF); write((v shr 24) and 0xFF)
    }
}
