package com.selrodor.live.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.HandlerThread
import android.util.Size
import android.view.TextureView
import androidx.annotation.IntDef
import androidx.annotation.IntRange
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.camera.CameraUtils.CameraType
import com.selrodor.live.camera.scale.CameraPreviewScaleManager
import com.selrodor.live.camera.scale.ScalableType
import com.selrodor.live.utils.cue.CUELogger
import java.io.File
import java.io.IOException

internal class CameraController {
    private var mCamera: Camera? = null
    private var mCameraRecorder: CameraRecorder? = null
    private var mFlashlightHandler: CameraFlashLightHandler? = null
    @CameraType
    private var mCameraType = CameraUtils.NONE
    private var mContext: Context? = null
    private var mBreadcrumbs: CameraBreadcrumbs? = null
    private var mIsCaptureEnabled = false
    private var mCameraId = INVALID_CAMERA_ID
    private var mCameraRotation = 0

    var isPreviewStarted = false
        private set
    var deviceOrientationUtil = DeviceOrientationUtil()
    /**
     * Defaults until setPreviewTexture supplies the texture size; startRecording reads these
     * values.
     */
    private var mPreviewWidth = 1080
    private var mPreviewHeight = 1920

    private var mFlashLight: FlashLight? = null
    private var mIsCameraReady = false

    /**
     * Init camera
     */
    @Synchronized
    fun initCamera(context: Context, @CameraType cameraType: Int, captureEnabled: Boolean, enableRecording: Boolean) {
        // A second call while a camera is open does nothing, so switching type needs release
        // first.
        if (mCamera != null) {
            return
        }

        deviceOrientationUtil.start(context)

        mCameraType = cameraType
        mContext = context.applicationContext
        mBreadcrumbs = CameraBreadcrumbs(context)

        mIsCaptureEnabled = captureEnabled

        // The flashlight and the back camera both open the back camera, and only this branch
        // creates the flashlight and its handler, so torch and strobe calls on the front camera log
        // a warning and return. Any other value opens no camera.
        when (mCameraType) {
            CameraUtils.FLASHLIGHT, CameraUtils.BACK_CAMERA -> {
                // If opening fails, the orientation listener is already started and the flashlight
                // handler stays null.
                val camera = openCamera(CameraUtils.BACK_CAMERA) ?: return
                //Set camera flashlight for back camera device that supports flashlight
                mFlashLight = FlashLightBasic(mContext, camera)

                if (enableRecording) {
                    mCameraRecorder = CameraRecorderImpl(camera)
                }
                //Initialize handler for flashlight change state
                val handlerThread = HandlerThread(FLASHLIGHT_HANDLER_THREAD_NAME)
                // This thread's looper is quit in release().
                handlerThread.start()
                mFlashlightHandler = CameraFlashLightHandler(handlerThread.looper, mFlashLight)
            }
            CameraUtils.FRONT_CAMERA -> {
                val camera = openCamera(mCameraType) ?: return
                if (enableRecording) {
                    mCameraRecorder = CameraRecorderImpl(camera)
                }
            }
        }
    }

    @Synchronized
    fun setPreviewTexture(surfaceTexture: SurfaceTexture, textureView: TextureView, @IntRange(from = 1) width: Int, @IntRange(from = 1) height: Int, autoFocus: Boolean, flipMode: Int) {
        // Stored before the null check, so a later recording uses the latest texture size even
        // when no camera is open.
        mPreviewWidth = width
        mPreviewHeight = height
        val camera = mCamera ?: return
        try {
            // Setup Camera parameters
            val camParams = camera.parameters
            // Set the angle (clockwise) of rotation of preview images relative to their orientation in the natural default.
            setRotationAndOrientation(flipMode, camParams)
            if (autoFocus) {
                setAutoFocus(camParams)
            }
            val previewSizes = camParams.supportedPreviewSizes
            mBreadcrumbs?.setTextureSize(mPreviewWidth, mPreviewHeight)
            val previewSize = CameraUtils.getOptimalPreviewSize(previewSizes, mPreviewWidth, mPreviewHeight)
            if (previewSize != null) {
                mBreadcrumbs?.setPreviewSize(previewSize)
                camParams.setPreviewSize(previewSize.width, previewSize.height)
                // Target is the camera size with width and height swapped, e.g. a 1920x1080
                // preview gives a 1080x1920 target, center-cropped against the texture size.
                setTextureViewMatrix(textureView, previewSize.height, previewSize.width)
            }
            // Set camera picture size
            if (mIsCaptureEnabled) {
                setupPictureSize(camParams, mPreviewWidth, mPreviewHeight)
            }
            //Stopping preview before changing the preview texture
            camera.stopPreview()
            setPreviewEnabled(false)
            camera.setPreviewTexture(null)
            camera.parameters = camParams

            // Attach the preview texture
            camera.setPreviewTexture(surfaceTexture)
            // Set only after every step succeeded; until then startPreview, stopPreview and
            // recording do nothing.
            mIsCameraReady = true
        } catch (e: IOException) {
            logError("Fail to start preview", e)
        }
    }

