package com.zenrorio.voiceclone.audio

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Region selection, leveling and export for trimming a saved reference sample.
 *
 * Streaming and seek-based: no helper here loads the whole file into memory.
 * Memory per call is one read buffer, one bucket array, or one peak.
 * 16-bit PCM WAV throughout.
 */
object ReferenceEdit {
    /** Shortest region the editor will keep. */
    const val MIN_SECONDS = 1.0

    /**
     * Fraction of full scale that gainForPeak levels a region's peak to, about 31130 of 32768.
     */
    const val TARGET_PEAK = 0.95
    /**
     * 32768 is the magnitude of the most negative 16-bit sample, so every magnitude divided by it
     * lies in [0, 1].
     */
    private const val FULL_SCALE = 32768.0

    private const val CHUNK_BYTES = 64 * 1024

    /** What the editor needs to know about the source, all seek reads. */
    class Sample(
        val file: File,
        val sampleRate: Int,
        val channels: Int,
        val dataBytes: Long,
        val dataOffset: Long,
    ) {
        /**
         * Two bytes per channel per frame, so stereo gives 4.
         */
        val bytesPerFrame: Int get() = channels * 2
        /**
         * Integer division drops a trailing partial frame.
         */
        val totalFrames: Long get() = dataBytes / bytesPerFrame
        val seconds: Double get() = totalFrames.toDouble() / sampleRate
    }

    /** Open a saved reference sample for editing. `E_NO_FILE` when the file is
     * missing, `E_NOT_WAV` for anything that is not 16-bit PCM WAV with a
     * complete `fmt` chunk. */
    fun open(file: File): Sample {
        if (!file.isFile) {
            throw EditException("E_NO_FILE", "That recording is missing from the device.")
        }
        val read = file.inputStream().use { WavHeader.read(it) }
            ?: throw EditException(
                "E_NOT_WAV",
                "That recording is not a 16-bit PCM WAV, so it cannot be edited.",
            )
        // The prefix ends at the data chunk header, so its length is the file offset of the first
        // sample byte.
        return Sample(file, read.info.sampleRate, read.info.channels, read.info.dataBytes, read.prefix.size.toLong())
    }

    // -- Region -----

    /** Convert a start/end in ms to a validated, clamped frame range. Cheap;
     * call it as often as you like. */
    fun regionFrames(sample: Sample, startMs: Double, endMs: Double): LongRange {
        val start = frameAt(sample, startMs).coerceIn(0L, sample.totalFrames)
        val end = frameAt(sample, endMs).coerceIn(0L, sample.totalFrames)
        // Handles may cross, and the range comes out ordered either way.
        val lo = min(start, end)
        val hi = max(start, end)
        // At 44100 Hz this is 44100 frames. The floor of 1 stops a tiny rate from allowing an
        // empty region.
        val minFrames = (sample.sampleRate * MIN_SECONDS).toLong().coerceAtLeast(1L)
        if (hi - lo < minFrames) {
            throw EditException("E_TOO_SHORT", "Keep at least ${MIN_SECONDS.roundToInt()} second of speech.")
        }
        // End-exclusive, so hi may equal totalFrames.
        return lo until hi
    }

    // -- Waveform ----

    /** `requested` peak buckets (clamped to 8..4096) of full-file peak in
     * `[0, 1]`: the overview the trim handles sit on. Streams the file, so
     * memory stays bounded by the bucket array and one read buffer. */
    fun bucketPeaks(sample: Sample, requested: Int): FloatArray {
        val buckets = requested.coerceIn(8, 4096)
        val peaks = FloatArray(buckets)
        val totalSamples = sample.dataBytes / 2
        if (totalSamples <= 0) return peaks
        var sampleIndex = 0L
        streamSamples(sample, 0L until sample.totalFrames) { _, value ->
            val bucket = (sampleIndex * buckets / totalSamples).toInt().coerceIn(0, buckets - 1)
            val magnitude = abs(value).toFloat() / FULL_SCALE.toFloat()
            if (magnitude > peaks[bucket]) peaks[bucket] = magnitude
            sampleIndex++
        }
        return peaks
    }

