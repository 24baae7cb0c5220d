package com.selrodor.live.camera.scale

/**
 * How a camera preview is fitted into its view.
 */
internal enum class ScalableType {
  /**
   * Fills the view keeping the preview's aspect ratio, cutting off what overflows, centred.
   */
  CENTER_CROP
}
