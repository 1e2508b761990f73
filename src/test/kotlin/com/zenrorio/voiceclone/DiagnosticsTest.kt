/*
 * Exercises the app's diagnostic promises under Robolectric. These are AppInfoModule.getInfo plus
 * the crash-log, process-exit, logcat, CPU, memory, battery, release and energy-envelope methods
 * of QwenInferenceModule. Each test sets up what the method reads, such as an uncaught exception,
 * recorded process exits or a power-manager exemption, then checks the resolved value or the
 * reject code.
 */
package com.zenrorio.voiceclone

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class DiagnosticsTest {
  private val context = Host.context()
  private val modules = Host.modules(context)
  private val qwen = modules.getValue("QwenInferenceModule") as QwenInferenceModule

  @Test fun getInfoReportsTheManifestVersionAndDevice() {
    val info = Settled().also { (modules.getValue("AppInfoModule") as AppInfoModule).getInfo(it) }.await().map()
    // Version name and code come from the manifest.
    assertEquals("0.9.37-1794334638", info.getString("versionName"))
    assertEquals(1794334638.0, info.getDouble("versionCode"), 0.0)
    assertEquals(35, info.getInt("sdkInt"))
    assertEquals(1, info.getInt("buildType"))
  }

  @Test fun crashLogCollectsReportsAndClears() {
    // The reporter must be installed before the thread throws. join makes sure the uncaught
    // handler has finished writing before the log is read.
    CrashReporter.install(Host.app)
    val crash = Thread { throw IllegalStateException("boom") }
    crash.start(); crash.join()
    val log = Settled().also { qwen.readCrashLog(it) }.await().value as String
    // Each entry names the thread that crashed and the exception with its message.
    assertTrue(log, log.contains("UNCAUGHT on ${crash.name}") && log.contains("IllegalStateException: boom"))
    assertEquals(true, Settled().also { qwen.clearCrashLog(it) }.await().value)
    // After clearing, the log reads as an empty string, not as a rejection.
    assertEquals("", Settled().also { qwen.readCrashLog(it) }.await().value)
  }

  @Test fun processExitsAreListedAndTheInterestingOnesFoldedIntoTheCrashLog() {
    val am = Host.app.getSystemService(ActivityManager::class.java)
    // Two exits are recorded: one crash and one that the user requested.
    for ((reason, description) in listOf(ApplicationExitInfo.REASON_CRASH to "fatal", ApplicationExitInfo.REASON_USER_REQUESTED to "swiped")) {
      shadowOf(am).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setProcessName(Host.app.packageName).setReason(reason).setDescription(description).build(),
      )
    }
    val exits = Settled().also { qwen.readProcessExits(it) }.await().value as ReadableArray
    val reasons = (0 until exits.size()).map { exits.getMap(it)!!.getString("reason") to exits.getMap(it)!!.getBoolean("crash") }
    // Only the CRASH exit is flagged as a crash.
    assertEquals(setOf("CRASH" to true, "USER_REQUESTED" to false), reasons.toSet())

    ProcessExitLog.appendToCrashLog(Host.app)
    val log = CrashLog.file(Host.app).readText()
    // Folding the exits into the crash log keeps the crash with its description and leaves out the
    // user-requested exit.
    assertTrue(log, log.contains("process exit: reason=CRASH") && log.contains("fatal") && !log.contains("USER_REQUESTED"))
  }

  @Test fun logcatFallsBackToEmptyWithoutTheCommand() {
    assertEquals("", Settled().also { qwen.readLogcat(100.0, it) }.await().value)
  }

  @Test fun cpuLoadNeedsABaselineThenMeasures() {
    // The first call has no earlier sample to compare with, so it rejects. After a short pause,
    // the second call returns a whole-number load.
    assertEquals("NO_CPU_STAT", Settled().also { qwen.cpuLoad(it) }.await().code)
    Thread.sleep(50)
    assertTrue(Settled().also { qwen.cpuLoad(it) }.await().value is Int)
    val stats = Settled().also { qwen.systemStats(it) }.await().map()
    // serviceRunning is false because nothing started SynthesisService here.
    assertTrue(stats.getDouble("heapUsedMb") > 0 && stats.hasKey("sysTotalMb") && !stats.getBoolean("serviceRunning"))
  }

  @Test fun batteryExemptionIsReportedAndAskedForOnce() {
    val power = shadowOf(Host.app.getSystemService(PowerManager::class.java))
    // When the app is not exempt, the request opens the system's battery-optimization prompt.
    power.setIgnoringBatteryOptimizations(Host.app.packageName, false)
    assertEquals(false, Settled().also { qwen.backgroundStatus(it) }.await().map().getBoolean("ignoringBatteryOptimizations"))
    assertEquals(true, Settled().also { qwen.requestIgnoreBatteryOptimizations(it) }.await().value)
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(Host.app).nextStartedActivity.action)

    power.setIgnoringBatteryOptimizations(Host.app.packageName, true)
    // When the app is already exempt, the request still resolves true but starts no activity.
    assertEquals(true, Settled().also { qwen.requestIgnoreBatteryOptimizations(it) }.await().value)
    assertEquals(null, shadowOf(Host.app).nextStartedActivity)
  }

  @Test fun releaseResolves() {
    assertEquals(true, Settled().also { qwen.release(it) }.await().value)
  }

  @Test fun energyEnvelopeHasOneValuePerWindowAndRejectsAMissingFile() {
    // 1 s at 24 kHz: a quiet half, then a loud half.
    val wav = Host.writeWav16(Host.app.filesDir.resolve("env.wav"), 24000, 1, 24000) { i -> if (i < 12000) 300 else 20000 }
    val env = Settled().also { qwen.wavEnergyEnvelope(wav.path, 2.0, it) }.await().value as ReadableArray
    val values = (0 until env.size()).map { env.getDouble(it) }
    // 1,000 ms divided by the 5 ms window gives 200 values.
    assertEquals(200, values.size) // the 2 ms window is clamped to 5 ms
    // Values are scaled into 0 to 1, and the loud second half must end above the quiet first half.
    assertTrue(values.all { it in 0.0..1.0 } && values.first() < values.last())
    assertEquals("WAV_MISSING", Settled().also { qwen.wavEnergyEnvelope("/nope.wav", 20.0, it) }.await().code)
  }
}
