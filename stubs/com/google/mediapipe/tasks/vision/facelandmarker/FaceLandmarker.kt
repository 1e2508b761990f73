// Stand-in for MediaPipe Tasks Vision, which no registry serves: the members the app calls only.
// It runs no model: the face is the region of the image whose colour differs from the colour of
// its border, and the 478 landmarks are laid over that region (an ellipse filling its bounding
// box, bulging towards the camera at its centre). An image of one colour has no face.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FaceLandmarker private constructor(private val numFaces: Int) : Closeable {

  class FaceLandmarkerOptions private constructor(val baseOptions: BaseOptions?, val numFaces: Int) {
    class Builder {
      private var baseOptions: BaseOptions? = null
      private var numFaces = 1
      fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }
      /**
       * The mode is dropped, so detect works in any mode, whereas the library's detect throws
       * unless the landmarker was built in IMAGE mode.
       */
      fun setRunningMode(mode: RunningMode): Builder = this
      fun setNumFaces(n: Int): Builder = apply { numFaces = n }
      /**
       * Ignored: the result never holds blendshapes or transformation matrixes, whatever is set
       * here.
       */
      fun setOutputFaceBlendshapes(enabled: Boolean): Builder = this
      fun setOutputFacialTransformationMatrixes(enabled: Boolean): Builder = this
      fun build(): FaceLandmarkerOptions = FaceLandmarkerOptions(baseOptions, numFaces)
    }

    companion object {
      @JvmStatic fun builder(): Builder = Builder()
    }
  }

  fun detect(image: MPImage): FaceLandmarkerResult {
    val bmp = image.bitmap
    val w = bmp.width
    val h = bmp.height
    val px = IntArray(w * h)
    bmp.getPixels(px, 0, w, 0, 0, w, h)
    // Mean colour of the border pixels.
    var r = 0L; var g = 0L; var b = 0L; var n = 0L
    for (y in 0 until h) for (x in 0 until w) {
      if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue
      val c = px[y * w + x]
      r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff; n++
    }
    if (n == 0L) return FaceLandmarkerResult(emptyList())
    val br = (r / n).toInt(); val bg = (g / n).toInt(); val bb = (b / n).toInt()
    var minX = w; var minY = h; var maxX = -1; var maxY = -1
    for (y in 0 until h) for (x in 0 until w) {
      val c = px[y * w + x]
      val d = abs(((c shr 16) and 0xff) - br) + abs(((c shr 8) and 0xff) - bg) + abs((c and 0xff) - bb)
      if (d > COLOUR_TOLERANCE) {
        if (x < minX) minX = x; if (x > maxX) maxX = x
        if (y < minY) minY = y; if (y > maxY) maxY = y
      }
    }
    if (maxX < 0 || numFaces < 1) return FaceLandmarkerResult(emptyList())
    val cx = (minX + maxX + 1) / 2f; val cy = (minY + maxY + 1) / 2f
    val rx = (maxX - minX + 1) / 2f; val ry = (maxY - minY + 1) / 2f
    val face = List(LANDMARKS) { i ->
      // A sunflower spiral fills the ellipse evenly.
      val rho = sqrt((i + 0.5f) / LANDMARKS)
      val angle = i * GOLDEN_ANGLE
      NormalizedLandmark(
        (cx + rho * cos(angle) * rx) / w,
        (cy + rho * sin(angle) * ry) / h,
        -(1f - rho * rho) * rx / w / 2f,
      )
    }
    // Gives at most one face whatever numFaces is, where the library returns up to numFaces faces.
    return FaceLandmarkerResult(listOf(face))
  }

  override fun close() = Unit

  companion object {
    private const val LANDMARKS = 478
    private const val COLOUR_TOLERANCE = 48
    private const val GOLDEN_ANGLE = 2.3999631f

    @JvmStatic
    fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker {
      val path = options.baseOptions?.modelAssetPath
      if (path == null || !File(path).isFile) throw FileNotFoundException("No model at $path")
      return FaceLandmarker(options.numFaces)
    }
  }
}
