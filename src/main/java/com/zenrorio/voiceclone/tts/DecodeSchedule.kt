package com.zenrorio.voiceclone.tts

/**
 * The non-overlapping, context-stitched decode schedule: each window decodes
 * `context + count` frames and keeps only the last `count`, so consecutive
 * windows cover the frames exactly once.
 *
 * Pure Kotlin (no Android types) so it is directly unit-testable.
 */
internal object DecodeSchedule {
    /** One decoder window. The decoder reads frames `[start - context, start + count)`;
     *  the RETAINED frames (what a caller outputs) are the last `count` of
     *  that window. */
    data class Chunk(val start: Int, val context: Int, val count: Int)

    /**
     * The next complete window at `start`: `context = min(contextFrames, start)` and
     * `count = window - context`, or null when fewer than `count` frames remain.
     *
     * Requires a positive window and `contextFrames < window`, so every chunk
     * advances by at least one frame.
     */
    fun complete(start: Int, totalFrames: Int, window: Int, contextFrames: Int): Chunk? {
        require(window > 0) { "window must be positive" }
        /**
         * Requiring contextFrames < window keeps count = window - ctx >= 1, so chunks() always
         * advances and cannot loop forever.
         */
        require(contextFrames < window) { "context must be smaller than the window" }
        if (start >= totalFrames) return null
        /**
         * Early windows have less history than contextFrames; at start 0 the context is 0 and the
         * whole window is retained.
         */
        val ctx = minOf(contextFrames, start)
        val count = window - ctx
        /**
         * Example: window 10, context 4, 25 frames gives [0,10), [10,16), [16,22), then 3 frames
         * remain (fewer than 6), so null and the tail takes them; 10+6+6+3 = 25.
         */
        if (totalFrames - start < count) return null
        return Chunk(start, ctx, count)
    }

    /**
     * The final partial tail window when the remaining frames cannot fill a
     * complete window: `context = min(contextFrames, start)` and
     * `count = min(window - context, totalFrames - start)`
     * (start < totalFrames guarantees count >= 1).
     */
    fun tail(start: Int, totalFrames: Int, window: Int, contextFrames: Int): Chunk? {
        require(window > 0) { "window must be positive" }
        require(contextFrames < window) { "context must be smaller than the window" }
        if (start >= totalFrames) return null
        val ctx = minOf(contextFrames, start)
        val count = minOf(window - ctx, totalFrames - start)
        return Chunk(start, ctx, count)
    }

    /**
     * The whole schedule: complete windows while they fit, then one tail.
     * Advances `start += count` per chunk, so the retained frames add up to
     * exactly `totalFrames`.
     */
    fun chunks(totalFrames: Int, window: Int, contextFrames: Int): List<Chunk> {
        // maxOf keeps the divisor positive before complete() validates the arguments. With
        // totalFrames <= 0 the loop never runs and an empty list is returned.
        val out = ArrayList<Chunk>(totalFrames / maxOf(window - contextFrames, 1) + 1)
        var start = 0
        while (start < totalFrames) {
            val chunk = complete(start, totalFrames, window, contextFrames)
                    ?: tail(start, totalFrames, window, contextFrames)
                    ?: break
            out.add(chunk)
            start += chunk.count
        }
        return out
    }
}
