/*
 * Validates and reads a saved face from the app's files directory into a Loaded bundle. Each check
 * that fails returns Failed with a readable reason instead of throwing. load checks the fitted
 * mesh size first, then reads and range-checks the triangle indices, then size-checks the
 * blendshape file and hands its path to BlendshapeRigging, and only then decodes the vertex floats
 * and rejects non-finite ones. The diffuse texture is optional and is decoded last, downsampled
 * through sampleSizeFor toward MAX_TEXTURE_EDGE. The trace callback receives progress lines
 * throughout and does nothing by default.
 */
package com.zenrorio.voiceclone.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Loads the saved face into memory for rendering.
 *
 * Three files, all in the app's private directory:
 *   avatars/fitted_mesh.bin             raw floats, [12000] = 4000 vertices x 3
 *   models/vision/canonical_indices.bin raw int32,  [23760] = 95040 / 4
 *   models/vision/blendshape_deltas.bin 2496000 bytes, read by BlendshapeRigging
 *
 * No manifest, no header, no shape declaration. Every file size is checked
 * against its expected value before a single byte is interpreted.
 */
object FaceMeshLoader {

    /**
     * Target for the longest texture edge; sampleSizeFor halves the decode until the edge is no
     * longer above it.
     */
    const val MAX_TEXTURE_EDGE = 1024

    private const val FITTED_MESH = "avatars/fitted_mesh.bin"
    private const val CANONICAL_INDICES = "models/vision/canonical_indices.bin"
    private const val BLENDSHAPE_DELTAS = "models/vision/blendshape_deltas.bin"
    private const val DIFFUSE_TEXTURE = "avatars/diffuse_texture.jpg"

    /**
     * 95,040 bytes is 23,760 little-endian int32 indices, which is 7,920 triangles.
     */
    private const val EXPECTED_INDEX_BYTES = 95_040L
    private const val EXPECTED_DELTA_BYTES = 2_496_000L
    private const val GRID_WIDTH = 40

    /**
     * Failed.reason is written for the user and is shown as-is by the caller.
     */
    sealed class Result {
        data class Ok(val mesh: Loaded) : Result()
        data class Failed(val reason: String) : Result()
    }

    /**
     * texture is null when the JPEG is absent or cannot be decoded; the rest is always present in
     * an Ok result.
     */
    class Loaded(
        val vertices: FloatArray,
        val indices: IntArray,
        val rigging: BlendshapeRigging,
        val texture: Bitmap?
    )

    fun load(filesDir: File, trace: (String) -> Unit = {}): Result {
        val meshFile = File(filesDir, FITTED_MESH)
        trace("fitted mesh check bytes=${meshFile.length()}")
        if (!meshFile.exists() || meshFile.length() == 0L) {
            return Result.Failed("No fitted mesh at $FITTED_MESH. Build an avatar first.")
        }

        // 12000 floats of 4 bytes each.
        val expectedMeshBytes = 12_000L * 4
        // File.length() reports 0 for a missing file, so the existence check above is what tells
        // "missing" apart from "truncated".
        if (meshFile.length() != expectedMeshBytes) {
            return Result.Failed(
                "Fitted mesh is ${meshFile.length()} bytes, " +
                "expected $expectedMeshBytes. It was probably written by an interrupted build."
            )
        }

        val indicesFile = File(filesDir, CANONICAL_INDICES)
        if (!indicesFile.exists()) {
            return Result.Failed("No triangle list at $CANONICAL_INDICES")
        }
        trace("triangle index read started bytes=${indicesFile.length()}")
        if (indicesFile.length() != EXPECTED_INDEX_BYTES) {
            return Result.Failed(
                "Triangle list is ${indicesFile.length()} bytes, expected $EXPECTED_INDEX_BYTES"
            )
        }
        // Index validation runs before any blendshape or vertex work, so a bad triangle list fails
        // cheaply.
        val indices = readInts(indicesFile)
        trace("triangle index read complete count=${indices.size}")
        if (indices.size % 3 != 0) {
            return Result.Failed("Triangle list has ${indices.size} indices, not a multiple of 3")
        }
        // Every index must name one of the 4000 fitted vertices.
        for (index in indices) {
            // 4000 vertices, 12000 mesh floats / 3. It must change with the mesh size.
            if (index < 0 || index >= FaceLandmarker.CANONICAL_VERTEX_COUNT) {
                return Result.Failed("Triangle list references vertex $index, out of range")
            }
        }

        val deltasFile = File(filesDir, BLENDSHAPE_DELTAS)
        trace("blendshape data check bytes=${deltasFile.length()}")
        if (!deltasFile.exists() || deltasFile.length() != EXPECTED_DELTA_BYTES) {
            return Result.Failed(
                "Blendshape data is ${deltasFile.length()} bytes, expected $EXPECTED_DELTA_BYTES"
            )
        }
        // Only the path is passed here; loadDeltas reading it is what decides success, and false
        // becomes a Failed result.
        val rigging = BlendshapeRigging(deltasFile.absolutePath)
        trace("blendshape load started")
        if (!rigging.loadDeltas()) {
            return Result.Failed("No blendshape rig at $BLENDSHAPE_DELTAS")
        }
        trace("blendshape load complete")

        trace("fitted vertex read started")
        // readFloats repeats the size check with require, so a file that changed size since the
        // check above throws IllegalArgumentException out of load rather than returning Failed.
        val vertices = readFloats(meshFile, 12_000, trace)
        trace("fitted vertex read complete count=${vertices.size}")

        // A poisoned fit must die here, cleanly, instead of painting garbage.
        val bad = vertices.indexOfFirst { !it.isFinite() }
        // bad is a flat float index, so vertex = bad / 3 and axis = bad % 3; for example, 7 means
        // the y of vertex 2.
        if (bad >= 0) {
            return Result.Failed(
                "Saved face contains an invalid coordinate at value $bad. " +
                "Create the face again from its photo."
            )
        }

        val texFile = File(filesDir, DIFFUSE_TEXTURE)
        // A missing texture is not an error; the renderer falls back to its untextured path when
        // texture is null.
        val texture = if (texFile.exists()) decodeTexture(texFile, trace) else {
            trace("diffuse texture absent")
            null
        }
        return Result.Ok(Loaded(vertices, indices, rigging, texture))
    }