    @Synchronized
    fun startPreview() {
        if (mCamera == null || !mIsCameraReady) {
            // Camera is released
            return
        }
        log("startPreview")
        try {
            mCamera?.startPreview()
            // Marked started only after startPreview returned without throwing.
            setPreviewEnabled(true)
        } catch (e: RuntimeException) {
            logError("Fail to start camera preview", e)
        }
    }

    @Synchronized
    fun stopPreview() {
        if (mCamera == null || !mIsCameraReady) {
            // Camera is released
            return
        }
        log("stopPreview")
        setPreviewEnabled(false)
        mCamera?.stopPreview()
    }

    @Synchronized
    fun startRecording(output: File): Boolean {
        //Avoid starting recording if camera has been released
        val cameraRecorder = mCameraRecorder ?: return false
        // Recording needs both a configured texture and a running preview.
        if (!mIsCameraReady || !isPreviewStarted) {
            return false
        }

        if (cameraRecorder.isRecording()) {
            return false
        }
        log("startRecording: ${output.absolutePath}")
        return try {
            val totalRotation = getTotalRotationAngle()
            val correctedPreviewWidth: Int
            val correctedPreviewHeight: Int
            // Rotations of 0 or 180 keep the texture size, while 90 and 270 swap it. For example,
            // a 1080x1920 texture at 90 is recorded as 1920x1080.
            if (totalRotation == 0 || totalRotation == 180) {
                correctedPreviewWidth = mPreviewWidth
                correctedPreviewHeight = mPreviewHeight
            } else {
                correctedPreviewWidth = mPreviewHeight
                correctedPreviewHeight = mPreviewWidth
            }



            cameraRecorder.prepare(
                    output,
                    totalRotation,
                    mCameraType,
                    correctedPreviewWidth,
                    correctedPreviewHeight
            )
            cameraRecorder.startRecording()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            logError("Fail to record video", e)
            false
        }
    }

    @Synchronized
    fun stopRecording(): Uri? {
        //Avoid stopping recording if camera has been released
        val cameraRecorder = mCameraRecorder ?: return null
        log("stopRecording")
        return cameraRecorder.stopRecording()
    }

    @Synchronized
    fun takePicture(callback: OnPictureTakenListener) {
        if (mCamera == null || !mIsCameraReady || !isPreviewStarted) {
            return
        }
        //check if recording
        val cameraRecorder = mCameraRecorder
        if (cameraRecorder != null) {
            if (cameraRecorder.isRecording()) {
                return
            }
        }
        log("taking picture")
        try {
            // Device rotation is read when the JPEG arrives, not when the picture is requested.
            mCamera?.takePicture({ callback.onShutter() }, null) { data: ByteArray, _ -> callback.onPictureTaken(data, getDeviceRotation(), CameraUtils.getCameraOrientation(mCameraId)) }
        } catch (e: Exception) {
            logError("Fail to take picture", e)
        }
    }

    /**
     * @return One of the degrees as set of: 0, 90, 180, 270
     */
    fun getTotalRotationAngle(): Int {
        val deviceOrientation = getDeviceRotation()
        // Example: camera orientation 90 plus device rotation 270 gives 360 % 360 = 0.
        return (CameraUtils.getCameraOrientation(mCameraId) + deviceOrientation) % 360
    }

    /**
     * Turn on the flashlight indefinitely.
     */
    fun torchOn() {
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        if (!isPreviewStarted) {
            logWarning("Camera preview is not started")
            return
        }
        mFlashlightHandler?.sendEmptyMessage(CameraFlashLightHandler.MSG_TORCH_ON)
    }

