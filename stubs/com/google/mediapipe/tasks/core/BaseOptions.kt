// Stand-in for MediaPipe Tasks Vision, which no registry serves: the members the app calls only.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
  class Builder {
    private var modelAssetPath: String? = null
    fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }
    /**
     * Builds with no model path set, where the library's build throws.
     */
    fun build(): BaseOptions = BaseOptions(modelAssetPath)
  }

  companion object {
    @JvmStatic fun builder(): Builder = Builder()
  }
}
