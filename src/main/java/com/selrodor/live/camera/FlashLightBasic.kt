/*
 * Switches the flash into torch mode or off through the legacy Camera parameters. If setting them
 * throws, it falls back to camera2 torch mode. Both public methods synchronize on the instance, so
 * their read-modify-write of parameters does not interleave across threads.
 */
package com.selrodor.live.camera

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import com.selrodor.live.utils.cue.CUELogger

internal class FlashLightBasic(private val mContext: Context?, private val mCamera: Camera) :
  FlashLight {

  @Synchronized
  override fun torchOn() {
    try {
      val parameters = mCamera.parameters
      parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
      // The parameters object read above must be set back on the camera for the new flash mode to
      // apply.
      mCamera.parameters = parameters
    } catch (e: RuntimeException) {
      // avoid crash if front camera was activated
      CUELogger.e(
        TAG,
        "Trying to use flash when front camera is active, call camera2 API instead",
        e
      )
      turnTorch2(true)
    }
  }

  @Synchronized
  override fun torchOff() {
    try {
      val parameters = mCamera.parameters
      parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
      mCamera.parameters = parameters
    } catch (e: RuntimeException) {
      // avoid crash if front camera was activated
      CUELogger.e(
        TAG,
        "Trying to use flash when front camera is active, call camera2 API instead",
        e
      )
      turnTorch2(false)
    }
  }

  private fun turnTorch2(on: Boolean) {
    mContext?.run {
      val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // The fallback always targets the first id in the camera2 list; with a null context nothing
      // is done.
      val backCam = manager.cameraIdList[0]
      try {
        manager.setTorchMode(backCam, on)
      } catch (e: CameraAccessException) {
        CUELogger.e(TAG, "Camera access denied", e)
      }
    }
  }

  companion object {
    private const val TAG = "FlashLightBasic"
  }
}
