/*
 * Replays a JSON list of module and view calls against the app's native modules on Robolectric and
 * prints one outcome line per call. run prepares the files first: tiny models, a copied models
 * tree and Host's media providers. It then routes each entry to one of two handlers. view creates
 * one FaceRenderView on first use and forwards props or commands to it. module finds the
 * @ReactMethod by name, converts the JSON arguments with bridged, answers picker requests from the
 * pick queue and waits on a Settled promise. The field last carries one call's resolved path into
 * the next call's {last} placeholder, so calls must run strictly in list order.
 */
package com.zenrorio.voiceclone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.zenrorio.voiceclone.face.FaceRenderView
import com.zenrorio.voiceclone.face.FaceRenderViewManager
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The example: plays React Native's part for a list of calls (README). Not part of the test run.
 *
 * -Dcalls=  a JSON file, or inline JSON: `[["Module", "method", arg, ...], ...]`; "FaceRenderView"
 *           takes its commands and its autoIdle prop; in an argument, `{files}` is the app's files dir
 *           and `{last}` the path that the last call resolved.
 * -Dmodels= a folder whose tree is copied into the app's files dir first.
 * -Dpick=   files (comma-separated) handed back in turn as the picker's result; one that the JDK's
 *           audio system reads (AIFF, AU) is decoded as the device's decoders would.
 * -DtinyModels= a folder to write tiny stand-in models into, under models/, before the calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, Mp4MuxerStandIn::class], instrumentedPackages = ["com.facebook.react.bridge"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
  private val app = Host.app
  private val context = Host.context()
  /**
   * The activity is built, set up and passed to onHostResume when the class is constructed, so
   * modules that start a picker find a current activity, and the requests they start can be read
   * back through its shadow.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }
  private val modules = Host.modules(context)
  /**
   * Picked paths are taken front-first, one per picker request; blank entries are dropped, so an
   * unset or empty property gives an empty queue.
   */
  private val picks = ArrayDeque(System.getProperty("pick").orEmpty().split(',').filter { it.isNotBlank() })
  /**
   * Null until the first FaceRenderView call, then reused, so later props and commands reach the
   * same view.
   */
  private var face: Pair<FaceRenderViewManager, FaceRenderView>? = null
  /** The path that the last call resolved (its value, or its map's "path"), for `{last}`. */
  private var last = ""

  @Test fun run() {
    System.getProperty("tinyModels")?.let { dir ->
      TinyModels.tts(File(dir, "models/qwen3_06b")); TinyModels.chat(File(dir, "models/qwen3_instruct_06b"))
      TinyModels.whisper(File(dir, "models/whisper_tiny"))
      println("tiny models written under $dir/models")
    }
    System.getProperty("models")?.let { File(it).copyRecursively(app.filesDir, overwrite = true) }
    Host.installMediaStandIns()
    // Without -Dcalls the test returns right after setup and passes.
    val spec = System.getProperty("calls") ?: return
    // A spec whose first non-blank character is '[' is parsed as inline JSON; anything else is
    // read as a file path.
    val calls = JSONArray(if (spec.trimStart().startsWith("[")) spec else File(spec).readText())
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      val target = call.getString(0)
      val name = call.getString(1)
      // Everything after the module and method names is an argument, kept as the raw JSON value,
      // with JSONObject.NULL standing for null.
      val args = (2 until call.length()).map { call.opt(it) }
      // Any throwable, including a wrapped exception from reflection or a failed argument cast,
      // becomes a "failed:" line, so one bad call does not stop the rest.
      val outcome = try {
        if (target == FaceRenderViewManager.REACT_CLASS) view(name, args) else module(target, name, args)
      } catch (t: Throwable) {
        "failed: ${t.javaClass.simpleName}: ${t.message}"
      }
      // JSON output escapes slashes as \/; they are turned back so paths read normally.
      println("$target.$name -> " + outcome.replace("\\/", "/"))
      Thread.sleep(50) // calls from JavaScript are not all in one millisecond
    }
  }

  private fun module(target: String, name: String, args: List<Any?>): String {
    val module = modules[target] ?: return "no module $target"
    // The first public method with this name and the ReactMethod annotation is taken, so overloads
    // are not told apart.
    val method = module.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: return "no method $name"
    val promise = Settled()
    val given = args.iterator()
    // Slots are filled in declaration order: the Promise slot gets the Settled instance and every
    // other slot takes the next JSON argument. Too few arguments throw NoSuchElementException,
    // which run reports as failed; extra arguments are ignored.
    val params = method.parameterTypes.map { type -> if (type == Promise::class.java) promise else bridged(type, given.next()) }
    method.invoke(module, *params.toTypedArray())
    // A method with no Promise parameter has no result to wait for.
    if (!method.parameterTypes.contains(Promise::class.java)) return "called"
    // Only the picker's own request takes a pick; other screens the call started (settings) are dropped.
    generateSequence { shadowOf(activity).nextStartedActivityForResult }.filter { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }.forEach { request ->
      val picked = picks.removeFirstOrNull()?.also { Host.decodeWithJdk(File(it)) }
      // An empty queue gives a null data URI and RESULT_CANCELED, which the module sees as a
      // cancelled picker.
      val data = Intent().setData(picked?.let { Uri.fromFile(File(it)) })
      context.onActivityResult(activity, request.requestCode, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }
    // Waits up to 600 s while running the services the call started. A string result, or a map
    // result's "path", then becomes {last}; other results leave it unchanged. For example,
    // resolving {path: "/x/a.wav"} makes later "{last}" arguments expand to /x/a.wav.
    Host.settle(promise, 600)
    (promise.value as? String ?: (promise.value as? ReadableMap)?.takeIf { it.hasKey("path") }?.getString("path"))?.let { last = it }
    // A recorded code means a rejection. Otherwise the value is converted to JSON, and a bare
    // string is quoted so it prints as a JSON literal.
    return if (promise.code != null) "rejected ${promise.code}: ${promise.message}" else json(promise.value).let { if (it is String) JSONObject.quote(it) else it.toString() }
  }

  private fun view(name: String, args: List<Any?>): String {
    val (manager, view) = face ?: run {
      val manager = FaceRenderViewManager()
      // The view gets tag 1 and no initial props or state; its themed context wraps this class's
      // activity.
      val view = manager.createView(1, ThemedReactContext(context, activity), null, null, null) as FaceRenderView
      activity.setContentView(view)
      (manager to view).also { face = it }
    }
    // A name that matches a ReactProp setter is applied with the first argument unconverted. Any
    // other name is sent as a command, with all arguments bridged into one array.
    val prop = manager.javaClass.methods.firstOrNull { it.getAnnotation(ReactProp::class.java)?.name == name }
    if (prop != null) prop.invoke(manager, view, args.first()) else manager.receiveCommand(view, name, bridged(ReadableArray::class.java, JSONArray(args)) as ReadableArray)
    // The view's tick loop and its GL thread run for a moment, as on a device.
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33)); Thread.sleep(10) }
    // Messages logged under the view's tag during those frames are reported, then cleared, so the
    // next call shows only its own.
    val said = ShadowLog.getLogsForTag("FaceRenderView").map { it.msg }
    ShadowLog.clear()
    return "done" + if (said.isEmpty()) "" else " (view said: ${said.joinToString("; ")})"
  }

  /**
   * Converts one JSON value to the type a bridge parameter expects. Numbers are narrowed for Int
   * or Double slots. Nested values are converted with target Any, so every number inside a map or
   * array becomes a Double. Placeholders are expanded in strings at any depth; for example
   * "{files}/a.wav" becomes the files dir path plus "/a.wav".
   */
  private fun bridged(type: Class<*>, v: Any?): Any? = when {
    // JSON null maps to null before any cast, so a null argument never reaches the Number or
    // Boolean casts.
    v == null || v == JSONObject.NULL -> null
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (v as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (v as Number).toDouble()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> v as Boolean
    v is JSONObject -> JavaOnlyMap().also { m -> v.keys().forEach { k -> m.put(k, bridged(Any::class.java, v.get(k))) } }
    v is JSONArray -> JavaOnlyArray().also { a -> for (i in 0 until v.length()) a.add(bridged(Any::class.java, v.get(i))) }
    v is Number && type == Any::class.java -> v.toDouble()
    v is String -> v.replace("{files}", app.filesDir.path).replace("{last}", last)
    else -> v
  }

  /**
   * Dispatches on runtime type. Anything that is not null, String, Double, Boolean or a map is
   * cast to ReadableArray, so values must already have gone through bridged.
   */
  private fun JavaOnlyMap.put(key: String, v: Any?) = when (v) {
    null -> putNull(key); is String -> putString(key, v); is Double -> putDouble(key, v); is Boolean -> putBoolean(key, v)
    is ReadableMap -> putMap(key, v); else -> putArray(key, v as ReadableArray)
  }

  /**
   * Same dispatch as the map writer, appending to the array in order.
   */
  private fun JavaOnlyArray.add(v: Any?) = when (v) {
    null -> pushNull(); is String -> pushString(v); is Double -> pushDouble(v); is Boolean -> pushBoolean(v)
    is ReadableMap -> pushMap(v); else -> pushArray(v as ReadableArray)
  }

  /**
   * Turns a promise result back into org.json values recursively. Bridge maps and arrays go
   * through their Java collections, map nulls become JSONObject.NULL, and scalars pass through
   * unchanged.
   */
  private fun json(v: Any?): Any? = when (v) {
    is ReadableMap -> json(v.toHashMap())
    is ReadableArray -> json(v.toArrayList())
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k as String, json(x) ?: JSONObject.NULL) } }
    is List<*> -> JSONArray().also { a -> v.forEach { a.put(json(it)) } }
    else -> v
  }
}
