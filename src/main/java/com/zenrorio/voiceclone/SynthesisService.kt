/*
 * Runs speech synthesis jobs on a background thread inside a foreground service, and keeps that
 * service alive while other work holds it. Callers use only the companion: start sends a
 * SYNTHESIZE intent, hold and release send HOLD and RELEASE, cancel sets a flag the pipeline
 * reads, and update replaces the one notification. onStartCommand turns each intent into a
 * foreground notification, a change to the hold count or a worker thread. The worker records
 * Running, then Done, Cancelled or Failed in the JobState ledger. The service stops itself only
 * once no hold is outstanding and no job is active.
 */
package com.zenrorio.voiceclone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenrorio.voiceclone.tts.QwenTtsPipeline
import java.io.File
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's foreground service. It runs synthesis jobs off the main thread, so a take goes on
 * while the app is in the background, recording each job in the [JobState] ledger under
 * `filesDir/jobs`; and it keeps its notification up while a chat reply or a transcription runs
 * ([hold] / [update] / [release]).
 */
class SynthesisService : Service() {

  /**
   * HOLD requests not yet matched by a RELEASE. It is read and changed only on the main thread, in
   * onStartCommand and in the stopWhenIdle that run posts to the main executor.
   */
  private var holds = 0

  /**
   * The service is only started, never bound.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * An intent with no action or an unknown action does nothing. START_NOT_STICKY keeps the system
   * from recreating the service after it is killed, so a lost job stays at its last ledger entry.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_SYNTHESIZE -> {
        // The service goes foreground before anything else, since it was started with
        // startForegroundService. activeJobId is set before the thread starts, so a RELEASE
        // arriving meanwhile cannot stop the service. The cancel flag is reset so a cancel aimed
        // at an earlier job does not end this one.
        @Suppress("DEPRECATION")
        val job = intent.getSerializableExtra(EXTRA_JOB) as JobRequest
        goForeground(this, "Synthesizing", "Loading model")
        activeJobId = job.id
        cancelRequested.set(false)
        Thread({ run(job) }, "synthesis-service").apply { priority = Thread.NORM_PRIORITY - 1 }.start()
      }
      ACTION_HOLD -> {
        // Each hold also replaces the notification's title and text. Missing extras become empty
        // strings.
        holds++
        goForeground(this, intent.getStringExtra(EXTRA_TITLE).orEmpty(), intent.getStringExtra(EXTRA_TEXT).orEmpty())
      }
      ACTION_RELEASE -> {
        // Clamped at zero, so an unmatched release cannot leave the count negative and block a
        // later stop.
        holds = maxOf(0, holds - 1)
        stopWhenIdle()
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Runs on the worker thread. The pipeline is built before the try so that finally can close it.
   * Whatever happens inside the try, exactly one final state is written after it.
   */
  private fun run(job: JobRequest) {
    val jobsDir = File(filesDir, "jobs")
    val preview = File(cacheDir, "tts_preview.wav")
    val pipeline = QwenTtsPipeline(EngineCoordinator.ttsDir(filesDir), context = this, crashLogFile = CrashLog.file(this))
    val state = try {
      // The job shows up in the ledger at once. If this write throws, the job ends as Failed.
      JobState.write(jobsDir, JobState.Running(job.id, 0f, "Loading model", 0.0))
      val request = QwenTtsPipeline.Request(
        text = job.text, referenceWav = File(job.referenceWavPath), referenceText = job.referenceText,
        language = job.language, maxNewFrames = job.maxNewFrames, seed = job.seed,
        temperature = job.temperature, streamText = job.streamText,
        outputFile = job.outputFile, previewFile = preview,
      )
      // maxOf turns a missing or header-only preview (length 0 or 44) into 0 seconds instead of a
      // negative value. For example, 48,044 bytes gives 48,000 / 2 = 24,000 samples, which is then
      // divided by SAMPLE_RATE.
      val result = pipeline.synthesize(
        request,
        onProgress = { fraction, label ->
          // The preview holds the audio generated so far: 2 bytes a sample after its 44-byte header.
          val generated = maxOf(0L, preview.length() - 44L) / 2.0 / QwenTtsPipeline.SAMPLE_RATE
          JobState.write(jobsDir, JobState.Running(job.id, fraction, label, generated))
          update(this, fraction, label)
        },
        isCancelled = { cancelRequested.get() },
      )
      // A cancelled take is recorded against the same output file as a finished one.
      val path = job.outputFile.absolutePath
      if (result.cancelled) {
        JobState.Cancelled(job.id, path, result.frames, result.samples, result.seconds, job.text, job.voiceName)
      } else {
        JobState.Done(job.id, path, result.frames, result.samples, result.seconds, job.text, job.voiceName)
      }
    } catch (t: Throwable) {
      // Catching Throwable also turns Errors into a Failed entry. The crash log keeps the full
      // stack, while the ledger keeps only the short class name and the message, or an empty
      // string when there is none.
      CrashLog.append(this, "SynthesisService job ${job.id} failed: ${t.javaClass.name}: ${t.message}\n" + t.stackTraceToString())
      JobState.Failed(job.id, "${t.javaClass.simpleName}: ${t.message ?: ""}")
    } finally {
      // A failure while closing cannot replace the job's outcome.
      runCatching { pipeline.close() }
    }
    // If this write fails, the error is dropped so that the job is still cleared and the service
    // can stop. The ledger then keeps its last Running entry.
    runCatching { JobState.write(jobsDir, state) }
    activeJobId = null
    // Posted to the main thread because holds is only touched there, and activeJobId is already
    // null by then.
    ContextCompat.getMainExecutor(this).execute { stopWhenIdle() }
  }

