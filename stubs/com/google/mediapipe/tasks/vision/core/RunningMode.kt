// Stand-in for MediaPipe Tasks Vision, which no registry serves: the members the app calls only.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
