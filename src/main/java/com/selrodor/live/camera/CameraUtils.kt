/*
 * Helpers for the legacy Camera API. They find a camera id by facing, check for a flash feature,
 * read a camera's orientation and pick the supported size closest to a requested size. CameraType
 * limits the type arguments at compile time to the two facings and FLASHLIGHT.
 */
package com.selrodor.live.camera

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import androidx.annotation.IntDef
import androidx.annotation.IntRange
import com.selrodor.live.utils.cue.CUELogger
import kotlin.annotation.AnnotationRetention

internal object CameraUtils {

  const val TAG = "CameraUtils"

  private const val ASPECT_TOLERANCE = 0.2

  const val BACK_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK

  const val FRONT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT

  const val FLASHLIGHT = -1

  const val NONE = Int.MIN_VALUE

  @IntDef(BACK_CAMERA, FRONT_CAMERA, FLASHLIGHT)
  @Retention(AnnotationRetention.SOURCE)
  internal annotation class CameraType

  /**
   * Returns the first camera whose facing matches. If none matches, id 0 is returned, and this
   * includes FLASHLIGHT, whose -1 equals no facing.
   */
  fun findCameraIdx(@CameraType facing: Int): Int {
    val info = Camera.CameraInfo()
    val num = Camera.getNumberOfCameras()
    for (i in 0 until num) {
      Camera.getCameraInfo(i, info)
      if (info.facing == facing) {
        return i
      }
    }
    return 0
  }

  fun hasFlashlight(context: Context): Boolean {
    val hasRequiredResources =
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    if (!hasRequiredResources) {
      CUELogger.e(TAG, "Device cannot access required resources for CameraUtils", null)
    }
    return hasRequiredResources
  }

  /**
   * Selects an optimal preview size
   *
   * @param sizes доступные размеры
   * @param w требуемая ширина экрана
   * @param h требуемая высота экрана
   * @return наиболее подходящий размер или null
   */
  @JvmStatic
  fun getOptimalPreviewSize(
    sizes: List<Camera.Size?>?,
    @IntRange(from = 1) w: Int,
    @IntRange(from = 1) h: Int
  ): Camera.Size? {
    if (sizes == null) return null
    var optimalSize: Camera.Size? = null
    var minDiff = Double.MAX_VALUE
    var width = w
    var height = h

    // приводим к альбомной ориентации
    if (width < height) {
      val tmp = height
      height = width
      width = tmp
    }
    val targetRatio = width.toDouble() / height

    // Try to find an size match aspect ratio and size
    for (size in sizes) {
      // A null entry in the list throws here.
      val ratio = size!!.width.toDouble() / size.height
      // With a target of 1.78, ratios from 1.58 to 1.98 pass, so a 4:3 size (1.33) is skipped.
      if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue
      // Only sizes that fit inside the target count, ranked by area difference. For 1280x720, a
      // 960x540 size differs by 403200, and 1280x720 itself differs by 0 and wins.
      if (size.width <= width && size.height <= height) {
        val diff = Math.abs(size.height * size.width - width * height).toDouble()
        if (diff < minDiff) {
          optimalSize = size
          minDiff = diff
        }
      }
    }

    // Cannot find the one match the aspect ratio, ignore the requirement
    if (optimalSize == null) {
      // This fallback ignores both aspect and bounds, so it can pick a size larger than requested;
      // an empty list still gives null.
      minDiff = Double.MAX_VALUE
      for (size in sizes) {
        val diff =
          Math.abs(size!!.height * size.width - width * height).toDouble()
        if (diff < minDiff) {
          optimalSize = size
          minDiff = diff
        }
      }
    }
    return optimalSize
  }

  fun getCameraOrientation(cameraId: Int): Int {
    val cameraInfo = Camera.CameraInfo()
    Camera.getCameraInfo(cameraId, cameraInfo)
    return cameraInfo.orientation
  }
}
