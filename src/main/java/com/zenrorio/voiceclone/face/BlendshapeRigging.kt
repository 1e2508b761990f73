package com.zenrorio.voiceclone.face

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The face's blendshape rig: per-vertex offsets of 52 shapes (`blendshape_deltas.bin`,
 * 52 x 4000 x 3 little-endian floats, in [BLENDSHAPE_NAMES] order), mixed by their weights.
 */
class BlendshapeRigging(private val deltasPath: String) {

  private var deltas = FloatArray(0)
  private val weights = FloatArray(BLENDSHAPE_NAMES.size)

  /** Reads the deltas; false when the file is missing or of another size. */
  fun loadDeltas(): Boolean {
    val file = File(deltasPath)
    val count = BLENDSHAPE_NAMES.size * FaceLandmarker.CANONICAL_VERTEX_COUNT * 3
    if (!file.isFile || file.length() != count * 4L) return false
    deltas = FloatArray(count)
    ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(deltas)
    return true
  }

  fun setWeights(newWeights: FloatArray) {
    newWeights.copyInto(weights, endIndex = minOf(newWeights.size, weights.size))
  }

  /** out = neutral + Σ weight × delta. */
  fun morphInto(neutral: FloatArray, out: FloatArray) {
    neutral.copyInto(out)
    if (deltas.isEmpty()) return
    val stride = neutral.size
    for (s in weights.indices) {
      val w = weights[s]
      if (w == 0f) continue
      val base = s * stride
      for (i in neutral.indices) out[i] += w * deltas[base + i]
    }
  }

  companion object {
    /** The 52 ARKit blendshapes, in the order of the deltas. */
    val BLENDSHAPE_NAMES = listOf(
      "browDownLeft", "browDownRight", "browInnerUp", "browOuterUpLeft", "browOuterUpRight",
      "cheekPuff", "cheekSquintLeft", "cheekSquintRight",
      "eyeBlinkLeft", "eyeBlinkRight", "eyeLookDownLeft", "eyeLookDownRight", "eyeLookInLeft",
      "eyeLookInRight", "eyeLookOutLeft", "eyeLookOutRight", "eyeLookUpLeft", "eyeLookUpRight",
      "eyeSquintLeft", "eyeSquintRight", "eyeWideLeft", "eyeWideRight",
      "jawForward", "jawLeft", "jawOpen", "jawRight",
      "mouthClose", "mouthDimpleLeft", "mouthDimpleRight", "mouthFrownLeft", "mouthFrownRight",
      "mouthFunnel", "mouthLeft", "mouthLowerDownLeft", "mouthLowerDownRight", "mouthPressLeft",
      "mouthPressRight", "mouthPucker", "mouthRight", "mouthRollLower", "mouthRollUpper",
      "mouthShrugLower", "mouthShrugUpper", "mouthSmileLeft", "mouthSmileRight",
      "mouthStretchLeft", "mouthStretchRight", "mouthUpperUpLeft", "mouthUpperUpRight",
      "noseSneerLeft", "noseSneerRight", "tongueOut",
    )
  }
}
