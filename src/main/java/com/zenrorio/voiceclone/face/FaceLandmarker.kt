package com.zenrorio.voiceclone.face

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker as MediaPipeFaceLandmarker

/**
 * Wrapper around the MediaPipe FaceLandmarker task.
 *
 * Detects 478 face landmarks in a single image.
 */
class FaceLandmarker(
    context: Context,
    private val modelPath: String =
        File(context.filesDir, "models/vision/face_landmarker.task").absolutePath,
    private val outputMode: OutputMode = OutputMode.NORMALIZED_METRIC,
) {

    /** Why the model could not be opened, or null if it loaded. */
    val initError: String?

    private var landmarker: MediaPipeFaceLandmarker? = null
    /**
     * Stays -1 until the first detection runs with a loaded model.
     */
    private var lastInferenceMs: Int = -1

    companion object {
        /** Number of face landmarks detected by MediaPipe */
        const val NUM_LANDMARKS = 478

        /** Number of canonical mesh vertices */
        const val CANONICAL_VERTEX_COUNT = 4000

        /** Number of blendshapes */
        const val BLENDSHAPE_COUNT = 52

        /** Number of floats in a landmark array (x, y, z per landmark) */
        const val LANDMARK_DATA_SIZE = NUM_LANDMARKS * 3

        /** @return true if the landmarker model file exists under [filesDir] */
        fun isModelAvailable(filesDir: File): Boolean =
            File(filesDir, "models/vision/face_landmarker.task").exists()

        private const val TAG = "FaceLandmarker"
    }

    init {
        // Open the model now; failures are kept in [initError] instead of thrown.
        initError = try {
            val modelFile = File(modelPath)
            // A missing file is reported without calling MediaPipe, so its message differs from a
            // load failure.
            if (!modelFile.exists()) {
                "face_landmarker.task not found at $modelPath"
            } else {
                // In IMAGE mode each call is a standalone detection of at most one face.
                // Blendshapes and transformation matrices are not computed.
                val options = MediaPipeFaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(
                        BaseOptions.builder()
                            .setModelAssetPath(modelFile.absolutePath)
                            .build()
                    )
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumFaces(1)
                    .setOutputFaceBlendshapes(false)
                    .setOutputFacialTransformationMatrixes(false)
                    .build()
                landmarker = MediaPipeFaceLandmarker.createFromOptions(context, options)
                null
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers Errors, such as a failed native load. landmarker then
            // stays null and isAvailable() returns false.
            Log.w(TAG, "Could not open landmarker: ${e.message}", e)
            "face_landmarker.task is present but could not be loaded: ${e.message}"
        }
    }

    /**
     * Run face detection on an image.
     *
     * @return FloatArray of [LANDMARK_DATA_SIZE] elements: x, y, z for each of 478 landmarks
     *         (z scaled by 10 in [OutputMode.ABSOLUTE_CENTIMETRES]),
     *         or null if no face is detected, detection failed or the model is not loaded.
     */
    fun landmarkBitMap(bitmap: Bitmap): FloatArray? {
        // With no model loaded, this returns before timing starts, so lastInferenceMs is left
        // unchanged.
        val lmk = landmarker ?: return null
        val start = SystemClock.elapsedRealtime()
        try {
            return detect(bitmap, lmk)
        } catch (e: Throwable) {
            Log.w(TAG, "Landmark detection failed: ${e.message}", e)
            return null
        } finally {
            // Runs in finally, so detections that throw or find no face still update the timing.
            lastInferenceMs = (SystemClock.elapsedRealtime() - start).toInt()
        }
    }

    private fun detect(bitmap: Bitmap, lmk: MediaPipeFaceLandmarker): FloatArray? {
        val mpImage = BitmapImageBuilder(bitmap).build()
        val result: FaceLandmarkerResult = try {
            lmk.detect(mpImage)
        } finally {
            mpImage.close()
        }
        // Only the first detected face is used.
        val landmarks: List<NormalizedLandmark> = result.faceLandmarks().firstOrNull() ?: return null

        // Points beyond the first 478 are ignored. Fewer than 478 cannot fill the array, so the
        // whole result is dropped.
        if (landmarks.size < NUM_LANDMARKS) {
            Log.w(TAG, "Landmarker returned ${landmarks.size} points, expected at least $NUM_LANDMARKS")
            return null
        }

        // Pack the 3D coordinates (X, Y, Z) into a flat FloatArray.
        val floatArray = FloatArray(LANDMARK_DATA_SIZE)
        for (i in 0 until NUM_LANDMARKS) {
            val x = landmarks[i].x()
            val y = landmarks[i].y()
            var z = landmarks[i].z()
            if (outputMode == OutputMode.ABSOLUTE_CENTIMETRES) {
                // Only z is scaled; x and y stay as MediaPipe returned them. For example, z =
                // -0.03 becomes -0.3.
                z *= 10f
            }

            // Interleaved layout: landmark i occupies indices 3i to 3i+2, so landmark 10 sits at
            // 30, 31 and 32.
            floatArray[i * 3] = x
            floatArray[i * 3 + 1] = y
            floatArray[i * 3 + 2] = z
        }

        return floatArray
    }

    /**
     * Same as [landmarkBitMap] but returns one Triple per landmark instead of a flat FloatArray.
     */
    fun landmarkList(bitmap: Bitmap): List<Triple<Float, Float, Float>>? {
        // This runs a full detection through landmarkBitMap, so it also updates the timing.
        val data = landmarkBitMap(bitmap) ?: return null
        return (0 until NUM_LANDMARKS).map { i ->
            Triple(
                data[i * 3],
                data[i * 3 + 1],
                data[i * 3 + 2],
            )
        }
    }

    /** @return true if the landmarker was initialised successfully */
    fun isAvailable(): Boolean = landmarker != null

    /** @return the number of milliseconds the previous detection took, or -1 if none has run */
    fun getLastInferenceMs(): Int = lastInferenceMs

    /**
     * Load cached landmarks from disk.
     * @return the landmark array, or null if the cache file does not exist or is corrupt
     */
    fun loadLandmarksFromFile(path: String): FloatArray? {
        try {
            val file = File(path)
            if (!file.exists()) return null
            val bytes = file.readBytes()
            // The minimum is 478 * 3 * 4 = 5736 bytes.
            if (bytes.size < LANDMARK_DATA_SIZE * 4) {
                Log.w(TAG, "Cached landmark file is truncated: ${bytes.size} bytes")
                return null
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Every whole float in the file is read. A file longer than 5736 bytes gives a longer
            // array, and a trailing partial float is dropped.
            return FloatArray(bytes.size / 4) { buffer.getFloat(it * 4) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load landmarks: ${e.message}")
            return null
        }
    }

    /**
     * Cache a landmark array to disk as little-endian floats.
     * @return true if saved successfully
     */
    fun saveLandmarksToFile(path: String, landmarks: FloatArray): Boolean {
        return try {
            // require throws inside the try, so a wrong length returns false instead of
            // propagating.
            require(landmarks.size == LANDMARK_DATA_SIZE) {
                "expected $LANDMARK_DATA_SIZE floats, got ${landmarks.size}"
            }
            val file = File(path)
            // The mkdirs result is not checked. If the directory is still missing, writeBytes
            // throws and false is returned.
            file.parentFile?.mkdirs()
            val buffer = ByteBuffer.allocate(landmarks.size * 4)
                .order(ByteOrder.LITTLE_ENDIAN)
            for (v in landmarks) buffer.putFloat(v)
            file.writeBytes(buffer.array())
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save landmarks: ${e.message}")
            false
        }
    }

    /**
     * Release the MediaPipe landmarker.
     */
    fun close() {
        try {
            landmarker?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Closing landmarker failed: ${e.message}")
        } finally {
            // Cleared even if close throws, so afterwards isAvailable() is false and
            // landmarkBitMap returns null.
            landmarker = null
        }
    }

    /**
     * Landmark output coordinate space.
     */
    enum class OutputMode {
        /** Coordinates as MediaPipe returns them */
        NORMALIZED_METRIC,
        /** As [NORMALIZED_METRIC], with z scaled by 10 */
        ABSOLUTE_CENTIMETRES,
    }
}
