package com.zenrorio.voiceclone.face

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The face asset files bundled in the app and their expected sizes.
 */
object FaceAssets {

    /**
     * Not in EXPECTED_SIZES, so stage() never copies it. missing() only checks that it exists and
     * is non-empty.
     */
    const val LANDMARK_TASK = "face_landmarker.task"
    const val CANONICAL_HEAD = "canonical_head.bin"
    const val BLENDSHAPE_DELTAS = "blendshape_deltas.bin"
    const val CANONICAL_INDICES = "canonical_indices.bin"

    /** Every `.bin` this module needs, and the byte size it must end up at. */
    internal val EXPECTED_SIZES = mapOf(
        CANONICAL_HEAD to (FaceLandmarker.CANONICAL_VERTEX_COUNT * 3 * 4),
        BLENDSHAPE_DELTAS to (FaceLandmarker.BLENDSHAPE_COUNT * FaceLandmarker.CANONICAL_VERTEX_COUNT * 3 * 4),
        CANONICAL_INDICES to (5940 * 2 * 8),
    )

    /**
     * Copies any missing or wrongly sized `.bin` asset out of the apk and
     * into [visionDir].
     *
     * Returns a description of every file that could not be staged; an
     * empty list means every `.bin` is in place.
     */
    fun stage(context: Context, visionDir: File): List<String> {
        // This is the only failure that stops staging before any file is tried.
        if (!visionDir.exists() && !visionDir.mkdirs()) {
            return listOf("could not create $visionDir")
        }

        val failures = mutableListOf<String>()
        EXPECTED_SIZES.forEach { (name, expectedSize) ->
            val dest = File(visionDir, name)
            // Only the length is compared, never the contents. For example, canonical_head.bin
            // must be 4000 * 3 * 4 = 48000 bytes to be skipped.
            if (dest.exists() && dest.length() == expectedSize.toLong()) return@forEach

            // One failing file does not stop the rest. Each IOException is collected and the loop
            // moves on to the next file.
            try {
                stageOne(context, name, dest)
            } catch (e: IOException) {
                Log.w(TAG, "Could not stage $name: ${e.message}")
                failures.add("$name: ${e.message}")
            }
        }
        return failures
    }

    private fun stageOne(context: Context, name: String, dest: File) {
        // Copying into a sibling .tmp first means dest is only ever replaced by a copy that passed
        // the size check.
        val partial = File(dest.parentFile, "$name.tmp")
        context.assets.open(name).use { input ->
            FileOutputStream(partial).use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
        }

        // Check the size before renaming, so a truncated copy never takes
        // the final name.
        val expectedSize = EXPECTED_SIZES.getValue(name)
        val actualSize = partial.length()
        if (actualSize != expectedSize.toLong()) {
            partial.delete()
            throw IOException("expected $expectedSize bytes, staged $actualSize")
        }

        // The old file is removed before the rename. If the rename then fails, dest is left absent
        // rather than stale.
        if (dest.exists()) dest.delete()
        if (!partial.renameTo(dest)) {
            partial.delete()
            throw IOException("could not rename staged $name into place")
        }
        Log.i(TAG, "Staged $name (${actualSize} bytes)")
    }

    /**
     * What is still wrong with an already-staged directory, without staging
     * anything. An empty list means every asset is present.
     */
    fun missing(visionDir: File): List<String> = buildList {
        EXPECTED_SIZES.forEach { (name, expectedSize) ->
            val file = File(visionDir, name)
            when {
                !file.exists() -> add("$name (not installed)")
                file.length() != expectedSize.toLong() ->
                    add("$name (truncated: ${file.length()} of $expectedSize bytes)")
            }
        }

        // The `.task` has no fixed size; it only has to exist and be non-empty.
        val task = File(visionDir, LANDMARK_TASK)
        when {
            !task.exists() -> add("$LANDMARK_TASK (not downloaded)")
            task.length() == 0L -> add("$LANDMARK_TASK (empty)")
        }
    }

    private const val TAG = "FaceAssets"
}
