package com.zenrorio.voiceclone.face

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fits the canonical head ([canonicalMeshPath], 4000 vertices x 3 little-endian floats) to a
 * face's 478 landmarks and writes the result to [outputPath] in the layout [FaceMeshLoader] reads.
 *
 * The fit keeps the mesh's own units (centimetres; the renderer's camera sits 52 cm away),
 * centres it, and scales its height so that its height-to-width ratio is that of the landmarks'
 * extent.
 */
class MeshFitter(
  private val canonicalMeshPath: String,
  private val outputPath: String,
) {

  data class FitResult(
    val success: Boolean,
    val errorMessage: String? = null,
    val vertexCount: Int = 0,
    val faceWidth: Float = 0f,
    val faceHeight: Float = 0f,
  )

  fun fit(landmarks: FloatArray): FitResult {
    if (landmarks.size != FaceLandmarker.LANDMARK_DATA_SIZE) {
      return FitResult(false, "Expected ${FaceLandmarker.LANDMARK_DATA_SIZE} landmark values, got ${landmarks.size}")
    }
    val canonical = File(canonicalMeshPath)
    val count = FaceLandmarker.CANONICAL_VERTEX_COUNT * 3
    if (!canonical.isFile || canonical.length() != count * 4L) {
      return FitResult(false, "Canonical mesh at $canonicalMeshPath is missing or not ${count * 4} bytes")
    }
    val mesh = FloatArray(count)
    ByteBuffer.wrap(canonical.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(mesh)

    val lmWidth = extent(landmarks, 0)
    val lmHeight = extent(landmarks, 1)
    val width = extent(mesh, 0)
    val height = extent(mesh, 1)
    if (lmWidth <= 0f || lmHeight <= 0f || width <= 0f || height <= 0f) {
      return FitResult(false, "The landmarks or the canonical mesh have no extent")
    }
    val scaleY = lmHeight / lmWidth * width / height
    val centre = FloatArray(3) { axis -> (min(mesh, axis) + extent(mesh, axis) / 2f) }
    for (i in mesh.indices) {
      val axis = i % 3
      mesh[i] = (mesh[i] - centre[axis]) * if (axis == 1) scaleY else 1f
    }

    val out = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN)
    out.asFloatBuffer().put(mesh)
    File(outputPath).apply { parentFile?.mkdirs() }.writeBytes(out.array())
    return FitResult(true, null, FaceLandmarker.CANONICAL_VERTEX_COUNT, width, height * scaleY)
  }

  private fun min(xyz: FloatArray, axis: Int): Float {
    var m = Float.MAX_VALUE
    for (i in axis until xyz.size step 3) if (xyz[i] < m) m = xyz[i]
    return m
  }

  private fun extent(xyz: FloatArray, axis: Int): Float {
    var m = -Float.MAX_VALUE
    for (i in axis until xyz.size step 3) if (xyz[i] > m) m = xyz[i]
    return m - min(xyz, axis)
  }
}
