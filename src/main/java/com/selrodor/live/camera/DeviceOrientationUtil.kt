/*
 * Listens to the orientation sensor between start and stop and keeps the latest rounded rotation
 * in orientation, which readers poll. start does nothing while a listener exists; stop disables
 * the listener and allows a later start.
 */
package com.selrodor.live.camera

import android.content.Context
import android.view.OrientationEventListener

/**
 * Follows the device's rotation between start and stop, rounded to 0, 90, 180 or 270 degrees,
 * as the rotation each camera's pictures need on top of the camera's own orientation.
 */
internal class DeviceOrientationUtil {

  /**
   * Degrees clockwise: the back camera turns with the device, the front camera against it.
   */
  class Orientation(val frontCameraRotation: Int, val backCameraRotation: Int)

  /**
   * Stays at 0 for both cameras until the first known reading arrives.
   */
  var orientation = Orientation(0, 0)
    private set

  private var listener: OrientationEventListener? = null

  fun start(context: Context) {
    if (listener != null) return
    listener = object : OrientationEventListener(context.applicationContext) {
      override fun onOrientationChanged(degrees: Int) {
        // When the sensor has no orientation to report, the previous value is kept.
        if (degrees == ORIENTATION_UNKNOWN) return
        // Example: 100 degrees rounds to 90, so the back camera turns 90 and the front 270.
        val rounded = (degrees + 45) / 90 * 90 % 360
        // Example at the wrap: 350 degrees gives 395 / 90 * 90 = 360, which % 360 folds to 0, so
        // both cameras get 0.
        orientation = Orientation((360 - rounded) % 360, rounded)
      }
    }.also { it.enable() }
  }

  fun stop() {
    listener?.disable()
    listener = null
  }
}
