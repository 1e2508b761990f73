package com.zenrorio.voiceclone

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Debug
import android.os.PowerManager
import android.provider.Settings
import com.zenrorio.voiceclone.chat.ChatPipeline
import com.zenrorio.voiceclone.face.FaceAssets
import com.zenrorio.voiceclone.face.FaceLandmarker
import com.zenrorio.voiceclone.face.MeshFitter
import com.zenrorio.voiceclone.tts.QwenTtsPipeline
import com.zenrorio.voiceclone.tts.Wav
import com.zenrorio.voiceclone.tts.WhisperPipeline
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges the on-device TTS, chat, speech recognition and face pipelines to
 * React Native.
 *
 * TTS and chat share one worker thread; speech recognition and face work each
 * run on their own single worker. The TTS pipeline is loaded lazily on first
 * use and kept in memory until [release] (or module teardown) is called.
 */
class QwenInferenceModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  // --- Engine crash logger ---------------------------------------------------

  private val crashLogFile: File get() = CrashLog.file(reactContext)

  /** Appends one line to the persistent crash log. */
  private fun appendCrashLine(line: String) {
    CrashLog.append(reactContext, line)
  }

  // --- State -----------------------------------------------------------------

  private var cached: QwenTtsPipeline? = null

  private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "qwen-tts").apply {
      // Keep it just below normal priority.
      priority = Thread.NORM_PRIORITY - 1
      // Record any uncaught Throwable on this worker in the engine crash log.
      setUncaughtExceptionHandler { t, e ->
        appendCrashLine(
          "UNCAUGHT on ${t.name}: ${e.javaClass.name}: ${e.message}\n" +
            e.stackTraceToString(),
        )
      }
    }
  }

  // ASR runs on its own single worker so a long transcription never blocks
  // (and is never blocked by) speech synthesis.
  private val asrWorker: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "whisper-asr").apply {
      priority = Thread.NORM_PRIORITY - 1
      // Same contract as the TTS worker above: record the crumb.
      setUncaughtExceptionHandler { t, e ->
        appendCrashLine(
          "UNCAUGHT on ${t.name}: ${e.javaClass.name}: ${e.message}\n" +
            e.stackTraceToString(),
        )
      }
    }
  }

  // The resident chat language model, if any.
  private var chat: ChatPipeline? = null

  // Own worker for landmark detection + mesh fitting so it never waits
  // behind a synthesis or transcription job.
  private val faceWorker: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "face").apply {
      priority = Thread.NORM_PRIORITY - 1
      // Same contract as the TTS worker (see above): record the crumb.
      setUncaughtExceptionHandler { t, e ->
        appendCrashLine(
          "UNCAUGHT on ${t.name}: ${e.javaClass.name}: ${e.message}\n" +
            e.stackTraceToString(),
        )
      }
    }
  }

  /**
   * One flag per job kind: synthesis, transcription, and chat. TTS and chat have separate flags
   * but share the worker, so a chat request accepted during synthesis waits in the queue rather
   * than failing.
   */
  private val ttsBusy = AtomicBoolean(false)
  private val asrBusy = AtomicBoolean(false)
  private val chatBusy = AtomicBoolean(false)

  private val coordinator = EngineCoordinator()

  /**
   * At 200 ms the job ledger is read about five times a second while synthesis runs.
   */
  private val POLL_MS = 200L

  private val MIB = 1024.0 * 1024.0

  override fun getName(): String = "QwenInferenceModule"

  private val modelsDir: File
    get() = EngineCoordinator.ttsDir(reactContext.filesDir)

  private val asrModelsDir: File
    get() = EngineCoordinator.asrDir(reactContext.filesDir)
  private val chatModelsDir: File
    get() = EngineCoordinator.chatDir(reactContext.filesDir)

  /** Persistent job ledger read through [JobState]. */
  private val jobsDir: File
    get() = File(reactContext.filesDir, "jobs")

  /**
   * Lazily builds and caches the pipeline. It is not synchronized, so it must only be called from
   * the worker thread, as every caller here does.
   */
  private fun pipeline(): QwenTtsPipeline =
    cached ?: QwenTtsPipeline(modelsDir,
        context = reactContext, crashLogFile = crashLogFile).also { cached = it }

  /**
   * Emits a progress event to JS. Only emitted when a JS context is
   * listening.
   */
  private fun emitProgress(fraction: Double, label: String) {
    // Events are dropped, not queued, when no JS instance is active, for example after teardown.
    if (!reactContext.hasActiveReactInstance()) return
    val params = Arguments.createMap().apply {
      putDouble("progress", fraction)
      putString("label", label)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onInferenceProgress", params)
  }

  // --- Self test -------------------------------------------------------------

  /**
   * Runs the TTS pipeline's self-test on the TTS worker and resolves with its
   * report. See [QwenTtsPipeline.selfTest].
   */
  @ReactMethod
  fun runSelfTest(promise: Promise) {
    // Settles the promise at most once. If resolve itself throws, the catch block logs the error
    // but does not reject a second time.
    val settled = AtomicBoolean(false)
    worker.execute {
      try {
        val report = pipeline().selfTest { fraction, label ->
          emitProgress(fraction.toDouble(), label)
        }
        if (settled.compareAndSet(false, true)) promise.resolve(report)
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        appendCrashLine("runSelfTest threw: $msg\n" + t.stackTraceToString())
        if (settled.compareAndSet(false, true)) {
          promise.reject("SELF_TEST_ERROR", "${t.javaClass.simpleName}: $msg", t)
        }
      }
    }
  }

  /**
   * Resolves with the full persisted crash log ("" if nothing has been logged
   * yet).
   */
  @ReactMethod
  fun readCrashLog(promise: Promise) {
    // This is queued on the TTS worker, so it waits behind any running self-test, chat or
    // synthesis job.
    worker.execute {
      try {
        promise.resolve(if (crashLogFile.exists()) crashLogFile.readText() else "")
      } catch (t: Throwable) {
        promise.reject("CRASH_LOG_ERROR", t.message ?: "Could not read crash log", t)
      }
    }
  }

  @ReactMethod
  fun clearCrashLog(promise: Promise) {
    worker.execute {
      try {
        // A missing log still resolves true. A failed delete is not reported.
        if (crashLogFile.exists()) crashLogFile.delete()
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("CRASH_LOG_ERROR", t.message ?: "Could not clear crash log", t)
      }
    }
  }

  // --- Synthesis -------------------------------------------------------------

  /**
   * Args (JS object):
   * - text (required)            text to speak
   * - referenceWavPath (required) absolute path to the reference clip
   * - referenceText (required)   transcript of the reference clip
   * - language (optional)        null → none
   * - maxNewFrames (optional, default 400)
   * - seed (optional, default 0)
   * - doSample (optional, default true)
   * - topK (optional, default 50), topP (optional, default 1.0),
   *   temperature (optional, default 0.9), repetitionPenalty (optional, default 1.05)
   * - streamText (optional, default false)
   * - outputPath (required)      absolute path for the WAV result
   * - voiceName (optional)
   *
   * Resolves with { path, frames, samples, seconds, cancelled }.
   *
   * The job runs in [SynthesisService]; this polls its [JobState] until it
   * reaches a terminal state.
   */
  @ReactMethod
  fun synthesize(options: ReadableMap, promise: Promise) {
    val req: QwenTtsPipeline.Request = try {
      options.buildRequest()
    } catch (e: Exception) {
      promise.reject("BAD_REQUEST", e.message ?: "Invalid synthesis options", e)
      return
    }

    // Checked after the options parse, so a malformed request is rejected without ever taking the
    // flag. Once taken, the flag is cleared only in the worker's finally block.
    if (!ttsBusy.compareAndSet(false, true)) {
      promise.reject("BUSY", "A synthesis job is already running")
      return
    }

    worker.execute {
      try {
        emitProgress(0.0, "Loading model")
        val voiceName = options.getString("voiceName").orEmpty()
        val result = runInService(req, promise, voiceName) ?: return@execute
        Arguments.createMap().apply {
          putString("path", req.outputFile?.absolutePath)
          putInt("frames", result.frames)
          putInt("samples", result.samples)
          putDouble("seconds", result.seconds.toDouble())
          putBoolean("cancelled", result.cancelled)
        }.also { promise.resolve(it) }
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        appendCrashLine("synthesize threw: $msg\n" + t.stackTraceToString())
        promise.reject("INFERENCE_ERROR", "${t.javaClass.simpleName}: $msg", t)
      } finally {
        ttsBusy.set(false)
      }
    }
  }

  private fun runInService(
    req: QwenTtsPipeline.Request,
    promise: Promise,
    voiceName: String,
  ): QwenTtsPipeline.Result? {
    val output = req.outputFile ?: throw IllegalArgumentException("outputFile is required")
    val id = jobId()
    val job = SynthesisService.JobRequest(
      id = id, text = req.text,
      referenceWavPath = req.referenceWav.absolutePath,
      referenceText = req.referenceText, outputFile = output,
      language = req.language, maxNewFrames = req.maxNewFrames,
      seed = req.seed, voiceName = voiceName,
      temperature = req.temperature, streamText = req.streamText,
    )
    // Clears the previous job's entry first. Otherwise the first poll could read an old Done or
    // Failed state and report it for this new job.
    JobState.clear(jobsDir)
    SynthesisService.start(reactContext, job)

    // ttsBusy stays true until synthesize's finally block runs after this returns. So the loop
    // only ends by returning a terminal state or by throwing on Failed. Running and unknown states
    // keep it polling every POLL_MS.
    while (ttsBusy.get()) {
      Thread.sleep(POLL_MS)
      when (val s = JobState.read(jobsDir)) {
        is JobState.Running -> emitProgress(s.progress.toDouble(), s.label)
        is JobState.Done ->
          return QwenTtsPipeline.Result(s.frames, s.samples, s.seconds)
        is JobState.Cancelled ->
          return QwenTtsPipeline.Result(s.frames, s.samples, s.seconds, cancelled = true)
        is JobState.Failed -> throw IllegalStateException(s.error)
        else -> Unit
      }
    }
    return null
  }

  /**
   * Millisecond-based. Two jobs started in the same millisecond would share an id, which ttsBusy
   * rules out for synthesis.
   */
  private fun jobId(): String = "job_${System.currentTimeMillis()}"

  /**
   * Generates free-form text with the on-device language model.
   *
   * Args (JS object):
   * - prompt (required)
   * - maxTokens (optional, default 160)
   * - temperature (optional, default 0.6)
   * - topK (optional, default 20), topP (optional, default 0.95)
   * - seed (optional, default 0)
   *
   * Streams the text so far to `onChatToken` ({ text }) as it is decoded, and
   * resolves with { text, tokens, promptTokens, seconds, truncated }.
   */
  @ReactMethod
  fun chatGenerate(options: ReadableMap, promise: Promise) {
    val prompt = options.getString("prompt")
    if (prompt.isNullOrBlank()) {
      promise.reject("BAD_REQUEST", "prompt is required")
      return
    }
    if (!chatBusy.compareAndSet(false, true)) {
      promise.reject("BUSY", "Another inference job is already running")
      return
    }
    worker.execute {
      var pipe: ChatPipeline? = null
      try {
        SynthesisService.hold(reactContext, "Generating reply", "Loading language model")
        // Other engines give up their resources before the chat model loads.
        coordinator.admit(EngineCoordinator.Engine.CHAT) { releaseEngine(it) }
        pipe = ChatPipeline(chatModelsDir, cpuThreads())
        val maxTokens = if (options.hasKey("maxTokens")) options.getInt("maxTokens") else ChatPipeline.DEFAULT_MAX_TOKENS
        var lastEmittedLength = 0
        val result = pipe.generate(
          prompt = prompt,
          maxTokens = maxTokens,
          temperature = if (options.hasKey("temperature")) options.getDouble("temperature") else ChatPipeline.DEFAULT_TEMPERATURE,
          topK = if (options.hasKey("topK")) options.getInt("topK") else ChatPipeline.DEFAULT_TOP_K,
          topP = if (options.hasKey("topP")) options.getDouble("topP") else ChatPipeline.DEFAULT_TOP_P,
          seed = if (options.hasKey("seed")) options.getDouble("seed").toLong() else 0L,
        ) { _, textSoFar ->
          emitChatToken(textSoFar)
          // Update the notification every 64 characters rather than on every
          // token; the JS side streams each token regardless.
          if (textSoFar.length - lastEmittedLength >= 64) {
            // Remembers the length at the last update. A notification goes out only after at least
            // 64 more characters, e.g. at 64, 128 and so on.
            lastEmittedLength = textSoFar.length
            SynthesisService.update(
              reactContext,
              -1f,
              "Writing reply — ${textSoFar.length} characters",
            )
          }
        }
        Arguments.createMap().apply {
          putString("text", result.text)
          putInt("tokens", result.tokens)
          putInt("promptTokens", result.promptTokens)
          putDouble("seconds", result.seconds.toDouble())
          putBoolean("truncated", result.truncated)
        }.also { promise.resolve(it) }
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        appendCrashLine("chatGenerate threw: $msg\n" + t.stackTraceToString())
        promise.reject("CHAT_ERROR", "${t.javaClass.simpleName}: $msg", t)
      } finally {
        // The chat pipeline is built per request and always closed here, on success, failure or
        // rejection. Its coordinator slot is then freed so another engine may load.
        runCatching { pipe?.close() }
        coordinator.evict(EngineCoordinator.Engine.CHAT)
        chatBusy.set(false)
        SynthesisService.release(reactContext)
      }
    }
  }

  /**
   * Closes another engine's resources so a new engine can load. A no-op for
   * engines that are not resident, and for ASR and face, which hold nothing
   * here.
   */
  private fun releaseEngine(engine: EngineCoordinator.Engine) {
    when (engine) {
      EngineCoordinator.Engine.TTS -> {
        runCatching { cached?.close() }
        cached = null
      }
      EngineCoordinator.Engine.CHAT -> {
        runCatching { chat?.close() }
        chat = null
      }
      // Nothing to close for these.
      EngineCoordinator.Engine.ASR, EngineCoordinator.Engine.FACE -> {}
    }
  }

  /**
   * Half the cores, but at least 2. For example, 8 cores give 4 threads and 2 cores give 2.
   */
  private fun cpuThreads(): Int =
    maxOf(2, Runtime.getRuntime().availableProcessors() / 2)

  private fun emitChatToken(text: String) {
    if (!reactContext.hasActiveReactInstance()) return
    val params = Arguments.createMap().apply { putString("text", text) }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onChatToken", params)
  }

  /**
   * Transcribes a user recording with on-device Whisper.
   *
   * Args (JS object):
   * - wavPath (required)  absolute path to a WAV recording
   * - maxTokens (optional, default 180)
   *
   * Resolves with { text, language, tokens, seconds }.
   */
  @ReactMethod
  fun transcribe(options: ReadableMap, promise: Promise) {
    val path = options.getString("wavPath")
    if (path.isNullOrBlank()) {
      promise.reject("BAD_REQUEST", "wavPath is required")
      return
    }
    val wav = File(path)
    if (!wav.isFile) {
      promise.reject("NOT_FOUND", "No recording at $path")
      return
    }
    if (!asrBusy.compareAndSet(false, true)) {
      promise.reject("BUSY", "A transcription is already running")
      return
    }
    asrWorker.execute {
      var pipe: WhisperPipeline? = null
      try {
        SynthesisService.hold(reactContext, "Transcribing", "Loading speech recognition")
        pipe = WhisperPipeline(asrModelsDir, reactContext)
        val missing = pipe.missingFiles()
        // An early return still reaches the finally block below, which closes the pipeline, clears
        // asrBusy and releases the service hold.
        if (missing.isNotEmpty()) {
          promise.reject("ASR_MISSING", "Whisper models are not downloaded: ${missing.joinToString(", ")}")
          return@execute
        }
        val maxTokens = if (options.hasKey("maxTokens")) options.getInt("maxTokens") else WhisperPipeline.DEFAULT_MAX_TOKENS
        val result = pipe.transcribe(wav, maxTokens) { fraction, label ->
          emitProgress(fraction.toDouble(), label)
          SynthesisService.update(reactContext, fraction, label)
        }
        Arguments.createMap().apply {
          putString("text", result.text)
          result.language?.let { putString("language", it) }
          putInt("tokens", result.tokens)
          putDouble("seconds", result.seconds.toDouble())
        }.also { promise.resolve(it) }
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        appendCrashLine("transcribe threw: $msg\n" + t.stackTraceToString())
        promise.reject("ASR_ERROR", "${t.javaClass.simpleName}: $msg", t)
      } finally {
        // Runs in every outcome, so a failed or rejected transcription never leaves asrBusy set or
        // the service held.
        pipe?.close()
        asrBusy.set(false)
        SynthesisService.release(reactContext)
      }
    }
  }

  // --- Face / avatar ---------------------------------------------------------

  /**
   * Runs the face landmarker on a photo and fits the canonical head mesh to
   * it, writing `fitted_mesh.bin`.
   *
   * Args (JS object):
   * - photoPath (required) absolute path to a portrait photo
   *
   * Resolves with { vertexCount, faceWidth, faceHeight, meshPath, landmarkMs,
   * imageWidth, imageHeight, landmarks }.
   *
   * Rejects with NO_FACE_ASSETS when the landmark model or the canonical
   * mesh is missing.
   */
  @ReactMethod
  fun buildFaceAvatar(options: ReadableMap, promise: Promise) {
    val photoPath = options.getString("photoPath")
    if (photoPath.isNullOrBlank()) {
      promise.reject("NO_PHOTO", "A photo path is required")
      return
    }
    // There is no busy flag for face work. The single face worker runs avatar builds, imports,
    // status checks and envelopes one after another.
    faceWorker.execute {
      var lm: FaceLandmarker? = null
      try {
        val visionDir = EngineCoordinator.faceDir(reactContext.filesDir)
        val avatarDir = EngineCoordinator.avatarDir(reactContext.filesDir)
        avatarDir.mkdirs()

        // Always (re)stage the bundled assets into the app's private dir
        // before checking for them.
        val stageErrors = FaceAssets.stage(reactContext, visionDir)
        if (stageErrors.isNotEmpty()) {
          promise.reject("ASSET_STAGING_FAILED", stageErrors.joinToString("; "))
          return@execute
        }

        val missing = FaceAssets.missing(visionDir)
        if (missing.isNotEmpty()) {
          promise.reject(
            "NO_FACE_ASSETS", missing.joinToString("; "),
          )
          return@execute
        }

        lm = FaceLandmarker(
          context = reactContext,
          modelPath = File(visionDir, "face_landmarker.task").absolutePath,
          outputMode = FaceLandmarker.OutputMode.ABSOLUTE_CENTIMETRES,
        )
        if (!lm.isAvailable()) {
          promise.reject(
            "NO_LANDMARK_MODEL",
            lm.initError ?: "face_landmarker.task is not present in internal storage",
          )
          return@execute
        }

        val bitmap = BitmapFactory.decodeFile(photoPath)
          ?: run {
            promise.reject("BAD_PHOTO", "Could not decode the image at $photoPath")
            return@execute
          }
        val landmarks = lm.landmarkBitMap(bitmap)
        if (landmarks == null) {
          promise.reject("NO_FACE", "No face found. Try a photo facing the camera in even light.")
          return@execute
        }

        // Checked only after landmarking, so a photo with no face is reported as NO_FACE even when
        // this file is also absent.
        val canonical = File(visionDir, "canonical_head.bin")
        if (!canonical.exists()) {
          promise.reject(
            "NO_CANONICAL_MESH",
            "canonical_head.bin is not present in internal storage. The vision model bundle is incomplete.",
          )
          return@execute
        }
        val fitter = MeshFitter(
          canonicalMeshPath = canonical.absolutePath,
          outputPath = File(avatarDir, "fitted_mesh.bin").absolutePath,
        )
        val fit = fitter.fit(landmarks)
        if (!fit.success) {
          promise.reject("FIT_FAILED", fit.errorMessage ?: "Mesh fitting failed")
          return@execute
        }

        Arguments.createMap().apply {
          putInt("vertexCount", fit.vertexCount)
          putDouble("faceWidth", fit.faceWidth.toDouble())
          putDouble("faceHeight", fit.faceHeight.toDouble())
          putString("meshPath", File(avatarDir, "fitted_mesh.bin").absolutePath)
          putInt("landmarkMs", lm.getLastInferenceMs())
          putInt("imageWidth", bitmap.width)
          putInt("imageHeight", bitmap.height)
          // (x, y) of each of the 478 landmarks.
          val pts = Arguments.createArray()
          // The landmark array holds three values per point, so it must have at least 1434
          // entries. Only x and y are sent, so the JS array has 956 numbers.
          for (i in 0 until FaceLandmarker.NUM_LANDMARKS) {
            pts.pushDouble(landmarks[i * 3].toDouble())
            pts.pushDouble(landmarks[i * 3 + 1].toDouble())
          }
          putArray("landmarks", pts)
        }.also { promise.resolve(it) }
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        appendCrashLine("buildFaceAvatar threw: $msg\n" + t.stackTraceToString())
        promise.reject("FACE_ERROR", "${t.javaClass.simpleName}: $msg", t)
      } finally {
        // Closes the landmarker on every path, including each early rejection after it was
        // created.
        lm?.close()
      }
    }
  }

  /**
   * Copies a photo the user picked into the app's private dir as
   * `face_portrait.jpg` in the avatar dir, so it stays readable regardless of
   * where the original file lives or whether it still exists.
   *
   * Resolves with the absolute path to the copied file.
   */
  @ReactMethod
  fun importFacePhoto(uri: String, promise: Promise) {
    if (uri.isBlank()) {
      promise.reject("NO_URI", "An image URI is required")
      return
    }
    faceWorker.execute {
      try {
        val dstDir = EngineCoordinator.avatarDir(reactContext.filesDir)
        dstDir.mkdirs()
        val out = File(dstDir, "face_portrait.jpg")

        // A content:// URI (the normal Android gallery picker result) must be
        // read through ContentResolver — java.io.File can't open one at all.
        // A local file: URI/path is read directly instead. A plain path with
        // no scheme at all is still accepted defensively.
        val parsed = Uri.parse(uri)
        // A scheme other than content, file or none is rejected before any file is opened.
        val input: InputStream? = when (parsed.scheme) {
          "content" ->
            reactContext.contentResolver.openInputStream(parsed)
          "file" ->
            File(parsed.path ?: uri.removePrefix("file://")).inputStream()
          null ->
            File(uri).inputStream()
          else -> {
            promise.reject("UNREADABLE_URI", "Cannot read an image at a '${parsed.scheme}:' URI: $uri")
            return@execute
          }
        }
        if (input == null) {
          promise.reject(
            "UNREADABLE_URI",
            "The photo could not be opened. It may have been deleted from the gallery since it was picked.",
          )
          return@execute
        }
        // Both streams are closed even if the copy fails. 64 KiB is the copy buffer size.
        input.use { ins -> out.outputStream().use { os -> ins.copyTo(os, 65536) } }
        // A zero-byte copy is deleted, so faceStatus never reports an empty portrait as present.
        if (out.length() == 0L) {
          out.delete()
          promise.reject("EMPTY_PHOTO", "The picked photo was empty")
          return@execute
        }
        promise.resolve(out.absolutePath)
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        appendCrashLine("importFacePhoto threw: $msg\n" + t.stackTraceToString())
        promise.reject("IMPORT_FAILED", "${t.javaClass.simpleName}: $msg", t)
      }
    }
  }

  /**
   * Reports which face-pipeline assets are missing from internal storage,
   * whether a fitted mesh already exists, and the imported portrait's path.
   */
  @ReactMethod
  fun faceStatus(promise: Promise) {
    faceWorker.execute {
      try {
        val visionDir = EngineCoordinator.faceDir(reactContext.filesDir)
        val avatarDir = EngineCoordinator.avatarDir(reactContext.filesDir)
        // Same unconditional re-stage as buildFaceAvatar, so bundled assets
        // are not reported missing before they have been staged.
        val stageErrors = FaceAssets.stage(reactContext, visionDir)
        val missing = FaceAssets.missing(visionDir)
        val mesh = File(avatarDir, "fitted_mesh.bin")
        // An empty mesh file counts as no mesh.
        val hasMesh = mesh.exists() && mesh.length() > 0L
        // Written by importFacePhoto.
        val portrait = File(avatarDir, "face_portrait.jpg")
        Arguments.createMap().apply {
          // Staging errors are reported together with missing assets, not as a rejection, so the
          // status call still resolves.
          putArray("missing", Arguments.fromList(missing + stageErrors))
          putBoolean("meshLoaded", hasMesh)
          // Counts 12 bytes per vertex. A 5736-byte mesh reports 478.
          if (hasMesh) putInt("vertexCount", (mesh.length() / 12).toInt())
          putString("meshPath", mesh.absolutePath)
          putString(
            "portraitPath",
            if (portrait.exists() && portrait.length() > 0L) portrait.absolutePath else "",
          )
        }.also { promise.resolve(it) }
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        promise.reject("FACE_STATUS_FAILED", "${t.javaClass.simpleName}: $msg", t)
      }
    }
  }

  /**
   * The WAV's energy envelope over windows of [windowMs] (clamped to
   * 5–500 ms), computed natively in one pass (see [Wav.energyEnvelope]).
   *
   * Rejects with WAV_MISSING when no file exists at [path].
   */
  @ReactMethod
  fun wavEnergyEnvelope(path: String, windowMs: Double, promise: Promise) {
    // This shares the face worker, so an envelope request waits behind any avatar build in
    // progress.
    faceWorker.execute {
      try {
        val wav = File(path)
        if (!wav.exists()) {
          promise.reject("WAV_MISSING", "No WAV at $path")
          return@execute
        }
        // Truncates, then clamps to 5–500 ms. For example, 2.0 becomes 5, 12.9 becomes 12, and 900
        // becomes 500.
        val window = windowMs.toInt().coerceIn(5, 500)
        val samples = Wav.readMonoFloat24k(wav)
        val env = Wav.energyEnvelope(samples, window)
        val out = Arguments.createArray()
        for (v in env) out.pushDouble(v.toDouble())
        promise.resolve(out)
      } catch (t: Throwable) {
        val msg = t.message ?: t.javaClass.simpleName
        promise.reject("WAV_ENVELOPE_FAILED", "${t.javaClass.simpleName}: $msg", t)
      }
    }
  }

  // --- System monitor (CPU + memory) ------------------------------------------
  //
  // Cheap /proc reads and ActivityManager queries.

  private val prevCpuSample = AtomicReference<Pair<Pair<Long, Long>, Long>?>(null)
  /**
   * Every percentage scales with this constant. If the device ticks at another rate, the results
   * are off by that ratio.
   */
  private val CLK_TCK = 100L // assumed sysconf(_SC_CLK_TCK)

  /** Resolves with [cpuPercent], or rejects when no sample is available yet. */
  @ReactMethod
  fun cpuLoad(promise: Promise) {
    val pct = cpuPercent()
    if (pct == null) {
      promise.reject("NO_CPU_STAT", "/proc/stat is not readable on this device")
      return
    }
    promise.resolve(pct)
  }

  /**
   * Percent of one core's worth of CPU this process used since the previous
   * sample (up to 100 per core), read from /proc/self/stat, which needs no
   * privileges.
   *
   * The first call only establishes the baseline: it returns null rather
   * than a fabricated 0%.
   */
  private fun cpuPercent(): Int? {
    val (utime, stime) = try {
      // Format after the last ')' (the comm field can itself contain spaces
      // and parens, which would shift every field index below if we split
      // from the front). The tokens after ')' start at field 3 (state), so
      // utime (field 14 in the file) is at index 11 and stime at index 12.
      val tail = File("/proc/self/stat").readText().trim()
        .substringAfterLast(')')
        .trim()
        .split(Regex("\\s+"))
      // A short or non-numeric field list returns null before the baseline is touched, so the next
      // good read still compares against the last good one.
      val u = tail.getOrNull(11)?.toLongOrNull() ?: return null
      val s = tail.getOrNull(12)?.toLongOrNull() ?: return null
      u to s
    } catch (_: Exception) {
      return null
    }
    val now = System.currentTimeMillis()
    // getAndSet stores the new sample before the delta is taken, so every caller (cpuLoad and
    // systemStats alike) moves the shared baseline. Two callers polling in turn each measure only
    // the time since the other's last call. The very first call has no previous sample and returns
    // null.
    val prev = prevCpuSample.getAndSet(Pair(Pair(utime, stime), now)) ?: return null
    val (prevCpu, tSample) = prev
    val (prevU, prevS) = prevCpu
    val deltaCpuTicks = (utime - prevU) + (stime - prevS)
    val deltaWallMs = now - tSample
    // A zero or backwards wall-clock step, or a CPU counter lower than the previous sample, yields
    // null rather than a negative or infinite percentage. The new sample is still kept as the
    // baseline.
    if (deltaWallMs <= 0L || deltaCpuTicks < 0L) return null
    // Ticks to milliseconds at CLK_TCK per second. For example, 50 ticks over a 1000 ms window
    // give 500 ms of CPU, which is 50%.
    val cpuMs = deltaCpuTicks * 1000L / CLK_TCK
    // Per core: 0 = idle, 100 = one core fully busy, > 100 possible when
    // several threads ran at once during the sample window.
    val pct = (cpuMs.toDouble() / deltaWallMs * 100.0).toInt()
    // Capped at 100 per core. On 8 cores the result lies in 0..800.
    return pct.coerceIn(0, Runtime.getRuntime().availableProcessors() * 100)
  }

  /**
   * One sample of process + system health:
   * - cpuPercent: absent when no sample is available (see [cpuPercent])
   * - heapUsedMb / heapMaxMb: this process's Java heap
   * - appPssMb: this process's proportional set size, which also counts
   *   native memory outside the Java heap
   * - sysTotalMb / sysAvailMb / lowMemory: device-wide
   * - serviceRunning: whether the synthesis service has an active job
   */
  @ReactMethod
  fun systemStats(promise: Promise) {
    try {
      Arguments.createMap().apply {
        // Omitted, not zero, when cpuPercent has no value. This call also moves the CPU baseline
        // used by cpuLoad.
        cpuPercent()?.let { putInt("cpuPercent", it) }
        val rt = Runtime.getRuntime()
        putDouble("heapUsedMb", (rt.totalMemory() - rt.freeMemory()) / MIB)
        putDouble("heapMaxMb", rt.maxMemory() / MIB)
        // getPss() is this process's PSS in kB.
        putDouble("appPssMb", Debug.getPss() / 1024.0)
        val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (am != null) {
          val mi = ActivityManager.MemoryInfo()
          am.getMemoryInfo(mi)
          putDouble("sysTotalMb", mi.totalMem / MIB)
          putDouble("sysAvailMb", mi.availMem / MIB)
          putBoolean("lowMemory", mi.lowMemory)
        }
        putBoolean("serviceRunning", SynthesisService.activeJobId != null)
      }.also { promise.resolve(it) }
    } catch (t: Throwable) {
      promise.reject("STATS_ERROR", t.message ?: "Could not read system stats", t)
    }
  }

  // --- Background synthesis ---------------------------------------------------

  /**
   * The current job ledger entry, or null when there is none. This is also
   * how a finished background job's result reaches a UI that wasn't alive
   * when it completed.
   */
  @ReactMethod
  fun currentJob(promise: Promise) {
    try {
      val state = JobState.read(jobsDir)
      if (state == null) {
        promise.resolve(null)
        return
      }
      Arguments.createMap().apply {
        // Every ledger state carries an id. Only the state-specific fields differ below.
        putString("id", state.id)
        when (state) {
          is JobState.Running -> {
            putString("state", "running")
            putDouble("progress", state.progress.toDouble())
            putString("label", state.label)
            putDouble("generatedSeconds", state.generatedSeconds)
          }
          is JobState.Done -> {
            putString("state", "done")
            putString("path", state.path)
            putInt("frames", state.frames)
            putInt("samples", state.samples)
            putDouble("seconds", state.seconds.toDouble())
            putString("text", state.text)
            putString("voiceName", state.voiceName)
          }
          is JobState.Cancelled -> {
            putString("state", "cancelled")
            putString("path", state.path)
            putInt("frames", state.frames)
            putInt("samples", state.samples)
            putDouble("seconds", state.seconds.toDouble())
            putString("text", state.text)
            putString("voiceName", state.voiceName)
          }
          is JobState.Failed -> {
            putString("state", "failed")
            putString("error", state.error)
          }
        }
      }.also { promise.resolve(it) }
    } catch (t: Throwable) {
      promise.reject("JOB_READ_ERROR", t.message ?: "Could not read job state", t)
    }
  }

  /**
   * A snapshot of the in-flight synthesis preview, for playback.
   *
   * Copies the live preview WAV in the cache dir to a sibling file and
   * resolves with { path, seconds }. Resolves `null` when nothing has been
   * written yet.
   */
  @ReactMethod
  fun previewSoFar(promise: Promise) {
    try {
      val live = File(reactContext.cacheDir, "tts_preview.wav")
      // The first 44 bytes are treated as the WAV header. A file of 44 bytes or less counts as
      // "nothing written yet".
      val dataBytes = live.length() - 44L
      if (!live.isFile || dataBytes <= 0L) {
        promise.resolve(null)
        return
      }
      // A snapshot, not the live file, so the player reads a file that
      // doesn't change underneath it.
      val snapshot = File(reactContext.cacheDir, PREVIEW_SNAPSHOT)
      live.copyTo(snapshot, overwrite = true)
      Arguments.createMap().apply {
        putString("path", snapshot.absolutePath)
        // Reads the data as 2 bytes per sample at 24000 samples per second. For example, 48044
        // bytes give 48000 data bytes, which is 24000 samples, or 1.0 s.
        putDouble("seconds", (dataBytes / 2.0) / QwenTtsPipeline.SAMPLE_RATE)
      }.also { promise.resolve(it) }
    } catch (t: Throwable) {
      promise.reject("E_PREVIEW", "Could not prepare a preview: ${t.message}", t)
    }
  }

  /** Path to the in-flight preview WAV, or null when nothing is being written. */
  @ReactMethod
  fun getPreviewPath(promise: Promise) {
    try {
      val live = File(reactContext.cacheDir, "tts_preview.wav")
      // Same 44-byte header rule as previewSoFar, so both calls agree on when a preview exists.
      if (!live.isFile || (live.length() - 44L) <= 0L) {
        promise.resolve(null)
      } else {
        promise.resolve(live.absolutePath)
      }
    } catch (t: Throwable) {
      promise.reject("E_PREVIEW_PATH", t.message ?: "could not read preview path", t)
    }
  }

  // --- Diagnostics ---------------------------------------------------------

  @ReactMethod
  fun readLogcat(maxLines: Double, promise: Promise) {
    try {
      promise.resolve(Logcat.dump(maxLines.toInt()))
    } catch (t: Throwable) {
      promise.reject("LOGCAT_ERROR", t.message ?: "Could not read logcat", t)
    }
  }

  /** Past process exits as collected by [ProcessExitLog]. */
  @ReactMethod
  fun readProcessExits(promise: Promise) {
    try {
      val exits = ProcessExitLog.collect(reactContext)
      val arr = Arguments.createArray()
      for (e in exits) {
        arr.pushMap(
          Arguments.createMap().apply {
            // The bridge maps have no long type, so millisecond timestamps and kB sizes go out as
            // doubles.
            putDouble("timestamp", e.timestamp.toDouble())
            putString("reason", ProcessExitLog.reasonName(e.reason))
            putInt("status", e.status)
            putString("description", e.description)
            putDouble("pssKb", e.pssKb.toDouble())
            putDouble("rssKb", e.rssKb.toDouble())
            putInt("importance", e.importance)
            putString("trace", e.trace)
            putBoolean("crash", ProcessExitLog.isCrash(e.reason))
            putBoolean("interesting", ProcessExitLog.isInteresting(e.reason))
          },
        )
      }
      promise.resolve(arr)
    } catch (t: Throwable) {
      promise.reject("PROCESS_EXIT_ERROR", t.message ?: "Could not read process exits", t)
    }
  }

  // --- Background survival ----------------------------------------------------

  /**
   * Whether the app is exempt from battery optimizations, plus whether a job
   * is currently in flight.
   */
  @ReactMethod
  fun backgroundStatus(promise: Promise) {
    try {
      val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
      // Without a PowerManager, the app is reported as already exempt.
      val ignoring = pm?.isIgnoringBatteryOptimizations(reactContext.packageName) ?: true
      Arguments.createMap().apply {
        putBoolean("ignoringBatteryOptimizations", ignoring)
        putBoolean("serviceRunning", SynthesisService.activeJobId != null)
      }.also { promise.resolve(it) }
    } catch (t: Throwable) {
      promise.reject("BACKGROUND_STATUS_ERROR", t.message ?: "Could not read power status", t)
    }
  }

  /**
   * Opens the system dialog asking for the battery-optimization exemption,
   * unless the app already has it.
   */
  @ReactMethod
  fun requestIgnoreBatteryOptimizations(promise: Promise) {
    try {
      val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
      if (pm?.isIgnoringBatteryOptimizations(reactContext.packageName) == true) {
        promise.resolve(true)
        return
      }
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
        data = Uri.parse("package:${reactContext.packageName}")
        // Needed because this Context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("BATTERY_INTENT_ERROR", t.message ?: "Could not open the battery settings", t)
    }
  }

  /**
   * Closes the TTS and chat pipelines; any future synthesis reloads them on
   * demand.
   */
  @ReactMethod
  fun release(promise: Promise) {
    // Runs on the worker, so it never closes a pipeline while a queued self-test or synthesis is
    // still using it.
    worker.execute {
      cached?.close()
      cached = null
      chat?.close()
      chat = null
      coordinator.evict(EngineCoordinator.Engine.TTS)
      coordinator.evict(EngineCoordinator.Engine.CHAT)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    try {
      SynthesisService.cancel(reactContext)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("CANCEL_ERROR", t.message ?: "Could not cancel", t)
    }
  }

  // Required by NativeEventEmitter; progress is delivered via DeviceEventEmitter.
  @ReactMethod fun addListener(eventName: String) {}
  /**
   * No-op bridge stubs. Events go out whether or not JS has subscribed.
   */
  @ReactMethod fun removeListeners(count: Int) {}

  override fun invalidate() {
    // Queued before shutdown. shutdown() still runs tasks already queued, so the close happens
    // after any job in progress.
    worker.execute {
      cached?.close()
      cached = null
    }
    worker.shutdown()
    super.invalidate()
  }

  /**
   * A missing, null or empty value all throw. synthesize turns this into BAD_REQUEST.
   */
  private fun ReadableMap.requiredString(key: String): String =
    getString(key)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing required option '$key'")

  private fun ReadableMap.buildRequest(): QwenTtsPipeline.Request = QwenTtsPipeline.Request(
      text = requiredString("text"),
      referenceWav = File(requiredString("referenceWavPath")),
      referenceText = requiredString("referenceText"),
      language = if (hasKey("language") && !isNull("language")) getString("language") else null,
      maxNewFrames = intOr("maxNewFrames", QwenTtsPipeline.DEFAULT_MAX_FRAMES),
      seed = intOr("seed", 0).toLong(),
      doSample = boolOr("doSample", true),
      topK = intOr("topK", 50),
      topP = doubleOr("topP", 1.0),
      temperature = doubleOr("temperature", 0.9),
      repetitionPenalty = doubleOr("repetitionPenalty", 1.05),
      streamText = boolOr("streamText", false),
      outputFile = File(requiredString("outputPath")),
  )

  /**
   * A key present with a null value falls back to the default, just like an absent key.
   */
  private fun ReadableMap.intOr(key: String, dflt: Int): Int =
    if (hasKey(key) && !isNull(key)) getInt(key) else dflt

  private fun ReadableMap.boolOr(key: String, dflt: Boolean): Boolean =
    if (hasKey(key) && !isNull(key)) getBoolean(key) else dflt

  private fun ReadableMap.doubleOr(key: String, dflt: Double): Double =
    if (hasKey(key) && !isNull(key)) getDouble(key) else dflt
}

/**
 * Private to this file, and not visible to the rest of the package.
 */
private const val PREVIEW_SNAPSHOT = "tts_preview_playback.wav"
