/*
 * Registers FaceRenderView with React Native under the name FaceRenderView, maps the autoIdle prop
 * and the view's events, and turns named commands from JS into calls on the view. Command
 * arguments arrive as a flat ReadableArray, are copied into fixed-size float arrays, and are
 * padded with zeros or truncated to fit. Dropping the view releases its GL and worker resources
 * before the base class cleanup.
 */
package com.zenrorio.voiceclone.face

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Exposes the face renderer as `<FaceRenderView>`.
 *
 * The JS layer never touches GL or the native window. Transforms come down as
 * 4x4 matrices.
 */
class FaceRenderViewManager : SimpleViewManager<FaceRenderView>() {

    override fun getName() = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): FaceRenderView =
        FaceRenderView(reactContext)

    @ReactProp(name = "autoIdle", defaultBoolean = false)
    fun setAutoIdle(view: FaceRenderView, value: Boolean) {
        view.setAutoIdle(value)
    }

    /**
     * The view's emitReady and emitError produce these two direct events.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mutableMapOf(
        "onReady" to mapOf("registrationName" to "onReady"),
        "onError" to mapOf("registrationName" to "onError")
    )

    override fun getCommandsMap(): MutableMap<String, Int> = mutableMapOf(
        COMMAND_SET_MODEL_MATRIX to 1,
        COMMAND_SET_VIEW_MATRIX to 2,
        COMMAND_RELOAD to 3,
        COMMAND_PLAY_LIP_SYNC to 4,
        COMMAND_STOP_LIP_SYNC to 5
    )

    /**
     * Dispatches on the command name string; an unknown name matches no branch and does nothing.
     */
    override fun receiveCommand(view: FaceRenderView, commandId: String, args: ReadableArray?) {
        when (commandId) {
            COMMAND_SET_MODEL_MATRIX -> view.setModelMatrix(toFloatArray(args, 16))
            COMMAND_SET_VIEW_MATRIX -> view.setViewMatrix(toFloatArray(args, 16))
            COMMAND_RELOAD -> view.loadFromDisk()
            COMMAND_STOP_LIP_SYNC -> view.stopLipSync()
            COMMAND_PLAY_LIP_SYNC -> {
                // Args: [frameCount, intervalMs, w_0, w_1, ..., w_{n*52-1}].
                val frameCount = args?.getInt(0) ?: 0
                val intervalMs = args?.getDouble(1) ?: 0.0
                // The bridge owns its inputs: clamp the frame count to this
                // view's maximum before sizing anything.
                val safeFrameCount = frameCount.coerceIn(0, MAX_LIP_SYNC_FRAMES)
                // Negative counts become 0 and large ones become 7,200, so this array holds at
                // most 374,400 floats; a count of 0 yields an empty timeline that playLipSync
                // refuses and logs.
                val weights = FloatArray(safeFrameCount * FaceRenderView.BLENDSHAPE_COUNT)
                if (args != null) {
                    // The first two slots are the header. Missing weights stay 0 and extras are
                    // ignored; for example, frameCount 2 with 100 weights fills 100 of 104.
                    val n = minOf(args.size() - 2, weights.size)
                    for (i in 0 until n) weights[i] = args.getDouble(2 + i).toFloat()
                }
                view.playLipSync(weights, safeFrameCount, intervalMs)
            }
        }
    }

    /**
     * release() is guarded by a compare-and-set in the view, so an earlier release from
     * onHostDestroy makes this call a no-op.
     */
    override fun onDropViewInstance(view: FaceRenderView) {
        view.release()
        super.onDropViewInstance(view)
    }

    private fun toFloatArray(args: ReadableArray?, size: Int): FloatArray {
        val out = FloatArray(size)
        if (args == null) return out
        // A short array leaves the tail zero; 12 values give a matrix whose last row is all zeros.
        val n = minOf(args.size(), size)
        for (i in 0 until n) out[i] = args.getDouble(i).toFloat()
        return out
    }

    companion object {
        const val REACT_CLASS = "FaceRenderView"
        private const val COMMAND_SET_MODEL_MATRIX = "setModelMatrix"
        private const val COMMAND_SET_VIEW_MATRIX = "setViewMatrix"
        private const val COMMAND_RELOAD = "reloadMesh"
        private const val COMMAND_PLAY_LIP_SYNC = "playLipSync"
        private const val COMMAND_STOP_LIP_SYNC = "stopLipSync"
        private const val MAX_LIP_SYNC_FRAMES = 7200
    }
}
