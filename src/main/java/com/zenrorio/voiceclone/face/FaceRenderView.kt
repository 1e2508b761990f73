package com.zenrorio.voiceclone.face

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.zenrorio.voiceclone.CrashLog
import com.zenrorio.voiceclone.MemorySnapshot
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Recomputes smooth per-vertex normals after positions change.
 *
 * With a triangle list, face normals are accumulated per vertex and
 * normalized; a vertex with no usable normal falls back to world +Y, which is
 * always finite. Without a triangle list, each normal points away from the
 * origin through its vertex.
 *
 * Any trailing partial triple is ignored because it cannot name a triangle.
 */
internal fun computeVertexNormals(
    positions: FloatArray,
    indices: IntArray?,
    out: FloatArray
) {
    require(out.size == positions.size) {
        "normal buffer is ${out.size}, position buffer is ${positions.size}"
    }
    // Cleared because the triangle path accumulates into out with +=.
    out.fill(0f)
    if (indices == null || indices.isEmpty()) {
        var i = 0
        while (i < out.size) {
            val x = positions[i]
            val y = positions[i + 1]
            val z = positions[i + 2]
            val len = sqrt(x * x + y * y + z * z)
            // Below 1e-6, dividing would give huge or non-finite values. A vertex at the origin
            // gets +Y.
            if (len > 1e-6f) {
                out[i] = x / len; out[i + 1] = y / len; out[i + 2] = z / len
            } else {
                out[i + 1] = 1f
            }
            i += 3
        }
        return
    }
    val vertexCount = positions.size / 3
    var ti = 0
    while (ti + 2 < indices.size) {
        val i0 = indices[ti]
        val i1 = indices[ti + 1]
        val i2 = indices[ti + 2]
        ti += 3
        // A bad index must not contribute a normal.
        if (i0 < 0 || i1 < 0 || i2 < 0) continue
        if (i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) continue
        val a0 = i0 * 3
        val a1 = i1 * 3
        val a2 = i2 * 3
        val ux = positions[a1] - positions[a0]
        val uy = positions[a1 + 1] - positions[a0 + 1]
        val uz = positions[a1 + 2] - positions[a0 + 2]
        val vx = positions[a2] - positions[a0]
        val vy = positions[a2 + 1] - positions[a0 + 1]
        val vz = positions[a2 + 2] - positions[a0 + 2]
        // Cross product u x v, with its direction set by the winding a0, a1, a2. Its length is
        // twice the triangle's area, so larger triangles weigh more in the sum.
        val nx = uy * vz - uz * vy
        val ny = uz * vx - ux * vz
        val nz = ux * vy - uy * vx
        out[a0] += nx; out[a0 + 1] += ny; out[a0 + 2] += nz
        out[a1] += nx; out[a1 + 1] += ny; out[a1 + 2] += nz
        out[a2] += nx; out[a2 + 1] += ny; out[a2 + 2] += nz
    }
    var i = 0
    while (i < out.size) {
        // A NaN length fails the comparison below and falls back to +Y, as does a vertex that no
        // valid triangle references.
        val len = sqrt(out[i] * out[i] + out[i + 1] * out[i + 1] + out[i + 2] * out[i + 2])
        if (len > 1e-6f) {
            out[i] /= len; out[i + 1] /= len; out[i + 2] /= len
        } else {
            out[i] = 0f; out[i + 1] = 1f; out[i + 2] = 0f
        }
        i += 3
    }
}

/**
 * The only data shape [FaceRenderView] accepts: non-empty whole triples of
 * coordinates and indices, with every index naming an existing vertex.
 *
 * Deliberately NOT `require`: a data gate reports instead of throwing.
 */
internal fun isDrawableMesh(vertices: FloatArray, indices: IntArray): Boolean {
    if (vertices.isEmpty()) return false
    if (vertices.size % 3 != 0) return false
    if (indices.isEmpty()) return false
    if (indices.size % 3 != 0) return false
    val vertexCount = vertices.size / 3
    // until excludes vertexCount, so 4000 vertices accept indices 0..3999.
    return indices.all { it in 0 until vertexCount }
}

/**
 * The returned buffer is the ByteBuffer itself. Writes go through the float view, so its position
 * stays 0. Native order makes native readers see the floats as written.
 */
internal fun FloatArray.toBuffer(): Buffer =
    ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).also {
        it.asFloatBuffer().apply {
            put(this@toBuffer)
            position(0)
        }
    }

/**
 * Direct, native-endian IntBuffer holding [names], positioned at the start.
 */
internal fun directIntBuffer(vararg names: Int): IntBuffer =
    ByteBuffer.allocateDirect(names.size * 4).order(ByteOrder.nativeOrder())
        .asIntBuffer().apply {
            put(names)
            position(0)
        }


/**
 * OpenGL ES 3.0 view that draws a blendshape-rigged face mesh.
 *
 * Rendering uses `RENDERMODE_WHEN_DIRTY`, so the GPU only wakes for a gesture
 * or a blendshape weight update (idle blinks, lip-sync). Lip-sync weights come
 * from a precomputed timeline passed to [playLipSync].
 */
@SuppressLint("ViewConstructor")
class FaceRenderView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : GLSurfaceView(context, attrs) {

  // ---- Renderer --------------------------------------------------------

  private var renderer: FaceRenderer? = null
  private val lipLock = Any()

  // The lip-sync timeline is captured under [lipLock] and sampled on the tick
  // loop thread; the render thread never touches it.
  private var lipTimeline: LipSyncTimeline? = null

  private var autoIdle = false
  private var lipPlaying = false

  /** Lip-sync sample clock origin, in [SystemClock.uptimeMillis]. */
  private var lipStartedUptimeMs = 0L

  private var idleLoop: Runnable? = null
  private var lastMemorySnapshotMs = 0L

  // ---- Camera (user-controlled orbit) -----------------------------------
  // The renderer owns the model and view matrices. The gesture handlers below
  // update the gesture state on the main thread, then `queueEvent` applies it
  // on the GL thread alongside the next `requestRender`.

