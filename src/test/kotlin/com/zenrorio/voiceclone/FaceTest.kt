/*
 * Exercises the face pipeline on Robolectric with native graphics: photo import, avatar building
 * from drawn portraits, blendshape morphing, mesh-fitter failures and the FaceRenderView commands.
 * Each portrait is a white bitmap with one skin-toned oval, so the expected face proportions
 * follow from the oval's width and height. buildFaceAvatar only succeeds once landmarkModel has
 * written the landmarker file. The view tests create a view in a fresh activity, send commands,
 * then pump the main looper with waitFor until the renderer fields or the crash log show the
 * effect.
 */
package com.zenrorio.voiceclone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.zenrorio.voiceclone.face.BlendshapeRigging
import com.zenrorio.voiceclone.face.FaceRenderView
import com.zenrorio.voiceclone.face.FaceRenderViewManager
import com.zenrorio.voiceclone.face.MeshFitter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTest {
  private val context = Host.context()
  private val qwen = Host.modules(context).getValue("QwenInferenceModule") as QwenInferenceModule
  private val files = Host.app.filesDir

  /**
   * Draws an oval centred in the frame and saves it as a lossless PNG in the files dir; a
   * zero-size oval leaves the image blank. For example, a 200x200 frame with an 80 by 160 oval
   * fills x 60..140 and y 20..180.
   */
  private fun portrait(name: String, width: Int, height: Int, faceWidth: Float, faceHeight: Float): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    canvas.drawOval((width - faceWidth) / 2, (height - faceHeight) / 2, (width + faceWidth) / 2, (height + faceHeight) / 2,
      Paint().apply { color = Color.rgb(200, 150, 120) })
    return File(files, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  /**
   * Blocks until the promise settles and returns it whether resolved or rejected, so callers check
   * code or call map().
   */
  private fun build(photo: File) = Settled().also { qwen.buildFaceAvatar(JavaOnlyMap.of("photoPath", photo.path), it) }.await()

  /**
   * Creates the landmarker file under the face dir that faceStatus and buildFaceAvatar check for;
   * creating it empties the status's missing list.
   */
  private fun landmarkModel() = File(EngineCoordinator.faceDir(files), "face_landmarker.task").apply { parentFile!!.mkdirs(); writeText("model") }

  @Test fun importFacePhotoCopiesPathsAndFileUris() {
    val photo = portrait("pick.png", 40, 40, 20f, 30f)
    val copy = File(EngineCoordinator.avatarDir(files), "face_portrait.jpg")
    assertEquals(copy.path, Settled().also { qwen.importFacePhoto(photo.path, it) }.await().value)
    copy.delete()
    assertEquals(copy.path, Settled().also { qwen.importFacePhoto(Uri.fromFile(photo).toString(), it) }.await().value)
    assertArrayEquals(photo.readBytes(), copy.readBytes())
    // A URI that cannot be opened is rejected with UNREADABLE_URI.
    assertEquals("UNREADABLE_URI", Settled().also { qwen.importFacePhoto("https://example.invalid/a.jpg", it) }.await().code)
  }

  @Test fun buildFaceAvatarFitsTheMeshToThePortrait() {
    val before = Settled().also { qwen.faceStatus(it) }.await().map()
    assertEquals(false, before.getBoolean("meshLoaded"))
    assertEquals(listOf("face_landmarker.task (not downloaded)"), (before.getArray("missing") as ReadableArray).toArrayList())
    // Before the landmarker file exists, building is refused with NO_FACE_ASSETS.
    assertEquals("NO_FACE_ASSETS", build(portrait("p.png", 200, 200, 80f, 120f)).code)

    landmarkModel()
    // The tall oval is 160 high by 80 wide, so the fitted height-to-width ratio should be near
    // 2.0; the wide oval's 80/160 should give about 0.5.
    val tall = build(portrait("tall.png", 200, 200, 80f, 160f)).map()
    assertEquals(4000, tall.getInt("vertexCount"))
    assertEquals(956, tall.getArray("landmarks")!!.size())
    assertEquals(2.0, tall.getDouble("faceHeight") / tall.getDouble("faceWidth"), 0.1)
    val mesh = File(tall.getString("meshPath")!!)
    // 48000 bytes is 12 bytes for each of the 4000 vertices.
    assertEquals(48000L, mesh.length())
    val wide = build(portrait("wide.png", 200, 200, 160f, 80f)).map()
    assertEquals(0.5, wide.getDouble("faceHeight") / wide.getDouble("faceWidth"), 0.05)

    // A blank image is rejected with NO_FACE, while the status afterwards still shows the earlier
    // mesh loaded with nothing missing.
    assertEquals("NO_FACE", build(portrait("blank.png", 100, 100, 0f, 0f)).code)
    val after = Settled().also { qwen.faceStatus(it) }.await().map()
    assertEquals(listOf(true, 4000, 0), listOf(after.getBoolean("meshLoaded"), after.getInt("vertexCount"), after.getArray("missing")!!.size()))
  }

  @Test fun rigMorphsTheNeutralByWeightedDeltas() {
    // 52 shapes, each a block of 12000 little-endian floats; only element 0 of shape s is
    // non-zero, and it holds s + 1.
    val deltas = ByteBuffer.allocate(52 * 12000 * 4).order(ByteOrder.LITTLE_ENDIAN)
    for (s in 0 until 52) for (i in 0 until 12000) deltas.putFloat(if (i == 0) s + 1f else 0f)
    val file = File(files, "deltas.bin").apply { writeBytes(deltas.array()) }
    val rig = BlendshapeRigging(file.path)
    assertTrue(rig.loadDeltas())
    rig.setWeights(FloatArray(52).also { it[0] = 0.5f; it[2] = 1f })
    val out = FloatArray(12000)
    rig.morphInto(FloatArray(12000) { 10f }, out)
    // Element 0 is 10 + 0.5 * 1 (shape 0) + 1 * 3 (shape 2) = 13.5; element 1 has only zero deltas
    // and stays at 10.
    assertEquals(10f + 0.5f * 1 + 1f * 3, out[0], 1e-6f)
    assertEquals(10f, out[1], 0f)
    // A missing deltas file makes loadDeltas return false rather than throw.
    assertTrue(!BlendshapeRigging(File(files, "missing.bin").path).loadDeltas())
  }

  @Test fun meshFitterReportsUnreadableMeshAndWrongLandmarkCount() {
    val out = File(files, "fit.bin").path
    val missingMesh = MeshFitter(File(files, "none.bin").path, out).fit(FloatArray(478 * 3))
    // The error for an unreadable mesh names the path it tried.
    assertTrue(!missingMesh.success && missingMesh.errorMessage!!.contains("none.bin"))
    val canonical = File(files, "head.bin").apply { writeBytes(Host.app.assets.open("canonical_head.bin").readBytes()) }
    // 30 floats is not the expected landmark count, so fitting the real canonical mesh fails, and
    // neither failure leaves an output file.
    assertTrue(!MeshFitter(canonical.path, out).fit(FloatArray(30)).success)
    assertTrue(!File(out).exists())
  }

  private fun view(): Pair<FaceRenderViewManager, FaceRenderView> {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val manager = FaceRenderViewManager()
    val view = manager.createView(7, ThemedReactContext(context, activity), null, null, null) as FaceRenderView
    activity.setContentView(view)
    return manager to view
  }

  /**
   * The view's mesh messages are read from the crash log file; a missing file reads as empty.
   */
  private fun crashLog() = CrashLog.file(Host.app).let { if (it.exists()) it.readText() else "" }

  /**
   * Polls the condition, advancing the main looper 33 ms per round so the view's frame callbacks
   * run, and fails after 10 s of wall time.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
      Thread.sleep(5)
    }
  }

  @Test fun reloadMeshInstallsABuiltAvatarOrReportsWhyNot() {
    val (manager, view) = view()
    manager.receiveCommand(view, "reloadMesh", null)
    // With no built avatar, the reload is refused and the reason is written to the crash log.
    waitFor("the load to be rejected") { crashLog().contains("mesh load rejected: No fitted mesh") }

    landmarkModel()
    build(portrait("face.png", 120, 160, 60f, 100f)).map()
    manager.receiveCommand(view, "reloadMesh", null)
    // After a build, the same command installs the fitted 4000-vertex mesh.
    waitFor("the mesh to be installed") { crashLog().contains("mesh installed vertices=4000") }
  }

  @Test fun matrixCommandsReachTheRenderer() {
    val (manager, view) = view()
    // The renderer and its matrices are private fields, so they are read by reflection.
    val renderer = ReflectionHelpers.getField<Any>(view, "renderer")
    manager.receiveCommand(view, "setModelMatrix", JavaOnlyArray.of(*Array<Any>(16) { it.toDouble() }))
    manager.receiveCommand(view, "setViewMatrix", JavaOnlyArray.of(2.0, 3.0))
    assertArrayEquals(FloatArray(16) { it.toFloat() }, ReflectionHelpers.getField(renderer, "modelMatrix"), 0f)
    // A two-value array fills only the first two view-matrix entries and leaves the rest zero.
    assertArrayEquals(FloatArray(16).also { it[0] = 2f; it[1] = 3f }, ReflectionHelpers.getField(renderer, "viewMatrix"), 0f)
  }

  @Test fun lipSyncAndIdleFeedWeightsToTheRenderer() {
    val (manager, view) = view()
    val weights: FloatArray = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(view, "renderer"), "weights")
    val jaw = BlendshapeRigging.BLENDSHAPE_NAMES.indexOf("jawOpen")
    // The command array is 2, then 40.0, then 2 * 52 weights with jawOpen at 0.75 in both groups
    // of 52.
    val frames = JavaOnlyArray.of(2, 40.0, *Array(104) { if (it % 52 == jaw) 0.75 else 0.0 })
    manager.receiveCommand(view, "playLipSync", frames)
    waitFor("the lip-sync weights") { weights[jaw] == 0.75f }

    manager.receiveCommand(view, "stopLipSync", null)
    // Stopping returns the jaw weight to zero; autoIdle alone then moves it above zero.
    waitFor("neutral weights") { weights[jaw] == 0f }

    manager.setAutoIdle(view, true) // the autoIdle prop
    waitFor("idle motion") { weights[jaw] > 0f }
  }
}
