/*
 * Ties the camera, the tone engine and the keep-screen-on flag to the resumed state of a screen.
 * onResume opens a CameraController for getCameraType(), sets up and starts the engine when
 * isToneRequired(), then refreshes the screen flag; onPause undoes all three. Subclasses choose
 * this behaviour by overriding getCameraType, isToneRequired and isRunning, and they drive the
 * torch through the forwarding methods, which do nothing while no camera is held.
 */
package com.selrodor.live.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.WindowManager
import androidx.annotation.IntRange
import androidx.core.content.ContextCompat
import com.selrodor.engine.CUEEngine
import com.selrodor.live.camera.CameraController
import com.selrodor.live.camera.CameraUtils
import com.selrodor.live.model.CUETone
import com.selrodor.live.repository.CUEStore
import com.selrodor.live.utils.cue.CUELogger

/**
 * Base of the screens that use the camera or the flashlight and listen for tones: while resumed
 * it holds the camera of getCameraType() (given the CAMERA permission) and, for screens that
 * require tones, keeps the engine listening (given RECORD_AUDIO).
 */
abstract class CUECameraFragment : CUEDataFragment() {

    /**
     * The tone that opened this screen; only screens made with a "cue:tone" argument have one.
     */
    @Suppress("DEPRECATION")
    val tone: CUETone
        get() = requireNotNull(arguments?.getParcelable<CUETone>(ARG_TONE)) { "$TAG: no tone given" }

    /**
     * Set in startCamera and cleared in onPause, so it is non-null only while the screen is
     * resumed with a camera.
     */
    private var camera: CameraController? = null
    /**
     * The hidden preview target that the flashlight needs; it is owned here and released in
     * onPause after the camera.
     */
    private var previewTexture: SurfaceTexture? = null
    /**
     * Records whether this screen started listening, so onPause stops only what this screen
     * started.
     */
    private var isListening = false

    /**
     * -1 the flashlight, 0 the back camera, 1 the front camera; by default no camera.
     */
    open fun getCameraType(): Int = CameraUtils.NONE

    /**
     * Whether the engine listens for tones while this screen is resumed.
     */
    open fun isToneRequired(): Boolean = false

    /**
     * Whether the screen's show runs: the screen stays on while it does. Screens call
     * onRunningChanged() when the answer changes.
     */
    open fun isRunning(): Boolean = false

    /**
     * A screen without a drawer item reports itself as such; the Live screen reports its own.
     */
    override fun onStart() {
        super.onStart()
        notifyFragmentShown(null)
    }

    override fun onResume() {
        super.onResume()
        startCamera()
        if (isToneRequired() && isGranted(Manifest.permission.RECORD_AUDIO)) {
            val engine = CUEEngine.getInstance()
            // Setup runs on every resume. A failure is only logged, and listening starts anyway.
            val result = engine.setupWithAPIKey(requireContext(), CUEStore.apiKey)
            if (result != CUEEngine.SUCCESS) {
                CUELogger.w(TAG, "Engine setup failed: $result")
            }
            engine.startListening()
            isListening = true
        }
        // Called last, so the flag reflects the state now that the screen is resumed.
        onRunningChanged()
    }

    override fun onPause() {
        if (isListening) {
            CUEEngine.getInstance().stopListening()
            isListening = false
        }
        // Released on every pause, so the camera is free again for another screen or app.
        camera?.release()
        camera = null
        previewTexture?.release()
        previewTexture = null
        // Cleared directly, because a paused screen must not keep the display on.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    /**
     * Keeps the screen on while the screen is resumed and isRunning().
     */
    fun onRunningChanged() {
        val window = activity?.window ?: return
        // Both conditions must hold: a show that is still running on a paused screen does not keep
        // the display on.
        if (isResumed && isRunning()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * This and the forwarders below do nothing while no camera is held, for example without the
     * CAMERA permission or with CameraUtils.NONE.
     */
    fun torchOn() {
        camera?.torchOn()
    }

    fun torchOff() {
        camera?.torchOff()
    }

    fun torchOnForDuration(@IntRange(from = 0) duration: Long) {
        camera?.torchOnForDuration(duration)
    }

    /**
     * Strobes from delay on for duration, one on/off cycle each 2 * period (all in ms).
     */
    fun strobe(@IntRange(from = 0) delay: Int, @IntRange(from = 0) duration: Long, @IntRange(from = 1) period: Int) {
        // Example: strobe(0, 1000, 50) runs one on/off cycle every 100 ms, which makes ten cycles
        // over one second.
        camera?.strobe(delay, duration, period)
    }

    /**
     * Strobes from delay on until endStrobe(), at the period last set.
     */
    fun strobe(@IntRange(from = 0) delay: Long) {
        camera?.strobe(delay)
    }

    fun setStrobePeriod(@IntRange(from = 1) period: Int) {
        camera?.setStrobePeriod(period)
    }

    fun endStrobe() {
        camera?.endStrobe()
    }

    private fun startCamera() {
        val cameraType = getCameraType()
        // Without a camera type or the CAMERA permission, nothing is opened and camera stays null.
        if (cameraType == CameraUtils.NONE || !isGranted(Manifest.permission.CAMERA)) {
            return
        }
        val controller = CameraController()
        // Stored before initCamera, so onPause releases the controller whatever initCamera left
        // open.
        camera = controller
        controller.initCamera(requireContext(), cameraType, false, false)
        // Back and front cameras stop here; only the flashlight needs the hidden preview below.
        if (cameraType != CameraUtils.FLASHLIGHT) {
            return
        }
        // The torch works only with a running preview: the flashlight's goes to a texture that
        // nothing shows.
        try {
            // A SurfaceTexture made with a texture name of 0 and never drawn; it serves only as a
            // sink for preview frames.
            val texture = SurfaceTexture(0)
            previewTexture = texture
            controller.setPreviewTexture(texture, TextureView(requireContext()), 1, 1, false, 0)
            controller.startPreview()
        } catch (e: RuntimeException) {
            // If the preview fails, the failure is logged and the camera is still released in
            // onPause.
            CUELogger.w(TAG, "Flashlight unavailable", e)
        }
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        private const val TAG = "CUECameraFragment"
        /**
         * The argument key that the tone getter reads; screens made with a tone store it under
         * this key.
         */
        private const val ARG_TONE = "cue:tone"
    }
}