    /**
     * Never throws. Any decoder failure is traced and yields null.
     */
    private fun decodeTexture(file: File, trace: (String) -> Unit): Bitmap? = try {
        // With inJustDecodeBounds the decoder reads only the header, so no pixel memory is
        // allocated for this pass.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        trace(
            "texture bounds ${bounds.outWidth}x${bounds.outHeight} " +
            "fileBytes=${file.length()}"
        )
        // The bounds pass leaves non-positive dimensions when the file is not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            trace("texture not an image")
            null
        } else {
            val sample = sampleSizeFor(bounds.outWidth, bounds.outHeight, MAX_TEXTURE_EDGE)
            val opt = BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 uses 2 bytes per pixel and drops alpha, half the memory of the default
                // ARGB_8888.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val bmp = BitmapFactory.decodeFile(file.absolutePath, opt)
            if (bmp == null) {
                trace("texture decode failed after sample=$sample")
            } else {
                trace("texture decoded ${bmp.width}x${bmp.height} sample=$sample bytes=${bmp.allocationByteCount}")
            }
            bmp
        }
    } catch (t: Throwable) {
        // Throwable also catches OutOfMemoryError from a large decode, so a texture problem only
        // costs the texture.
        trace("texture decode threw ${t.javaClass.name}: ${t.message}")
        null
    }

    /** The first power of two that brings the longest edge under maxEdge. */
    internal fun sampleSizeFor(width: Int, height: Int, maxEdge: Int): Int {
        if (width <= 0 || height <= 0 || maxEdge <= 0) return 1
        val m = maxOf(width, height).toLong()
        var s = 1L
        // Integer division on the longest edge; for 3000x2000 with 1024, s goes 1 (3000), 2
        // (1500), 4 (750) and returns 4.
        while (m / s > maxEdge) {
            s *= 2
            if (s > Int.MAX_VALUE) return Int.MAX_VALUE
        }
        return s.toInt()
    }

    private fun readFloats(file: File, count: Int, trace: (String) -> Unit): FloatArray {
        val expectedBytes = count * 4
        trace("fitted vertex bytes read started expected=$expectedBytes")
        val bytes = file.readBytes()
        trace("fitted vertex bytes read complete actual=${bytes.size}")
        require(bytes.size == expectedBytes) {
            "${file.name}: ${bytes.size} bytes, expected $expectedBytes. " +
            "Create the face again from its photo."
        }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val out = FloatArray(count)
        trace("fitted vertex decode started count=$count")
        // The float view inherits the little-endian order set on the byte buffer.
        buf.asFloatBuffer().get(out)
        trace("fitted vertex decode complete count=${out.size}")
        return out
    }

    private fun readInts(file: File): IntArray {
        val bytes = file.readBytes()
        val n = bytes.size / 4
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Absolute getInt reads do not move the buffer position; a trailing 1 to 3 bytes past the
        // last whole int are dropped by the division above.
        return IntArray(n) { i -> buf.getInt(i * 4) }
    }
}
