package com.zenrorio.voiceclone.tts

import com.zenrorio.voiceclone.audio.WavPcmConverter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Writes a 24 kHz mono 16-bit preview WAV progressively. The RIFF sizes are
 * back-patched after every appended block, so the file on disk is a valid WAV
 * holding all audio written so far. Write errors are swallowed.
 */
internal class PreviewWriter @Throws(IOException::class) constructor(private val file: File) {
    private val out = run {
        file.parentFile?.mkdirs()
        // The header is written with placeholder sizes and patched after each append. mkdirs'
        // result is ignored; if the directory is absent, FileOutputStream throws.
        FileOutputStream(file).also { WavPcmConverter.writeHeader(it, QwenTtsPipeline.SAMPLE_RATE, 1) }
    }
    private var bytes = 0L
    fun append(samples: FloatArray) {
        if (samples.isEmpty()) return
        runCatching {
            val pcm = ByteArray(samples.size * 2)
            for ((i, s) in samples.withIndex()) {
                // 1.0 maps to 32767 and -1.0 to -32767; out-of-range samples are clipped.
                val v = (s * 32767f).roundToInt().coerceIn(-32768, 32767)
                // 16-bit PCM is little-endian, so the low byte comes first.
                pcm[i * 2] = (v and 0xff).toByte()
                pcm[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
            }
            out.write(pcm)
            bytes += pcm.size
            out.flush()
            // bytes already counts this block, so the patched header matches what was written.
            WavPcmConverter.patchSizes(file, bytes)
        }
    }
    fun close() {
        // Separate runCatching blocks let the stream still close if patching fails.
        runCatching { out.flush(); WavPcmConverter.patchSizes(file, bytes) }
        runCatching { out.close() }
    }
    /** Bytes of PCM audio written so far (excluding the header). */
    fun bytesWritten() = bytes
}