    /** Peak absolute 16-bit amplitude (0..32768) over the region — one
     * streaming pass, no sample array. */
    fun peakIn(sample: Sample, region: LongRange): Int {
        var peak = 0
        streamSamples(sample, region) { _, value ->
            val magnitude = abs(value)
            if (magnitude > peak) peak = magnitude
        }
        return peak
    }

    // -- Level -----

    /** Gain that brings a region peaking at [peak] to [TARGET_PEAK] of full
     * scale. 1.0x for silence. */
    fun gainForPeak(peak: Int): Double =
        if (peak <= 0) 1.0 else TARGET_PEAK * FULL_SCALE / peak

    // -- Export -----

    /**
     * Write the region to [dest] as a 16-bit PCM WAV with the source's sample
     * rate and channel count. No resample, no remix; other chunks from the
     * source header are not copied.
     *
     * Each sample is multiplied by [gain] and clamped to the 16-bit range.
     *
     * @return the number of sample data bytes written after the header
     */
    fun writeRegion(sample: Sample, region: LongRange, gain: Double, dest: File): Long {
        var written = 0L
        FileOutputStream(dest).use { out ->
            WavPcmConverter.writeHeader(out, sample.sampleRate, sample.channels)
            val outBuf = ByteArray(CHUNK_BYTES)
            var outLen = 0
            streamSamples(sample, region) { _, value ->
                val leveled = (value * gain).roundToInt().coerceIn(-32768, 32767)
                // Little-endian, low byte first.
                outBuf[outLen++] = (leveled and 0xFF).toByte()
                outBuf[outLen++] = ((leveled shr 8) and 0xFF).toByte()
                // Writes only a full buffer. CHUNK_BYTES is even, so outBuf always holds whole
                // samples.
                if (outLen == outBuf.size) {
                    out.write(outBuf, 0, outLen)
                    written += outLen
                    outLen = 0
                }
            }
            if (outLen > 0) {
                out.write(outBuf, 0, outLen)
                written += outLen
            }
            out.flush()
            // The size is known only once every sample is out, so the header is patched last.
            WavPcmConverter.patchSizes(dest, written)
        }
        return written
    }

    // -- Internals -----

    /** Signed 16-bit little-endian sample from two bytes. */
    fun pcm16(lo: Byte, hi: Byte): Int {
        // Bytes 0x00, 0x80 give 0x8000, which becomes -32768.
        val value = ((hi.toInt() shl 8) or (lo.toInt() and 0xFF)) and 0xFFFF
        return if (value > 32767) value - 65536 else value
    }

    private fun frameAt(sample: Sample, ms: Double): Long {
        // NaN maps to frame 0. The caller clamps negatives and infinities.
        if (ms.isNaN()) return 0L
        // Truncates toward zero: 1500 ms at 44100 Hz gives 66150.
        return (ms / 1000.0 * sample.sampleRate).toLong()
    }

    /** Stream the region's samples through [onSample] in order, reading in
     * [CHUNK_BYTES] steps — the reader the scan and export functions are
     * built on. A sample straddling a chunk boundary is carried over. */
    private inline fun streamSamples(sample: Sample, region: LongRange, onSample: (index: Long, value: Int) -> Unit) {
        if (region.isEmpty()) return
        RandomAccessFile(sample.file, "r").use { file ->
            file.seek(sample.dataOffset + region.first * sample.bytesPerFrame)
            var remaining = (region.last - region.first + 1) * sample.bytesPerFrame
            // One spare byte holds an odd byte carried over from the previous read.
            val inBuf = ByteArray(CHUNK_BYTES + 1)
            var inLen = 0
            var index = 0L
            while (remaining > 0) {
                val want = min((inBuf.size - inLen).toLong(), remaining).toInt()
                val read = if (want > 0) file.read(inBuf, inLen, want) else -1
                // A file shorter than its header claims ends the stream early instead of failing.
                if (read <= 0) break
                inLen += read
                remaining -= read
                var pos = 0
                while (pos + 1 < inLen) {
                    onSample(index, pcm16(inBuf[pos], inBuf[pos + 1]))
                    index++
                    pos += 2
                }
                // An odd trailing byte moves to the front so the next read completes its sample.
                if (pos < inLen) {
                    inBuf[0] = inBuf[pos]
                    inLen = 1
                } else {
                    inLen = 0
                }
            }
        }
    }
}