  private var cameraDistanceCm = CAMERA_DISTANCE_CM

  /** At most one weight update is queued on the GL thread at a time. */
  private val weightUpdatePending = AtomicBoolean(false)

  private val scaleGestureDetector = ScaleGestureDetector(
    context,
    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Pinch-zoom scales the camera distance. We multiply (not add) so a
        // fast pinch feels proportional, clamped to [38, 80] cm.
        cameraDistanceCm = (cameraDistanceCm / detector.scaleFactor).coerceIn(38f, 80f)
        queueEvent {
          renderer?.setCameraDistance(cameraDistanceCm)
          requestRender()
        }
        return true
      }
    },
  )

  private var lastTouchX = 0f
  private var lastTouchY = 0f
  private var modelYaw = 0f
  private var modelPitch = 0f
  private val gestureDetector = GestureDetector(
    context,
    object : GestureDetector.SimpleOnGestureListener() {
      // Returning true from onDown keeps GestureDetector tracking the sequence; without it
      // onDoubleTap is never reported.
      override fun onDown(event: MotionEvent): Boolean = true

      override fun onDoubleTap(event: MotionEvent): Boolean {
        // Double tap resets the rotation and the camera distance.
        modelYaw = 0f
        modelPitch = 0f
        cameraDistanceCm = CAMERA_DISTANCE_CM
        queueEvent {
          renderer?.apply {
            Matrix.setIdentityM(modelMatrix, 0)
            setCameraDistance(CAMERA_DISTANCE_CM)
          }
          requestRender()
        }
        return true
      }
    }
  )

  private val reactContext: ThemedReactContext? = context as? ThemedReactContext

  private val released = AtomicBoolean(false)

  private val lifecycleListener = object : LifecycleEventListener {
    override fun onHostResume() {
      // GLSurfaceView needs onResume and onPause forwarded from the host; after release these
      // calls are skipped.
      if (!released.get()) {
        writeCrashBreadcrumb("host resume")
        onResume()
      }
    }
    override fun onHostPause() {
      if (!released.get()) {
        writeCrashBreadcrumb("host pause")
        onPause()
      }
    }
    override fun onHostDestroy() {
      release()
    }
  }

  private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "face-render-load").apply { priority = Thread.NORM_PRIORITY - 1 } }

  init {
    // GLSurfaceView requires the client version and config chooser to be set before setRenderer,
    // and the render mode after it, since the mode is forwarded to the GL thread that setRenderer
    // starts.
    setEGLContextClientVersion(3)
    setEGLConfigChooser(8, 8, 8, 24, 16, 0)
    renderer = FaceRenderer()
    setRenderer(renderer)
    renderMode = RENDERMODE_WHEN_DIRTY
    reactContext?.addLifecycleEventListener(lifecycleListener)
  }

  override fun onDetachedFromWindow() {
    // Only logged here; resource cleanup happens in release().
    writeCrashBreadcrumb("view detached from window")
    super.onDetachedFromWindow()
  }

  /**
   * Capture every gesture forwarded to this view. Without disallowing
   * intercept, a scrolling parent treats the touch as a scroll and steals it
   * after a few pixels of motion.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    scaleGestureDetector.onTouchEvent(event)
    gestureDetector.onTouchEvent(event)

    // Both detectors have already seen the event, so a double tap or pinch is handled even when
    // the branch below returns early.
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        lastTouchX = event.x
        lastTouchY = event.y
        // The parent is stopped from intercepting for the rest of the gesture; it is allowed again
        // on up or cancel.
        parent?.requestDisallowInterceptTouchEvent(true)
      }
      MotionEvent.ACTION_MOVE -> {
        // lastTouchX/Y are not updated here, so the first single-finger move after a pinch is
        // measured from the last single-finger position.
        if (scaleGestureDetector.isInProgress || event.pointerCount > 1) {
          // Two-finger pinch is owned by scaleGestureDetector — don't let the
          // first finger's drag fight the scale.
          return true
        }
        val dx = event.x - lastTouchX
        val dy = event.y - lastTouchY
        lastTouchX = event.x
        lastTouchY = event.y
        // Sensitivity is in degrees per pixel; pitch is clamped to ±25°.
        modelYaw = (modelYaw + dx * 0.45f) % 360f
        modelPitch = (modelPitch + dy * 0.35f).coerceIn(-25f, 25f)
        queueEvent {
          renderer?.apply {
            Matrix.setRotateEulerM(modelMatrix, 0, modelPitch, modelYaw, 0f)
          }
          requestRender()
        }
        return true
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        parent?.requestDisallowInterceptTouchEvent(false)
        // performClick on release keeps accessibility services informed of taps handled in
        // onTouchEvent.
        performClick()
      }
    }
    return true
  }

  override fun performClick(): Boolean {
    super.performClick()
    return true
  }

  /**
   * Copy a model matrix into the renderer. The copy is not synchronized with
   * the GL thread, so call this only when the GL thread is quiescent, or
   * queue it with [queueEvent].
   */
  fun setModelMatrix(matrix: FloatArray) {
    // The source must hold at least 16 floats; a shorter array throws from System.arraycopy.
    renderer?.modelMatrix?.let { System.arraycopy(matrix, 0, it, 0, 16) }
  }

  /**
   * Copy a view matrix into the renderer. Same threading discipline as
   * [setModelMatrix].
   */
  fun setViewMatrix(matrix: FloatArray) {
    renderer?.viewMatrix?.let { System.arraycopy(matrix, 0, it, 0, 16) }
  }

  // ---- Public API (imperative methods, not React props) ----------------

  /**
   * Load the saved face mesh from the app's files directory on a worker
   * thread and upload it on the GL thread.
   */
  fun loadFromDisk() {
    writeCrashBreadcrumb("mesh load started")
    val ctx = reactContext
    if (ctx == null) {
      emitError("The face view was created without a React context")
      return
    }
    val filesDir = ctx.filesDir
    try {
      worker.execute {
        val result = try {
          FaceMeshLoader.load(filesDir, ::writeCrashBreadcrumb)
        } catch (throwable: Throwable) {
          // Turn any loader failure into a Failed result so the screen always
          // receives an event.
          Log.w(TAG, "Mesh load threw", throwable)
          writeCrashBreadcrumb("mesh load failed ${throwable.javaClass.simpleName}: ${throwable.message}")
          FaceMeshLoader.Result.Failed("${throwable.javaClass.simpleName}: ${throwable.message}")
        }
        if (result is FaceMeshLoader.Result.Ok) {
          writeCrashBreadcrumb("mesh read complete vertices=${result.mesh.vertices.size / DIMENSIONS}")
        }
        // release() can run while the loader is reading; the check here avoids queueing GL work
        // for a view that is already gone.
        if (released.get()) {
          writeCrashBreadcrumb("mesh result discarded because view was released")
          return@execute
        }
        writeCrashBreadcrumb("mesh GL handoff requested")
        // GL resource creation (and the diagnostic dispatch) must happen on the GL thread.
        // queueEvent can throw once the GL thread is stopping; that must not escape the worker.
        try {
          // queueEvent may throw once the GL thread is shutting down, which is why it is wrapped
          // rather than assumed to succeed.
          queueEvent {
            writeCrashBreadcrumb("mesh GL handoff entered")
            // Checked again on the GL thread because release() may have run between queueing and
            // running this event.
            if (released.get()) {
              writeCrashBreadcrumb("mesh GL handoff discarded because view was released")
              return@queueEvent
            }
            when (result) {
              is FaceMeshLoader.Result.Ok -> {
                val r = renderer
                if (r == null) {
                  writeCrashBreadcrumb("mesh upload skipped because renderer is not initialised")
                  emitError("The renderer is not initialised")
                  return@queueEvent
                }
                try {
                  writeCrashBreadcrumb("mesh upload started")
                  // install returns false when the mesh is not drawable, and nothing is uploaded
                  // in that case.
                  if (r.install(result.mesh)) {
                    writeCrashBreadcrumb("mesh installed vertices=${result.mesh.vertices.size / DIMENSIONS}")
                    emitReady(result.mesh.vertices.size / DIMENSIONS)
                    requestRender()
                  } else {
                    writeCrashBreadcrumb("mesh upload rejected: the mesh is not drawable")
                    emitError("The saved face is not a usable mesh. Create the face again from its photo.")
                  }
                } catch (throwable: Throwable) {
                  Log.e(TAG, "Mesh upload failed", throwable)
                  writeCrashBreadcrumb("mesh upload failed ${throwable.javaClass.simpleName}: ${throwable.message}")
                  emitError("Could not upload the face mesh: ${throwable.message ?: throwable.javaClass.simpleName}")
                }
              }
              is FaceMeshLoader.Result.Failed -> {
                writeCrashBreadcrumb("mesh load rejected: ${result.reason}")
                emitError(result.reason)
              }
            }
          }
          writeCrashBreadcrumb("mesh GL handoff queued")
        } catch (throwable: RuntimeException) {
          Log.i(TAG, "Mesh handoff skipped because the GL view is stopping", throwable)
          writeCrashBreadcrumb("mesh GL handoff rejected ${throwable.javaClass.simpleName}: ${throwable.message}")
        }
      }
    } catch (e: RejectedExecutionException) {
      // release() has already shut down the loader.
      Log.i(TAG, "Load skipped: the view was released")
    } catch (e: IllegalStateException) {
      Log.i(TAG, "Load result skipped: GL thread is stopping")
    }
  }

  /**
   * Play a precomputed blendshape timeline (`frameCount · 52` floats,
   * row-major, time-major) sampled at `frameIntervalMs`. Replaces any
   * in-flight timeline.
   *
   * A timeline of the wrong shape is refused rather than silently remapped.
   */
  fun playLipSync(frames: FloatArray, frameCount: Int, frameIntervalMs: Double) {
    // create returns null for a timeline whose shape does not match, and the current timeline
    // keeps playing in that case.
    val timeline = LipSyncTimeline.create(frames, frameCount, frameIntervalMs)
    if (timeline == null) {
      Log.w(TAG, "Ignoring lip-sync timeline: $frameCount frames of " +
        "${BLENDSHAPE_COUNT} in ${frames.size}, interval $frameIntervalMs ms")
      return
    }
    synchronized(lipLock) {
      lipTimeline = timeline
      // Replacing a timeline restarts the sample clock, so the new one plays from its first frame.
      lipStartedUptimeMs = SystemClock.uptimeMillis()
      lipPlaying = true
    }
    ensureTickLoop()
  }

  /** Stop a playing lip-sync timeline and return to idle motion. */
  fun stopLipSync() {
    val wasPlaying: Boolean
    synchronized(lipLock) {
      wasPlaying = lipPlaying
      lipPlaying = false
      lipTimeline = null
    }
    // Neutral weights are pushed only when a timeline was actually playing, so stopping while idle
    // does not wake the renderer.
    if (wasPlaying) {
      queueEvent {
        renderer?.setWeights(FloatArray(BLENDSHAPE_COUNT))
        requestRender()
      }
    }
    maybeStopTickLoop()
  }

  /** Enable or disable the idle animation loop (blinks, idle jaw motion). */
  fun setAutoIdle(enabled: Boolean) {
    autoIdle = enabled
    maybeStopTickLoop()
    // setAutoIdle(true) therefore always restarts a running loop, while setAutoIdle(false) stops
    // it only when no lip-sync is playing.
    if (needsTick()) startTickLoop()
  }

  // ---- Tick loop -------------------------------------------------------

  private fun startTickLoop() {
    // Every start restarts from a fresh clock, so the blink phase and the idle jaw phase begin
    // again at zero.
    stopTickLoop()
    val startedAt = SystemClock.uptimeMillis()
    val weights = FloatArray(BLENDSHAPE_COUNT)
    idleLoop = object : Runnable {
      override fun run() {
        // Returning without reposting ends the loop; a later playLipSync or setAutoIdle starts a
        // new one.
        if (!needsTick()) return

        val now = SystemClock.uptimeMillis()
        val elapsedS = (now - startedAt) / 1000f
        weights.fill(0f)

        if (autoIdle) {
          // A blink every BLINK_PERIOD_S seconds, lasting BLINK_FRACTION of
          // the period.
          val cycle = (elapsedS % BLINK_PERIOD_S) / BLINK_PERIOD_S
          if (cycle < BLINK_FRACTION) {
            // cycle / BLINK_FRACTION runs 0 to 1 over the blink, so the amplitude is sin(0..π): it
            // opens at 0, peaks at 1 halfway, and closes at 0.
            val amp = sin(cycle / BLINK_FRACTION * PI)
            // Names not present in the rig give -1 and the weight is skipped rather than written
            // out of range.
            val leftIdx = BlendshapeRigging.BLENDSHAPE_NAMES.indexOf("eyeBlinkLeft")
            val rightIdx = BlendshapeRigging.BLENDSHAPE_NAMES.indexOf("eyeBlinkRight")
            if (leftIdx >= 0) weights[leftIdx] = amp.toFloat()
            if (rightIdx >= 0) weights[rightIdx] = amp.toFloat()
          }
          val jawIdx = BlendshapeRigging.BLENDSHAPE_NAMES.indexOf("jawOpen")
          if (jawIdx >= 0) {
            // Subtle idle jaw motion.
            weights[jawIdx] = (sin(elapsedS * 0.9f) + 1f) / 2f * 0.05f
          }
        }

        // Lip-sync samples are written after the idle values into the same array, so a timeline
        // frame can overwrite the idle blink and jaw weights.
        sampleLipSync(now, weights)

        // lastMemorySnapshotMs starts at 0, so the first tick normally logs a snapshot at once and
        // then one every five seconds.
        if (now - lastMemorySnapshotMs >= MEMORY_SNAPSHOT_INTERVAL_MS) {
          lastMemorySnapshotMs = now
          reactContext?.let { writeCrashBreadcrumb("memory ${MemorySnapshot.describe(it)}") }
        }

        // Dirty-only rendering wakes the GL thread only on weight changes.
        // Only one update is queued at a time, so a stalled render thread
        // cannot accumulate one live FloatArray per tick.
        if (weightUpdatePending.compareAndSet(false, true)) {
          // The GL thread gets its own copy because weights is refilled on every tick while the
          // queued event may not have run yet.
          val snapshot = weights.copyOf()
          try {
            queueEvent {
              try {
                renderer?.setWeights(snapshot)
                requestRender()
              } catch (throwable: RuntimeException) {
                Log.i(TAG, "Weight update skipped: the GL view is going away", throwable)
              } finally {
                weightUpdatePending.set(false)
              }
            }
          } catch (throwable: RuntimeException) {
            weightUpdatePending.set(false)
            Log.i(TAG, "Tick skipped because the GL view is stopping", throwable)
            return
          }
        }

        postDelayed(this, IDLE_TICK_MS)
      }
    }.also { post(it) }
  }

  private fun stopTickLoop() {
    idleLoop?.let { removeCallbacks(it) }
    idleLoop = null
    // A queued event that was dropped with the old loop would otherwise leave the flag set, and no
    // later loop could ever queue a weight update.
    weightUpdatePending.set(false)
  }

  private fun needsTick(): Boolean {
    val playing: Boolean
    synchronized(lipLock) { playing = lipPlaying }
    return autoIdle || playing
  }

  private fun ensureTickLoop() {
    if (idleLoop == null) startTickLoop()
  }

  private fun maybeStopTickLoop() {
    if (!needsTick()) stopTickLoop()
  }

  /**
   * Fill [out] with the current timeline frame. With no timeline the weights
   * are left as the caller zeroed them — blank weights must mean a neutral
   * face, never last frame's pose.
   */
  private fun sampleLipSync(nowUptimeMs: Long, out: FloatArray) {
    val timeline: LipSyncTimeline
    val startedAt: Long
    synchronized(lipLock) {
      if (!lipPlaying) return
      // The timeline is read under the lock, and the sampling happens outside it so playLipSync
      // and stopLipSync are not blocked while a frame is sampled.
      timeline = lipTimeline ?: return
      startedAt = lipStartedUptimeMs
    }
    // The uptime clock can be sampled an instant before the timeline was
    // installed; never sample a negative time.
    timeline.sampleInto((nowUptimeMs - startedAt).coerceAtLeast(0L).toFloat(), out)
  }

  // ---- Events ----------------------------------------------------------

  private fun emitReady(vertexCount: Int) {
    val payload = Arguments.createMap().apply {
      putInt("vertexCount", vertexCount)
    }
    dispatch("topReady", payload)
  }

  private fun emitError(message: String) {
    Log.w(TAG, "FaceRenderView error: $message")
    val payload = Arguments.createMap().apply {
      putString("message", message)
    }
    dispatch("topError", payload)
  }

  private fun dispatch(eventName: String, payload: WritableMap) {
    val ctx = reactContext ?: return
    // No-op when there is no dispatcher for this view (surface unmounted,
    // view not attached to a UIManager) rather than failing on a late event.
    val surfaceId = UIManagerHelper.getSurfaceId(this)
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(ctx, id)
    if (dispatcher == null) {
      Log.w(TAG, "No event dispatcher for view $id; dropping $eventName")
      return
    }
    dispatcher.dispatchEvent(DirectEvent(surfaceId, id, eventName, payload))
  }

  /**
   * Tear down the GL resources and detach from the lifecycle. Call from
   * `onHostDestroy` or when the view is removed from the React tree.
   */
  fun release() {
    // compareAndSet makes release run once, whether it comes from onHostDestroy or a direct call.
    if (!released.compareAndSet(false, true)) return
    writeCrashBreadcrumb("view release requested")
    reactContext?.removeLifecycleEventListener(lifecycleListener)
    stopTickLoop()
    autoIdle = false
    synchronized(lipLock) {
      lipPlaying = false
      lipTimeline = null
    }
    // GPU resources are deleted on the GL thread. If the GL thread no longer
    // accepts work, just drop the renderer reference.
    val oldRenderer = renderer
    if (oldRenderer != null) {
      try {
        queueEvent {
          try {
            writeCrashBreadcrumb("GL resource cleanup started")
            oldRenderer.release()
            writeCrashBreadcrumb("GL resource cleanup complete")
          } catch (throwable: Throwable) {
            Log.w(TAG, "GL cleanup failed", throwable)
          } finally {
            // Compared by identity so that a renderer installed after this release was queued is
            // not cleared by it.
            if (renderer === oldRenderer) renderer = null
          }
        }
      } catch (throwable: RuntimeException) {
        // The GL thread no longer accepts work, so the GPU objects are not deleted from here; only
        // the reference is dropped.
        renderer = null
      }
    }
    // After this, loadFromDisk hits RejectedExecutionException from execute, which it catches and
    // logs.
    worker.shutdownNow()
  }

  internal fun writeCrashBreadcrumb(message: String) {
    reactContext?.let { CrashLog.append(it, "face $message") }
  }

  // ---- Renderer (GL thread) --------------------------------------------

  private inner class FaceRenderer : Renderer {

    /** Current 52-weight state, indexed parallel to `BlendshapeRigging.BLENDSHAPE_NAMES`. */
    private val weights = FloatArray(BLENDSHAPE_COUNT)
    /** Skip the per-frame morph and upload when no weight moved. */
    private var weightsDirty = false

    /** Retained so EGL recreation can re-upload geometry. */
    private var neutral = FloatArray(0)
    private var morphed = FloatArray(0)
    /** Vertex normals of [morphed]; recomputed only when a weight moves. */
    private var normals = FloatArray(0)
    private var rigged: BlendshapeRigging? = null
    private var pendingIndices = IntArray(0)

    /** Source bitmap retained so EGL recreation can re-upload the texture. */
    private var textureBitmap: Bitmap? = null

    private var program = 0
    private var vao = 0
    private var vboPositions = 0
    private var vboNormals = 0
    private var vboTexCoords = 0
    private var eboIndices = 0
    private var diffuseTextureId = 0
    /** 1 when a real texture is bound, 0 for the flat skin-tone fallback. */
    private var hasTexture = 0f

    private var meshLoaded = false
    private var indexCount = 0
    private var firstFrameBreadcrumbed = false

    val modelMatrix = FloatArray(16)
    val viewMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)

    private var cameraDistance = CAMERA_DISTANCE_CM

    init {
      // Identity model matrix; gestures rotate it on the GL thread.
      Matrix.setIdentityM(modelMatrix, 0)
      setCameraDistance(CAMERA_DISTANCE_CM)
      // The projection stays identity until the first onSurfaceChanged.
      Matrix.setIdentityM(projectionMatrix, 0)
    }

    fun setCameraDistance(distanceCm: Float) {
      cameraDistance = distanceCm
      // Camera sits on the +Z axis looking at the origin; up is +Y.
      Matrix.setLookAtM(
        viewMatrix, 0,
        0f, 0f, cameraDistance,
        0f, 0f, 0f,
        0f, 1f, 0f,
      )
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
      writeCrashBreadcrumb("GL surface created")
      writeCrashBreadcrumb("GL driver ${glDescription()}")
      reactContext?.let { writeCrashBreadcrumb("memory ${MemorySnapshot.describe(it)}") }
      glClearColor(0.08f, 0.08f, 0.11f, 1f)
      glEnable(GL_DEPTH_TEST)
      glEnable(GL_CULL_FACE)
      glCullFace(GL_BACK)
      glFrontFace(GL_CCW)

      // aPosition, aNormal and aTexCoord live in three separate buffers so
      // the per-vertex normal recompute rewrites a single attribute array.
      program = createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE)

      // With program at 0 the VAO and buffers are never created, and onDrawFrame returns before
      // drawing.
      if (program == 0) {
        // Compile/link errors are already logged inside createProgram; with
        // no program the view stays black.
        Log.w(TAG, "Shader compilation failed; nothing will render")
        return
      }

      // GL names from a lost EGL context are invalid in the new one, so the VAO and all four
      // buffers are created again on every surface creation.
      val vaos = IntArray(1)
      glGenVertexArrays(1, vaos, 0)
      vao = vaos[0]
      glBindVertexArray(vao)

      val vbos = IntArray(4)
      glGenBuffers(4, vbos, 0)
      vboPositions = vbos[0]
      vboNormals = vbos[1]
      vboTexCoords = vbos[2]
      eboIndices = vbos[3]

      // Force the binding state back to "no VAO" so a later uploadMesh
      // starts from a known baseline.
      glBindVertexArray(0)

      // Re-upload geometry kept from an earlier EGL context. Use the morphed
      // (live) arrays when they match so a recreation preserves the current
      // expression rather than snapping back to neutral.
      if (neutral.isNotEmpty()) {
        // The normals array is uploaded as it stands; it matches morphed, which is why the live
        // pose is preferred when sizes agree.
        val livePositions = if (morphed.size == neutral.size) morphed else neutral
        Log.i(TAG, "EGL context recreated; re-uploading ${livePositions.size / DIMENSIONS} vertices")
        uploadMesh(livePositions, normals, pendingIndices)
        // A recycled bitmap cannot be uploaded again, so the white fallback is used and the shader
        // switches to the flat skin tone.
        textureBitmap?.takeIf { !it.isRecycled }?.let { uploadTexture(it) } ?: uploadWhiteTexture()
      } else {
        uploadWhiteTexture()
      }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
      glViewport(0, 0, width, height)
      // The viewport is always set, but a zero dimension would make the aspect ratio infinite or
      // NaN, so the previous projection is kept.
      if (width == 0 || height == 0) return
      // 35° vertical field of view.
      Matrix.perspectiveM(projectionMatrix, 0, 35f, width.toFloat() / height.toFloat(), 1f, 400f)
      writeCrashBreadcrumb("GL surface changed ${width}x$height")
    }

    override fun onDrawFrame(gl: GL10?) {
      glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

      // Program failed to link (compile error already logged) or nothing has
      // been uploaded yet; both are black frames, not an error per frame.
      if (program == 0 || !meshLoaded) return
      // indexCount larger than the uploaded index array would make glDrawElements read past the
      // end of the element buffer.
      if (indexCount <= 0 || indexCount > pendingIndices.size) return
      // applyWeights and the re-upload both assume all three arrays have the same length; any
      // mismatch skips the frame.
      if (neutral.isEmpty() || morphed.size != neutral.size
        || normals.size != neutral.size) return
      if (!firstFrameBreadcrumbed) {
        firstFrameBreadcrumbed = true
        writeCrashBreadcrumb("first face frame drawing vertices=${neutral.size / DIMENSIONS} indices=$indexCount")
      }

      // Apply the morph and recompute normals only when a weight changed
      // since the last frame.
      if (weightsDirty) {
        try {
          applyWeights()
        } catch (throwable: Throwable) {
          // Never take the frame loop down for a morph failure; draw the last
          // pose and log the failure.
          Log.e(TAG, "Could not apply blendshape weights; the face keeps its last pose", throwable)
          writeCrashBreadcrumb("blendshape update failed ${throwable.javaClass.simpleName}: ${throwable.message}")
        }
        // Cleared even when the morph threw, so a failing pose is not retried on every frame; it
        // is retried only after the next weight change.
        weightsDirty = false
      }

      glUseProgram(program)
      glBindVertexArray(vao)
      glUniformMatrix4fv(uniform("uModelMatrix"), 1, false, modelMatrix, 0)
      glUniformMatrix4fv(uniform("uViewMatrix"), 1, false, viewMatrix, 0)
      glUniformMatrix4fv(uniform("uProjectionMatrix"), 1, false, projectionMatrix, 0)

      glUniform3f(uniform("uKeyDir"), 0.45f, 0.75f, 1.0f)
      glUniform3f(uniform("uFillDir"), -0.6f, 0.1f, 0.7f)
      glUniform3f(uniform("uViewPos"), 0f, 0f, cameraDistance)
      glUniform1f(uniform("uHasTexture"), hasTexture)
      glActiveTexture(GL_TEXTURE0)
      glBindTexture(GL_TEXTURE_2D, diffuseTextureId)
      glUniform1i(uniform("uDiffuseTexture"), 0)

      glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_INT, 0)
      glBindVertexArray(0)
    }

    fun install(mesh: FaceMeshLoader.Loaded): Boolean {
      if (!isDrawableMesh(mesh.vertices, mesh.indices)) return false
      // Reset so that every newly installed mesh logs its own first frame.
      firstFrameBreadcrumbed = false

      neutral = mesh.vertices
      rigged = mesh.rigging
      pendingIndices = mesh.indices
      indexCount = mesh.indices.size
      // morphed is a separate copy so that each morph starts from the untouched neutral positions.
      morphed = mesh.vertices.copyOf()
      normals = FloatArray(mesh.vertices.size)
      computeVertexNormals(morphed, mesh.indices, normals)
      uploadMesh(morphed, normals, mesh.indices)

      mesh.texture?.let { uploadTexture(it) } ?: uploadWhiteTexture()

      // The fresh mesh starts in its neutral pose; weights morph it again on
      // their next change.
      weightsDirty = false
      return true
    }

    private fun uploadMesh(positions: FloatArray, nrm: FloatArray, indices: IntArray) {
      glBindVertexArray(vao)

      // Position VBO at attrib 0.
      glBindBuffer(GL_ARRAY_BUFFER, vboPositions)
      // Sizes are in bytes, four per float; three floats per vertex match the attribute pointer
      // size.
      glBufferData(GL_ARRAY_BUFFER, positions.size * 4, positions.toBuffer(), GL_DYNAMIC_DRAW)
      glEnableVertexAttribArray(0)
      glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, 0)

      // Normal VBO at attrib 1. DYNAMIC_DRAW because every weight change
      // rewrites the whole buffer.
      glBindBuffer(GL_ARRAY_BUFFER, vboNormals)
      glBufferData(GL_ARRAY_BUFFER, nrm.size * 4, nrm.toBuffer(), GL_DYNAMIC_DRAW)
      glEnableVertexAttribArray(1)
      glVertexAttribPointer(1, 3, GL_FLOAT, false, 0, 0)

      // UV VBO at attrib 2. No UVs are loaded; a zeroed buffer keeps the
      // attribute bound and samples the texture's corner.
      val vertexCount = positions.size / DIMENSIONS
      // With no indices the UV and index buffers are left alone and meshLoaded becomes false, so
      // onDrawFrame never draws this upload.
      if (indices.isNotEmpty()) {
        glBindBuffer(GL_ARRAY_BUFFER, vboTexCoords)
        // Two floats per vertex: a mesh of 1000 vertices gets an 8000-byte buffer of zeros.
        glBufferData(GL_ARRAY_BUFFER, vertexCount * 2 * 4, FloatArray(vertexCount * 2).toBuffer(), GL_STATIC_DRAW)
        glEnableVertexAttribArray(2)
        glVertexAttribPointer(2, 2, GL_FLOAT, false, 0, 0)
        // The element buffer binding is part of VAO state, so it has to be bound while the VAO is
        // bound for glDrawElements to find the indices later.
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, eboIndices)
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices.size * 4, indexBuffer(indices), GL_STATIC_DRAW)
      }

      meshLoaded = indices.isNotEmpty() && vertexCount > 0

      glBindVertexArray(0)

      val err = glGetError()
      if (err != GL_NO_ERROR) {
        Log.w(TAG, "GL error 0x${Integer.toHexString(err)} after mesh upload")
      }
    }

    private fun indexBuffer(indices: IntArray): IntBuffer {
      // GL reads from native memory, so the buffer must be direct and in native byte order.
      val buf = ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer()
      buf.put(indices)
      (buf as Buffer).position(0)
      return buf
    }

    private fun uploadTexture(bitmap: Bitmap) {
      if (diffuseTextureId != 0) {
        // Re-uploading over a previous texture (e.g. on a fresh load) leaks
        // the old GL name unless we delete it explicitly.
        val old = intArrayOf(diffuseTextureId); glDeleteTextures(1, old, 0); diffuseTextureId = 0
      }
      val texs = IntArray(1)
      glGenTextures(1, texs, 0)
      diffuseTextureId = texs[0]
      glBindTexture(GL_TEXTURE_2D, diffuseTextureId)
      // Linear, not mipmapped, clamped at the edges.
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
      GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
      // The previous bitmap is recycled only when it is a different object, so uploading the same
      // bitmap again does not recycle the pixels just uploaded.
      if (textureBitmap !== bitmap && textureBitmap?.isRecycled == false) {
        textureBitmap?.recycle()
      }
      textureBitmap = bitmap
      hasTexture = 1f
    }

    /**
     * Upload a 1×1 opaque white texture so the fragment shader always samples
     * a valid 2D texture in the no-texture case. `uHasTexture = 0.0` makes the
     * shader use a flat skin tone instead of the texture colour.
     */
    private fun uploadWhiteTexture() {
      if (diffuseTextureId != 0) {
        val old = intArrayOf(diffuseTextureId); glDeleteTextures(1, old, 0); diffuseTextureId = 0
      }
      val texs = IntArray(1)
      glGenTextures(1, texs, 0)
      diffuseTextureId = texs[0]
      val white = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())
      white.put(0xFF.toByte()).put(0xFF.toByte()).put(0xFF.toByte()).put(0xFF.toByte())
      // Rewound after the four puts so glTexImage2D reads the pixel from the start.
      white.position(0)
      glBindTexture(GL_TEXTURE_2D, diffuseTextureId)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
      glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 1, 1, 0, GL_RGBA, GL_UNSIGNED_BYTE, white)
      // Any previously-loaded real texture is no longer in use after this;
      // recycle so its native pixel buffer doesn't linger.
      textureBitmap?.takeIf { !it.isRecycled }?.recycle()
      textureBitmap = null
      hasTexture = 0f
    }

    /**
     * Set the full 52-element blendshape weight vector in one call. The next
     * draw performs the morph. Callers manage their own rate (the idle loop
     * fires every IDLE_TICK_MS ms).
     */
    fun setWeights(newWeights: FloatArray) {
      // A vector of the wrong length is ignored entirely rather than partially applied.
      if (newWeights.size != weights.size) return
      var dirty = false
      for (i in weights.indices) {
        // Clamp negatives to zero and quantise to WEIGHT_EPSILON steps so
        // sub-step jitter does not mark the pose dirty.
        val q = (newWeights[i].coerceAtLeast(0f) / WEIGHT_EPSILON).toInt() * WEIGHT_EPSILON
        if (q != weights[i]) dirty = true
        weights[i] = q
      }
      // The dirty flag is only ever raised here, never lowered, so a second call before the next
      // frame cannot cancel a pending morph.
      if (dirty) weightsDirty = true
    }

    /**
     * Morph [morphed] from [neutral] using the current [weights], recompute
     * [normals], and re-upload both VBOs.
     */
    private fun applyWeights() {
      val rig = rigged ?: return
      // Without a rig or with mismatched arrays the weights are dropped and the last uploaded pose
      // stays on screen.
      if (neutral.isEmpty() || pendingIndices.isEmpty() || morphed.size != neutral.size) return

      rig.setWeights(weights)
      rig.morphInto(neutral, morphed)
      computeVertexNormals(morphed, pendingIndices, normals)

      // subData instead of bufferData — the VBOs already exist with the
      // right size, we just overwrite their contents.
      glBindBuffer(GL_ARRAY_BUFFER, vboPositions)
      // glBufferSubData needs the data to fit the buffer created in uploadMesh; the size check in
      // the guard above keeps morphed the same length as neutral.
      glBufferSubData(GL_ARRAY_BUFFER, 0, morphed.size * 4, morphed.toBuffer())
      glBindBuffer(GL_ARRAY_BUFFER, vboNormals)
      glBufferSubData(GL_ARRAY_BUFFER, 0, normals.size * 4, normals.toBuffer())
    }

    /**
     * The lookup returns -1 for a uniform the linker removed, and glUniform calls with -1 are
     * ignored.
     */
    private fun uniform(name: String) = glGetUniformLocation(program, name)

    /**
     * runCatching keeps a missing or failing driver query from stopping surface creation; the text
     * only goes into the crash log.
     */
    private fun glDescription(): String = runCatching {
      val vendor = glGetString(GL_VENDOR) ?: "?"
      val renderer = glGetString(GL_RENDERER) ?: "?"
      val version = glGetString(GL_VERSION) ?: "?"
      "$vendor / $renderer / $version"
    }.getOrDefault("unknown")

    private fun createProgram(vsSource: String, fsSource: String): Int {
      val vs = compileShader(GL_VERTEX_SHADER, vsSource)
      if (vs == 0) return 0
      val fs = compileShader(GL_FRAGMENT_SHADER, fsSource)
      if (fs == 0) {
        glDeleteShader(vs)
        return 0
      }

      val p = glCreateProgram()
      if (p == 0) {
        Log.w(TAG, "glCreateProgram returned 0")
        return 0
      }
      glAttachShader(p, vs)
      glAttachShader(p, fs)
      glLinkProgram(p)
      val status = IntArray(1)
      glGetProgramiv(p, GL_LINK_STATUS, status, 0)
      if (status[0] == 0) {
        Log.w(TAG, "Program link failed: ${glGetProgramInfoLog(p)}")
        glDeleteProgram(p)
        return 0
      }

      // Linked shaders are no longer needed; detach and delete them.
      glDetachShader(p, vs)
      glDetachShader(p, fs)
      glDeleteShader(vs)
      glDeleteShader(fs)
      return p
    }

    private fun compileShader(kind: Int, source: String): Int {
      val shader = glCreateShader(kind)
      if (shader == 0) {
        Log.w(TAG, "glCreateShader($kind) returned 0")
        return 0
      }
      glShaderSource(shader, source)
      glCompileShader(shader)
      val status = IntArray(1)
      glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0)
      if (status[0] == 0) {
        Log.w(TAG, "${if (kind == GL_VERTEX_SHADER) "vertex" else "fragment"} shader failed: ${glGetShaderInfoLog(shader)}")
        glDeleteShader(shader)
        return 0
      }
      return shader
    }

    fun release() {
      if (program != 0) {
        glDeleteProgram(program)
        program = 0
      }
      // GL silently ignores the name 0, so this is also valid when creation never happened or
      // failed.
      glDeleteVertexArrays(1, intArrayOf(vao), 0)
      glDeleteBuffers(4, directIntBuffer(vboPositions, vboNormals, vboTexCoords, eboIndices))
      glDeleteTextures(1, intArrayOf(diffuseTextureId), 0)
      vao = 0; vboPositions = 0; vboNormals = 0; vboTexCoords = 0; eboIndices = 0; diffuseTextureId = 0
      indexCount = 0
      meshLoaded = false
      rigged = null
      neutral = FloatArray(0)
      morphed = FloatArray(0)
      normals = FloatArray(0)
      pendingIndices = IntArray(0)
      // Weights are zeroed so that a renderer reused after release starts from a neutral pose.
      weights.fill(0f)
      weightsDirty = false
      hasTexture = 0f
      textureBitmap?.takeIf { !it.isRecycled }?.recycle()
      textureBitmap = null
    }
  }

  companion object {
    private const val TAG = "FaceRenderView"

    /** Blendshape weights per frame. */
    const val BLENDSHAPE_COUNT = 52

    /** Floats per vertex position. */
    const val DIMENSIONS = 3

    /** Weight quantisation step (1/512) used by [FaceRenderer.setWeights]. */
    private const val WEIGHT_EPSILON = 1f / 512f

    const val NUM_VERTICES = 4000

    // Auto-idle blink timing.
    private const val BLINK_PERIOD_S = 4.5f
    private const val BLINK_FRACTION = 0.03f

    /**
     * Default camera distance. Pinch zoom changes the live value in
     * [cameraDistanceCm]; a double tap restores this one.
     */
    private const val CAMERA_DISTANCE_CM = 52f

    /** Tick loop interval (about 30 fps). Memory snapshots ride a separate
     *  5 s clock. */
    private const val IDLE_TICK_MS = 33L
    private const val MEMORY_SNAPSHOT_INTERVAL_MS = 5_000L

    // language=GLSL — vertex shader. Attrib 0 carries the position, attrib 1
    // a per-vertex normal (recomputed on the CPU whenever a blendshape weight
    // changes, see `FaceRenderer.applyWeights`), and attrib 2 the UV. Normals
    // are forwarded so the fragment shader can shade per pixel in world
    // coordinates.
    const val VERTEX_SHADER_SOURCE = """
            #version 300 es
            precision highp float;

            layout(location = 0) in vec3 aPosition;
            layout(location = 1) in vec3 aNormal;
            layout(location = 2) in vec2 aTexCoord;

            uniform mat4 uModelMatrix;
            uniform mat4 uViewMatrix;
            uniform mat4 uProjectionMatrix;

            out vec3 vNormal;
            out vec2 vTexCoord;
            out vec3 vPosition;

            void main() {
                vec4 worldPos = uModelMatrix * vec4(aPosition, 1.0);
                vPosition = worldPos.xyz;
                // mat3, not the full mat4: the model matrix is a similarity
                // transform (uniform scale plus rotation), so the upper 3x3 is
                // already unit-length and renormalising per-fragment would only
                // add error.
                vNormal = mat3(uModelMatrix) * aNormal;
                vTexCoord = aTexCoord;

                gl_Position = uProjectionMatrix * uViewMatrix * worldPos;
            }
        """

    // language=GLSL — fragment shader. Key + fill diffuse lighting with a
    // specular highlight in world coordinates. Without a texture
    // (`uHasTexture` is 0) the albedo is a flat skin tone and the specular
    // term is off; the lighting math still runs so the silhouette reads.
    const val FRAGMENT_SHADER_SOURCE = """
            #version 300 es
            precision highp float;

            in vec3 vNormal;
            in vec2 vTexCoord;
            in vec3 vPosition;

            uniform sampler2D uDiffuseTexture;
            uniform vec3 uKeyDir;
            uniform vec3 uFillDir;
            uniform vec3 uViewPos;
            uniform float uHasTexture;

            out vec4 fragColor;

            void main() {
                vec3 normal = normalize(vNormal);
                vec3 viewDir = normalize(uViewPos - vPosition);

                vec3 key = normalize(uKeyDir);
                vec3 fill = normalize(uFillDir);

                float keyDiff = max(dot(normal, key), 0.0);
                float fillDiff = max(dot(normal, fill), 0.0);
                float halfSpec = pow(max(dot(normal, normalize(key + viewDir)), 0.0), 32.0);

                // Textured faces are lit at full strength; untextured ones get a
                // flat skin tone so the silhouette and the shading carry the
                // read rather than a black surface.
                vec4 tex = texture(uDiffuseTexture, vTexCoord);
                vec3 albedo = mix(vec3(0.82, 0.68, 0.60), tex.rgb, uHasTexture);

                vec3 ambient = vec3(0.26);
                vec3 diffuse = vec3(0.62) * keyDiff + vec3(0.18) * fillDiff;
                vec3 specular = vec3(0.22) * halfSpec * uHasTexture;

                fragColor = vec4(albedo * (ambient + diffuse) + specular, 1.0);
            }
        """
  }
}
