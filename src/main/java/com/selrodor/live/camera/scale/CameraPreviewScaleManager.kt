/*
 * Computes a centre-crop matrix from the two sizes fixed at construction; getScaleMatrix picks the
 * strategy for each ScalableType.
 */
package com.selrodor.live.camera.scale

import android.graphics.Matrix
import android.util.Size

/**
 * Builds the TextureView transform that fits a preview of size previewSize into a view of size
 * viewSize. A TextureView stretches its content to its own size, so the matrix undoes that stretch.
 */
internal class CameraPreviewScaleManager(private val viewSize: Size, private val previewSize: Size) {

  fun getScaleMatrix(scalableType: ScalableType): Matrix = when (scalableType) {
    ScalableType.CENTER_CROP -> centerCrop()
  }

  private fun centerCrop(): Matrix {
    // Example: a 1080x1920 view and a 720x1280 preview keep 1:1; a 1080x1080 view and a 720x1280
    // preview scale the height by 1.78, so the preview's middle square shows.
    val sx = viewSize.width.toFloat() / previewSize.width
    val sy = viewSize.height.toFloat() / previewSize.height
    // The larger ratio makes the preview cover both dimensions. Dividing by each axis's own ratio
    // leaves only the relative stretch, because the TextureView has already scaled each axis by sx
    // and sy.
    val scale = maxOf(sx, sy)
    return Matrix().apply {
      // Pivoting at the view's centre keeps the crop centred.
      setScale(scale / sx, scale / sy, viewSize.width / 2f, viewSize.height / 2f)
    }
  }
}
