// Stand-in for MediaPipe Tasks Vision, which no registry serves: the members the app calls only.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.io.Closeable

/** An image handed to a task. */
class MPImage internal constructor(val bitmap: Bitmap) : Closeable {
  /**
   * Frees nothing, unlike the library's MPImage, whose close releases its image containers.
   */
  override fun close() = Unit
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build(): MPImage = MPImage(bitmap)
}