    /**
     * Turn off the flashlight.
     */
    fun torchOff() {
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        if (!isPreviewStarted) {
            logWarning("Camera preview is not started")
            return
        }
        mFlashlightHandler?.sendEmptyMessage(CameraFlashLightHandler.MSG_TORCH_OFF)
    }

    /**
     * Turn on the flashlight for a specific duration time.
     *
     * @param duration the duration the flashlight should be turned on. Set in msec.
     */
    fun torchOnForDuration(@IntRange(from = 0) duration: Long) {
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        if (!isPreviewStarted) {
            logWarning("Camera preview is not started")
            return
        }
        // The light turns on now and off after the duration. Earlier pending messages are not
        // removed, so overlapping calls interleave.
        mFlashlightHandler?.sendEmptyMessage(CameraFlashLightHandler.MSG_TORCH_ON)
        mFlashlightHandler?.sendEmptyMessageDelayed(CameraFlashLightHandler.MSG_TORCH_OFF, duration)
    }

    /**
     * Turn off the flashlight for a specific duration time.
     * After the specified duration, the flashlight will be turned on.
     *
     * @param duration the duration the flashlight should be turned off. Set in msec.
     */
    fun torchOffForDuration(@IntRange(from = 0) duration: Long) {
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        if (!isPreviewStarted) {
            logWarning("Camera preview is not started")
            return
        }
        mFlashlightHandler?.sendEmptyMessage(CameraFlashLightHandler.MSG_TORCH_OFF)
        mFlashlightHandler?.sendEmptyMessageDelayed(CameraFlashLightHandler.MSG_TORCH_ON, duration)
    }

    /**
     * Start flashlight strobing after the specified time, run for specified duration,
     * and set specified pulse period.
     *
     * @param delay     the time Flashlight should turn on to start strobing (in msec)
     * @param duration  the duration of strobing (in msec)
     * @param period    strobe period in msec.
     */
    fun strobe(@IntRange(from = 0) delay: Int, @IntRange(from = 0) duration: Long, @IntRange(from = 0) period: Int) {
        // The end time counts from this call: delay 500 and duration 2000 stop strobing at 2500
        // ms.
        setStrobePeriod(period)
        strobe(delay.toLong())
        endStrobe(delay + duration)
    }


    /**
     * Start flashlight strobing after the specified time.
     *
     * @param delay The time Flashlight should turn on to start strobing (in msec).
     */
    fun strobe(@IntRange(from = 0) delay: Long) {
        // Unlike the torch calls, this does not require a running preview.
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        if (delay == 0L) {
            mFlashlightHandler?.sendEmptyMessage(CameraFlashLightHandler.MSG_STROBE)
        } else {
            mFlashlightHandler?.sendEmptyMessageDelayed(CameraFlashLightHandler.MSG_STROBE, delay)
        }
    }


    /**
     * Set strobe period.
     *
     * @param period    Strobe period in msec.
     */
    fun setStrobePeriod(@IntRange(from = 0) period: Int) {
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        mFlashlightHandler?.setStrobePeriod(period)
    }

    /**
     * Stop flashlight strobing after the given time.
     *
     * @param delay The time Flashlight should stop strobing.
     */
    fun endStrobe(@IntRange(from = 0) delay: Long = 0) {
        if (mFlashlightHandler == null) {
            logWarning("Camera is not initialized. Call initCamera(Context, int) first.")
            return
        }
        if (delay == 0L) {
            mFlashlightHandler?.sendEmptyMessage(CameraFlashLightHandler.MSG_END_STROBE)
        } else {
            mFlashlightHandler?.sendEmptyMessageDelayed(CameraFlashLightHandler.MSG_END_STROBE, delay)
        }
    }

    /**
     * Release flashlight
     */
    fun releaseFlashlight() {
        mFlashlightHandler?.release()
    }

    /**
     * Release and clean flashlight, camera and video recorder
     */
    fun release() {
        log("release")
        // Turn off camera flashlight with strobe
        endStrobe()
        torchOff()
        deviceOrientationUtil.stop()
        mFlashlightHandler?.release()
        mFlashlightHandler?.looper?.quit()
        mFlashlightHandler = null

        // The recorder is stopped and released before the camera it was built on.
        mCameraRecorder?.stopRecording()
        mCameraRecorder?.release()
        mCameraRecorder = null
        releaseCamera()
    }