  /**
   * Removes the notification along with the foreground state. It stops nothing while a hold or a
   * job remains.
   */
  private fun stopWhenIdle() {
    if (holds > 0 || activeJobId != null) return
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /** One synthesis job, as [QwenInferenceModule.synthesize] hands it over. */
  data class JobRequest(
    val id: String,
    val text: String,
    val referenceWavPath: String,
    val referenceText: String,
    val outputFile: File,
    val language: String?,
    val maxNewFrames: Int,
    val seed: Long,
    val voiceName: String,
    val temperature: Double,
    val streamText: Boolean,
  ) : Serializable

  /**
   * These values are shared across the whole process, so cancel and activeJobId work without a
   * service instance.
   */
  companion object {
    private const val CHANNEL_ID = "synthesis"
    /**
     * Synthesis and holds share this one notification id, so every update replaces the same
     * notification.
     */
    private const val NOTIFICATION_ID = 4101
    private const val ACTION_SYNTHESIZE = "com.zenrorio.voiceclone.SYNTHESIZE"
    private const val ACTION_HOLD = "com.zenrorio.voiceclone.HOLD"
    private const val ACTION_RELEASE = "com.zenrorio.voiceclone.RELEASE"
    private const val EXTRA_JOB = "job"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_TEXT = "text"

    /** The running synthesis job's id, else null. */
    @Volatile var activeJobId: String? = null
      private set

    private val cancelRequested = AtomicBoolean(false)

    fun start(context: Context, job: JobRequest) {
      val intent = Intent(context, SynthesisService::class.java).setAction(ACTION_SYNTHESIZE).putExtra(EXTRA_JOB, job)
      ContextCompat.startForegroundService(context, intent)
    }

    /** Stops the running job early; it ends [JobState.Cancelled] with the frames decoded so far. */
    fun cancel(context: Context) {
      // Has no effect when no job is running.
      if (activeJobId != null) cancelRequested.set(true)
    }

    /** Keeps the service in the foreground, with its notification, until [release]. */
    fun hold(context: Context, title: String, text: String) {
      // Every hold must be paired with a release, or the service never stops.
      val intent = Intent(context, SynthesisService::class.java).setAction(ACTION_HOLD)
        .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text)
      ContextCompat.startForegroundService(context, intent)
    }

    /** Updates the notification; [fraction] is -1 when the progress is unknown. */
    fun update(context: Context, fraction: Float, label: String) {
      // Called from the worker thread. It reposts under the foreground notification's id with the
      // title "Working".
      context.getSystemService(NotificationManager::class.java)
        ?.notify(NOTIFICATION_ID, notification(context, "Working", label, fraction))
    }

    fun release(context: Context) {
      context.startService(Intent(context, SynthesisService::class.java).setAction(ACTION_RELEASE))
    }

    private fun goForeground(service: Service, title: String, text: String) {
      // On API 29 and above the notification is declared as the data-sync type; below 29 the type
      // is 0.
      ServiceCompat.startForeground(
        service, NOTIFICATION_ID, notification(service, title, text, -1f),
        if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
      )
    }

    /**
     * Progress is out of 100. A fraction of 0.374 shows 37, and any negative fraction, such as the
     * -1 that goForeground passes, shows an indeterminate bar.
     */
    private fun notification(context: Context, title: String, text: String, fraction: Float) =
      NotificationCompat.Builder(context, channel(context))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, (fraction.coerceIn(0f, 1f) * 100).toInt(), fraction < 0f)
        .build()

    /**
     * The channel exists only on API 26 and above. Creating it again with the same id leaves the
     * existing channel in place.
     */
    private fun channel(context: Context): String {
      if (Build.VERSION.SDK_INT >= 26) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, "Background work", NotificationManager.IMPORTANCE_LOW),
        )
      }
      return CHANNEL_ID
    }
  }
}
