package com.zenrorio.voiceclone.face

import com.zenrorio.voiceclone.face.FaceRenderView.Companion.BLENDSHAPE_COUNT

/**
 * A flat array of 52-float weight frames plus the metadata needed to
 * sample it at an arbitrary playback time.
 *
 * This class is handed plain elapsed milliseconds; it keeps no clock itself.
 */
class LipSyncTimeline private constructor(
    private val frames: FloatArray,
    private val frameCount: Int,
    val intervalMs: Float
) {
    /**
     * Example: 100 frames at 40 ms gives 4000 ms. Interpolation ends at frame 99, which is then
     * held.
     */
    val durationMs: Float get() = frameCount * intervalMs

    /**
     * Write the interpolated 52-float sample at [elapsedMs] into [out].
     *
     * `max` not replace: a channel only takes the sampled value when it is
     * larger than what [out] already holds.
     */
    fun sampleInto(elapsedMs: Float, out: FloatArray) {
        if (frameCount <= 0) return
        // A NaN elapsed makes every sample NaN. NaN > out[c] is false, so out is left unchanged.
        val pos = elapsedMs / intervalMs
        // Large positions saturate in toInt and are then clamped to the last frame.
        val i0 = pos.toInt().coerceIn(0, frameCount - 1)
        // A single-frame timeline always takes this branch.
        if (i0 >= frameCount - 1) {
            // At or past the last frame, hold it.
            val src = (frameCount - 1) * BLENDSHAPE_COUNT
            // A shorter out receives only its first channels.
            for (c in 0 until minOf(BLENDSHAPE_COUNT, out.size)) {
                if (frames[src + c] > out[c]) out[c] = frames[src + c]
            }
            return
        }
        // Example: interval 40 and elapsed 100 give pos 2.5, i0 2 and frac 0.5, the midpoint of
        // frames 2 and 3.
        val frac = pos - i0
        val a = i0 * BLENDSHAPE_COUNT
        val b = a + BLENDSHAPE_COUNT
        for (c in 0 until minOf(BLENDSHAPE_COUNT, out.size)) {
            val v = frames[a + c] + (frames[b + c] - frames[a + c]) * frac
            if (v > out[c]) out[c] = v
        }
    }

    companion object {
        /** Null on any ill-formed input — no throw, caller decides what to do. */
        fun create(frames: FloatArray, frameCount: Int, frameIntervalMs: Double): LipSyncTimeline? {
            // A Double too large for Float becomes infinite, and one too small becomes 0. The
            // checks below run on the converted value.
            val intervalMs = frameIntervalMs.toFloat()
            return when {
                frameCount <= 0 -> null
                !intervalMs.isFinite() || intervalMs <= 0f -> null
                (frameCount.toLong() * BLENDSHAPE_COUNT) > Int.MAX_VALUE -> null
                // A shorter array is rejected. A longer one is cut to frameCount * 52 by the copy.
                frames.size < frameCount.toLong() * BLENDSHAPE_COUNT -> null
                else -> LipSyncTimeline(
                    frames.copyOf(frameCount * BLENDSHAPE_COUNT),
                    frameCount,
                    intervalMs
                )
            }
        }
    }
}
