package com.zenrorio.voiceclone.tts

import kotlin.math.max

/**
 * Estimate how many speech frames to generate for a given text.
 *
 * Pure/platform-free (no Android or ONNX deps) so it can be unit-tested on the
 * JVM.
 */
internal object FrameEstimate {

    /** Frames-per-token ratio used when the reference clip's ratio is unknown. */
    const val DEFAULT_RATIO = 3.5

    /** Bounds a measured ratio to a plausible band. */
    const val MIN_RATIO = 1.5
    const val MAX_RATIO = 8.0

    /**
     * Predict the speech-frame count for [textTokens] of text.
     *
     * The reference clip's measured [refFrames]/[refTokens] (frames produced
     * per text token, clamped to [MIN_RATIO]..[MAX_RATIO]) scales the
     * prediction to this speaker; when either count is missing it falls back
     * to [DEFAULT_RATIO]. Always returned in `1..max(cap, 1)` so callers can
     * use it directly as a total frame budget.
     *
     * @param textTokens  length measure of the text
     * @param refFrames   frames the reference clip produced, or 0 if unknown
     * @param refTokens   text tokens that clip was paired with, or 0
     * @param cap         hard decode cap; the result never exceeds it
     */
    fun frames(
        textTokens: Int,
        refFrames: Int,
        refTokens: Int,
        cap: Int,
    ): Int {
        // Both counts must be positive; a zero or negative count uses the default ratio and avoids
        // dividing by zero.
        val ratio = if (refFrames > 0 && refTokens > 0)
            (refFrames.toDouble() / refTokens).coerceIn(MIN_RATIO, MAX_RATIO)
        else DEFAULT_RATIO
        // Example: 20 tokens at 3.5 gives 70 frames; 300 reference frames over 50 tokens gives
        // ratio 6.0 and 120 frames.
        val estimate = Math.round(textTokens * ratio).toInt()
        // max(cap, 1) keeps the range non-empty when cap <= 0, which coerceIn would reject; zero
        // or negative textTokens still yield 1.
        return estimate.coerceIn(1, max(cap, 1))
    }
}
