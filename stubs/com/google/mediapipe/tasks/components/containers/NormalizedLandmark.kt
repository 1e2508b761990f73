// Stand-in for MediaPipe Tasks Vision, which no registry serves: the members the app calls only.
package com.google.mediapipe.tasks.components.containers

/** A landmark in image coordinates normalized to 0..1; z has about the scale of x. */
class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
  fun x(): Float = x
  fun y(): Float = y
  fun z(): Float = z
}
