package com.zenrorio.voiceclone.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The native half of reference-clip editing (trim + normalize).
 *
 * • [peaks] — per-bucket amplitude envelope for the waveform view.
 * • [preview] — a WAV of the trimmed range in the cache directory, for playback.
 * • [apply] — the trimmed/normalized WAV written next to the source recording.
 *
 * All PCM work is on a background thread; the UI only ever receives small arrays and paths.
 */
@ReactModule(name = AudioEditModule.NAME)
class AudioEditModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    // Single low-priority background thread, so the RN bridge never does PCM work.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "audio-edit").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    override fun invalidate() {
        // shutdownNow interrupts the running job, and queued jobs never run, so their promises are
        // never settled.
        worker.shutdownNow()
        super.invalidate()
    }

    /** Duration + format for the edit screen header. Resolves { seconds, sampleRate, channels, bitsPerSample }. */
    @ReactMethod
    fun info(path: String, promise: Promise) {
        worker.execute {
            try {
                val sample = ReferenceEdit.open(File(path))
                val map = Arguments.createMap()
                map.putDouble("seconds", sample.seconds)
                map.putInt("sampleRate", sample.sampleRate)
                map.putInt("channels", sample.channels)
                // Fixed at 16 to match the 2 bytes per sample used for the seconds in apply and
                // preview.
                map.putInt("bitsPerSample", 16)
                promise.resolve(map)
            } catch (e: EditException) {
                promise.reject(e.code, e.message)
            } catch (e: Exception) {
                promise.reject("E_EDIT_FAILED", "Could not edit that recording: ${e.message}", e)
            }
        }
    }

    /** Resolves a peak amplitude (0..1) per bucket for the waveform view. */
    @ReactMethod
    fun peaks(path: String, buckets: Int, promise: Promise) {
        worker.execute {
            try {
                // Any request, including zero or negative, becomes 8 to 4096 buckets.
                val bucketCount = buckets.coerceIn(8, MAX_BUCKETS)
                val sample = ReferenceEdit.open(File(path))
                val peaks = ReferenceEdit.bucketPeaks(sample, bucketCount)
                val array = Arguments.createArray()
                // Clamped to 0..1 so the waveform never gets a bar outside its range.
                for (p in peaks) array.pushDouble(p.coerceIn(0f, 1f).toDouble())
                promise.resolve(array)
            } catch (e: EditException) {
                promise.reject(e.code, e.message)
            } catch (e: Exception) {
                promise.reject("E_EDIT_FAILED", "Could not edit that recording: ${e.message}", e)
            }
        }
    }

    /** Writes the trimmed, optionally normalized WAV next to the source. Resolves { path, seconds }. */
    @ReactMethod
    fun apply(path: String, startMs: Double, endMs: Double, normalize: Boolean, promise: Promise) {
        worker.execute {
            guard(promise) {
                val sample = ReferenceEdit.open(File(path))
                val region = ReferenceEdit.regionFrames(sample, startMs, endMs)
                // A gain of 1.0 leaves the samples unchanged.
                val gain = if (normalize) ReferenceEdit.gainForPeak(ReferenceEdit.peakIn(sample, region)) else 1.0
                val output = editedFile(sample.file)
                // Deletes the partial output on any failure so no half-written WAV is left beside
                // the source, then rethrows so guard rejects the promise.
                val frames = try {
                    ReferenceEdit.writeRegion(sample, region, gain, output)
                } catch (e: Exception) {
                    output.delete()
                    throw e
                }
                val map = Arguments.createMap()
                map.putString("path", output.absolutePath)
                // Treats the count as bytes of 16-bit PCM by dividing by bytes per second: 44100
                // Hz stereo gives 44100 × 2 × 2 = 176400, so 352800 is 2.0 s.
                map.putDouble("seconds", frames.toDouble() / (sample.sampleRate * sample.channels * 2))
                promise.resolve(map)
            }
        }
    }

    /** Writes a WAV of the trimmed range to the cache directory for playback. Resolves { path, seconds }. */
    @ReactMethod
    fun preview(path: String, startMs: Double, endMs: Double, normalize: Boolean, promise: Promise) {
        worker.execute {
            guard(promise) {
                val sample = ReferenceEdit.open(File(path))
                val region = ReferenceEdit.regionFrames(sample, startMs, endMs)
                val gain = if (normalize) ReferenceEdit.gainForPeak(ReferenceEdit.peakIn(sample, region)) else 1.0
                // Always the same name, so each preview overwrites the last; the single worker
                // thread keeps two previews from writing it at once.
                val output = File(reactContext.cacheDir, "reference_preview.wav")
                val frames = ReferenceEdit.writeRegion(sample, region, gain, output)
                val map = Arguments.createMap()
                map.putString("path", output.absolutePath)
                map.putDouble("seconds", frames.toDouble() / (sample.sampleRate * sample.channels * 2))
                promise.resolve(map)
            }
        }
    }

    /** A new file beside the source: "<name>_edit_<timestamp>.wav"; the source itself is left untouched. */
    private fun editedFile(source: File): File {
        // A name with no dot is kept whole as the stem.
        val stem = source.name.substringBeforeLast('.')
        return File(source.parentFile, "${stem}_edit_${System.currentTimeMillis()}.wav")
    }

    /**
     * Same rejection codes as info and peaks: EditException keeps its own code, anything else
     * becomes E_EDIT_FAILED.
     */
    private inline fun guard(promise: Promise, block: () -> Unit) {
        try {
            block()
        } catch (e: EditException) {
            promise.reject(e.code, e.message)
        } catch (e: Exception) {
            promise.reject("E_EDIT_FAILED", "Could not edit that recording: ${e.message}", e)
        }
    }

    companion object {
        const val NAME = "AudioEditModule"
        private const val MAX_BUCKETS = 4096
    }
}
