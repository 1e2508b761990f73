package com.zenrorio.voiceclone.tts

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Minimal helpers to turn a saved reference audio into 24 kHz mono float32 PCM, to resample
 * arbitrary-rate audio to that rate, and to write PCM16 WAV files.
 *
 * Only handles PCM/16 WAV; arbitrary rates are resampled to 24 kHz.
 */
object Wav {
    const val SAMPLE_RATE = 24000
    const val DEFAULT_ENVELOPE_WINDOW_MS = 50

    /** Read a WAV file → 24 kHz mono float32. Resamples if needed; averages multi-channel to mono. */
    fun readMonoFloat24k(file: File): FloatArray {
        // Stream the file chunk-by-chunk rather than reading it whole: only the small header/fmt
        // chunks plus the data chunk's samples are read.
        RandomAccessFile(file, "r").use { raf ->
            val fileLen = raf.length()
            require(fileLen >= 12) { "not a WAV file: ${file.name} is only $fileLen bytes" }
            val riffWave = ByteArray(12)
            raf.readFully(riffWave)
            require(
                riffWave.decodeToString(0, 4) == "RIFF" && riffWave.decodeToString(8, 12) == "WAVE",
            ) { "not a RIFF/WAVE file: ${file.name}" }

            var channels = 1
            var sampleRate = SAMPLE_RATE
            var bitsPerSample = 16
            var dataStart = -1L
            var dataSize = 0L
            var sawFmt = false

            // Walk the chunk list, skipping chunks we don't need and reading only `fmt ` + `data`.
            while (raf.filePointer + 8 <= fileLen) {
                val header = ByteArray(8)
                raf.readFully(header)
                val chunkId = header.decodeToString(0, 4)
                // `size` is unsigned 32-bit LE; widen to Long for arithmetic (and to avoid sign pain).
                val size = readLeInt(header, 4).toLong() and 0xFFFFFFFFL
                val bodyStart = raf.filePointer
                when (chunkId) {
                    "fmt " -> {
                        // fmt is 16 bytes for PCM; extensible variants may be larger but the fields we
                        // read (channels @2, sampleRate @4, bitsPerSample @14) all sit in the first 16.
                        require(size >= 16) { "WAV has a truncated fmt chunk: ${file.name}" }
                        // At most 40 bytes are read here. The seek below skips the rest of a
                        // larger fmt chunk.
                        val fmt = ByteArray(minOf(size, 40L).toInt())
                        raf.readFully(fmt)
                        channels = readLeShort(fmt, 2).toInt()
                        sampleRate = readLeInt(fmt, 4)
                        bitsPerSample = readLeShort(fmt, 14).toInt()
                        sawFmt = true
                    }
                    "data" -> {
                        dataStart = bodyStart
                        // Clamped to the bytes actually present. A data chunk claiming 1000 bytes
                        // with only 600 left reads 600 instead of failing in readFully.
                        dataSize = minOf(size, fileLen - bodyStart)
                    }
                }
                // Advance to the next chunk (word-aligned), regardless of whether we read this one.
                raf.seek(bodyStart + size + (size and 1L))
            }
            require(sawFmt) { "WAV has no fmt chunk: ${file.name}" }
            require(bitsPerSample == 16) { "only 16-bit PCM is supported, got $bitsPerSample-bit: ${file.name}" }
            require(dataStart >= 0) { "WAV has no data chunk: ${file.name}" }
            if (dataSize <= 0) return FloatArray(0)

            val data = ByteArray(dataSize.toInt())
            raf.seek(dataStart)
            raf.readFully(data)
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // A trailing odd byte is ignored. Dividing by 32768 maps -32768 to exactly -1.0 and
            // 32767 to just under 1.0.
            val total = data.size / 2
            val interleaved = FloatArray(total)
            for (i in 0 until total) interleaved[i] = bb.short / 32768f
            val mono = if (channels == 1) {
                interleaved
            } else {
                // An incomplete last frame is dropped. For example, 7 samples in stereo give 3
                // mono samples.
                FloatArray(total / channels) { f ->
                    var s = 0f
                    for (c in 0 until channels) s += interleaved[f * channels + c]
                    s / channels
                }
            }
            require(sampleRate > 0) { "WAV declares a zero sample rate: ${file.name}" }
            return resample(mono, sampleRate, SAMPLE_RATE)
        }
    }

