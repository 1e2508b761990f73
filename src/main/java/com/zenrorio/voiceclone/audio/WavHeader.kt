package com.zenrorio.voiceclone.audio

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Header-only WAV reading. Walks the chunk list from a stream with bounded
 * forward reads and stops at the `data` chunk header, so sample data is
 * never read.
 */
object WavHeader {
    private const val MAX_CHUNKS = 64
    private const val MAX_HEADER_BYTES = 1 shl 20
    private const val MAX_FMT_BYTES = 4096
    private const val FORMAT_PCM = 1
    private const val BITS_PCM16 = 16

    /**
     * Read the `fmt ` and `data` headers without touching samples, and
     * validate that the file is decodable 16-bit PCM WAV.
     *
     * @return the validated [WavInfo] plus the raw prefix bytes, or `null`
     *   when the stream is not a decodable 16-bit PCM WAV.
     */
    fun read(input: InputStream): WavHeaderRead? {
        // Every byte read is kept, so the prefix is the exact header up to and including the data
        // chunk header.
        val scratch = ByteArrayOutputStream(8192)
        val riff = readFully(input, 12, scratch) ?: return null
        if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        if (String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") return null

        var fmtChannels = 0
        var fmtRate = 0
        var fmtByteRate = 0
        var fmtBits = 0
        var fmtFormat = 0

        // Walk the chunk list. Do not assume the fixed 44-byte layout:
        // files may carry `fact`, `LIST`, or odd-sized chunks before `data`.
        for (i in 0 until MAX_CHUNKS) {
            val header = readFully(input, 8, scratch) ?: return null
            val chunkId = String(header, 0, 4, Charsets.US_ASCII)
            val chunkSize = u32le(header, 4)
            when (chunkId) {
                "fmt " -> {
                    // Below 16 bytes the fields read here are missing. The upper bound limits the
                    // allocation.
                    if (chunkSize !in 16..MAX_FMT_BYTES.toLong()) return null
                    val fmt = readFully(input, chunkSize.toInt(), scratch) ?: return null
                    // RIFF pads odd-sized chunks with one byte.
                    if (chunkSize and 1L != 0L && readFully(input, 1, scratch) == null) return null
                    fmtFormat = u16le(fmt, 0)
                    fmtChannels = u16le(fmt, 2)
                    // A uint32 above Int.MAX turns negative here, and the range check at data
                    // rejects it.
                    fmtRate = u32le(fmt, 4).toInt()
                    fmtByteRate = u32le(fmt, 8).toInt()
                    fmtBits = u16le(fmt, 14)
                }

                "data" -> {
                    // Neither a zero nor an all-ones size gives a usable data length.
                    if (chunkSize == 0xFFFF_FFFFL || chunkSize == 0L) return null
                    // Validation waits for data, so fmt may sit anywhere before it. A data chunk
                    // with no earlier fmt fails because the fields are still zero.
                    val valid = fmtFormat == FORMAT_PCM &&
                        fmtBits == BITS_PCM16 &&
                        fmtChannels in 1..8 &&
                        fmtRate in 1000..768000 &&
                        fmtByteRate > 0
                    if (!valid) return null

                    val info = WavInfo(
                        sampleRate = fmtRate,
                        channels = fmtChannels,
                        bitsPerSample = fmtBits,
                        byteRate = fmtByteRate,
                        dataBytes = chunkSize,
                    )
                    return WavHeaderRead(info, scratch.toByteArray())
                }

                else -> {
                    val skipBytes = chunkSize + (chunkSize and 1L)
                    // Skipped chunks are also kept in scratch, so their total is capped to bound
                    // memory and the read size.
                    if (scratch.size() + skipBytes > MAX_HEADER_BYTES) return null
                    if (readFully(input, skipBytes.toInt(), scratch) == null) return null
                }
            }
        }
        // More than MAX_CHUNKS chunks before data counts as not a WAV.
        return null
    }

    /** Read exactly `n` bytes into a fresh array and append them to
     * [into], or return `null` at EOF. */
    private fun readFully(input: InputStream, n: Int, into: ByteArrayOutputStream): ByteArray? {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val read = input.read(buf, off, n - off)
            if (read < 0) return null
            off += read
        }
        into.write(buf)
        return buf
    }

    /** Little-endian uint32 at [o]. */
    internal fun u32le(b: ByteArray, o: Int): Long =
        (b[o].toLong() and 0xFF) or
            ((b[o + 1].toLong() and 0xFF) shl 8) or
            ((b[o + 2].toLong() and 0xFF) shl 16) or
            ((b[o + 3].toLong() and 0xFF) shl 24)

    /** Little-endian uint16 at [o]. */
    internal fun u16le(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
}