    @Synchronized
    fun releaseCamera() {
        log("releaseCamera")
        mBreadcrumbs?.clearBreadcrumbs()
        // Reset before release, so orientation lookups stop using the old id.
        mCameraId = INVALID_CAMERA_ID
        mCameraRotation = 0
        setPreviewEnabled(false)
        mIsCameraReady = false
        // The preview is stopped and its callback cleared before release; mCamera is then null,
        // which makes every other guard fail.
        mCamera?.stopPreview()
        mCamera?.setPreviewCallback(null)
        mCamera?.release()
        mCamera = null
    }

    /**
     * @param view   the TextureView which is being adjusted.
     * @param ratioW the ratio of width that is aimed to be scaled.
     * @param ratioH the ratio of height that is aimed to be scaled.
     * Set cropping in the middle of the viewport.
     */
    fun setTextureViewMatrix(view: TextureView, ratioW: Int, ratioH: Int) {
        val viewSize = Size(mPreviewWidth, mPreviewHeight)
        val previewSize = Size(ratioW, ratioH)
        view.setTransform(CameraPreviewScaleManager(viewSize, previewSize).getScaleMatrix(ScalableType.CENTER_CROP))
    }

    private fun setRotationAndOrientation(@FlipMode flipMode: Int, params: Camera.Parameters) {
        var orientation = CameraUtils.getCameraOrientation(mCameraId)
        // 1: mirrored preview, turn it by 180 degrees
        if (flipMode == 1) {
            // Example: 270 becomes (270 + 180) % 360 = 90.
            orientation = (orientation + 180) % 360
        }
        var rotation = getDeviceRotation()

        mCameraRotation = orientation

        mCamera?.setDisplayOrientation(orientation)

        mBreadcrumbs?.setCameraRotations(orientation, rotation)
    }

    private fun setAutoFocus(params: Camera.Parameters) {
        // Continuous video focus is preferred, then continuous picture; otherwise the focus mode
        // is left unchanged.
        if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            mBreadcrumbs?.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
        } else if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            mBreadcrumbs?.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
        }
    }

    private fun setupPictureSize(camParams: Camera.Parameters, width: Int, height: Int) {
        // Set the take picture size.
        val pictureSize = CameraUtils.getOptimalPreviewSize(camParams.supportedPictureSizes, width, height) ?: return
        mBreadcrumbs?.setPictureSize(pictureSize)
        camParams.setPictureSize(pictureSize.width, pictureSize.height)
    }

    private fun setPreviewEnabled(previewStarted: Boolean) {
        this.isPreviewStarted = previewStarted
        mBreadcrumbs?.setPreviewEnabled(previewStarted)
    }

    @Synchronized
    private fun openCamera(@CameraType type: Int): Camera? {
        log("openCamera: $type")
        if (mCamera != null) {
            // Reopening releases the current camera first, which clears the camera id and the
            // ready flag.
            releaseCamera()
        }
        try {
            mCameraId = CameraUtils.findCameraIdx(type)
            // On failure this returns null; mCameraId may still hold the index that was found.
            mCamera = Camera.open(mCameraId)
        } catch (e: Exception) {
            // handle failure to open the camera
            logError("Could not instantiate camera. Currently already in use", e)
        }
        return mCamera
    }

    private fun getDeviceRotation(): Int {
        // Only the front camera uses front-camera rotation; every other type, including the unset
        // value, uses back-camera rotation.
        return if (mCameraType == CameraUtils.FRONT_CAMERA) deviceOrientationUtil.orientation.frontCameraRotation else deviceOrientationUtil.orientation.backCameraRotation
    }


    private fun logError(message: String, e: Exception) {
        // Errors reach analytics only after initCamera has stored a context; before that they are
        // dropped.
        mContext?.let { CUEAnalytics.logError(it, message, e) }
    }

    private fun log(message: String) {
        CUELogger.i(TAG, message)
    }

    private fun logWarning(message: String) {
        CUELogger.w(TAG, message)
    }

    /**
     * 0: as the camera gives it, 1: mirrored.
     */
    @IntDef(0, 1)
    @Retention(AnnotationRetention.SOURCE)
    annotation class FlipMode

    internal interface OnPictureTakenListener {
        fun onShutter()
        fun onPictureTaken(data: ByteArray, deviceOrientation: Int, cameraOrientation: Int)
    }

    companion object {
        private const val TAG = "CameraController"
        const val INVALID_CAMERA_ID = -1
        private const val FLASHLIGHT_HANDLER_THREAD_NAME = "cue-flashlight"


    }
}