    /**
     * Band-limited resample from [srcRate] to [dstRate] using a Blackman-windowed sinc, with an
     * anti-alias low-pass whose cutoff is at the Nyquist of the lower of the two rates.
     */
    fun resample(input: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        if (srcRate == dstRate) return input
        val ratio = dstRate.toDouble() / srcRate
        // Yields at least one sample, even for empty input. For example, 48000 samples at 48 kHz
        // become 24000 at 24 kHz (ratio 0.5).
        val outLen = (input.size * ratio).toInt().coerceAtLeast(1)
        // Kernel half-width in source samples; wider when downsampling to keep the filter sharp.
        val halfTaps = maxOf(16, ceil(16.0 / ratio).toInt())
        // Ratio 0.5 gives a cutoff of 0.25 cycles per source sample, which is 12 kHz.
        val cutoff = minOf(1.0, ratio) * 0.5   // in cycles/sample (Nyquist of whichever rate is lower)
        val out = FloatArray(outLen)
        for (n in 0 until outLen) {
            val center = n / ratio
            val i0 = floor(center).toInt()
            var acc = 0.0
            var norm = 0.0
            for (k in -halfTaps..halfTaps) {
                val idx = i0 + k
                // Taps past either end are skipped. Dividing by norm below keeps edge samples from
                // being attenuated.
                if (idx < 0 || idx >= input.size) continue
                val t = center - idx                                  // offset from this tap, in samples
                val sinc = if (t == 0.0) 1.0 else {
                    val x = PI * 2 * cutoff * t
                    sin(x) / x
                }
                // Blackman window over the kernel span to taper the sinc's ripple.
                val u = (t + halfTaps) / (2.0 * halfTaps)
                val win = if (u > 0.0 && u < 1.0) 0.42 - 0.5 * cos(2 * PI * u) + 0.08 * cos(4 * PI * u) else 0.0
                val w = sinc * win
                acc += w * input[idx]
                norm += w
            }
            // Dividing by the summed weights keeps a constant signal at its level.
            out[n] = if (norm != 0.0) (acc / norm).toFloat() else 0f
        }
        return out
    }

    /**
     * Extracts a compact RMS envelope from float PCM. Returned values are normalized to 0..1.
     */
    fun energyEnvelope(
        pcm: FloatArray,
        windowMs: Int = DEFAULT_ENVELOPE_WINDOW_MS,
        sampleRate: Int = SAMPLE_RATE,
    ): FloatArray {
        require(windowMs > 0) { "windowMs must be positive, got $windowMs" }
        require(sampleRate > 0) { "sampleRate must be positive, got $sampleRate" }
        if (pcm.isEmpty()) return FloatArray(0)
        // For 50 ms at 24 kHz this is 1200 samples. The Long product avoids Int overflow.
        val window = (sampleRate.toLong() * windowMs / 1000L).toInt().coerceAtLeast(1)
        // Rounds up, so the last frame may be shorter. Its RMS uses its own length.
        val out = FloatArray((pcm.size + window - 1) / window)
        for (f in out.indices) {
            val start = f * window
            val end = minOf(start + window, pcm.size)
            var sumSquares = 0.0
            for (i in start until end) {
                val sample = pcm[i].toDouble()
                sumSquares += sample * sample
            }
            out[f] = sqrt(sumSquares / (end - start).coerceAtLeast(1)).toFloat()
        }
        var peak = 0f
        for (v in out) {
            if (v > peak) peak = v
        }
        // Near-silent input is returned without scaling so that noise is not blown up to full
        // range.
        if (peak <= 1e-6f) return out
        for (f in out.indices) out[f] = (out[f] / peak).coerceIn(0f, 1f)
        return out
    }

    /** Writes float PCM to a PCM16 mono WAV file. */
    fun writePcm16(file: File, pcm: FloatArray, sampleRate: Int = SAMPLE_RATE) {
        file.parentFile?.mkdirs()
        val dataBytes = pcm.size * 2
        val totalSize = 44 + dataBytes
        val out = ByteArray(totalSize)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".encodeToByteArray())
        // The RIFF size excludes the 8 bytes of "RIFF" and this field. The 44-byte header assumes
        // exactly this fmt layout.
        bb.putInt(totalSize - 8)
        bb.put("WAVE".encodeToByteArray())
        bb.put("fmt ".encodeToByteArray())
        bb.putInt(16)                       // PCM fmt chunk size
        bb.putShort(1)                       // PCM integer samples
        bb.putShort(1)                       // mono
        bb.putInt(sampleRate)
        bb.putInt(sampleRate * 2)            // byte rate (sampleRate × channels × bytesPerSample)
        bb.putShort(2)                       // block align
        bb.putShort(16)                      // bits per sample
        bb.put("data".encodeToByteArray())
        bb.putInt(dataBytes)
        for (s in pcm) {
            // Clamp; a NaN / out-of-range audio sample is clipped rather than wrapped through
            // signed Int→Short overflow.
            val v = if (s.isNaN()) 0f else s.coerceIn(-1f, 1f)
            // Scales by 32767, so -1.0 writes -32767 rather than -32768.
            bb.putShort((v * Short.MAX_VALUE).roundToInt().coerceIn(-32768, 32767).toShort())
        }
        file.outputStream().use { it.write(out) }
    }

    /**
     * Peak-normalizes speech to a fixed headroom.
     * Returns silence untouched when there is (almost) no signal to avoid amplifying the noise floor.
     */
    fun normalize(pcm: FloatArray, peak: Float = 0.89f): FloatArray {
        var max = 0f
        for (s in pcm) {
            val a = if (s < 0) -s else s
            if (a > max) max = a
        }
        if (max < 1e-6f) return pcm
        val g = peak / max
        // Both early returns hand back the caller's own array, so the result may alias the input.
        if (abs(g - 1f) < 0.01f) return pcm
        // A copy, never mutating the input in place.
        return FloatArray(pcm.size) { (pcm[it] * g).coerceIn(-1f, 1f) }
    }

    private fun readLeInt(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or
            ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or
            ((b[off + 3].toInt() and 0xff) shl 24)

    /**
     * The result is signed; field values of 32768 and above come out negative.
     */
    private fun readLeShort(b: ByteArray, off: Int): Short =
        ((b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8)).toShort()
}
