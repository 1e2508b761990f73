// Stand-in for MediaPipe Tasks Vision, which no registry serves: the members the app calls only.
package com.google.mediapipe.tasks.vision.facelandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/** One list of landmarks per face found. */
class FaceLandmarkerResult(private val faceLandmarks: List<List<NormalizedLandmark>>) {
  fun faceLandmarks(): List<List<NormalizedLandmark>> = faceLandmarks
}
