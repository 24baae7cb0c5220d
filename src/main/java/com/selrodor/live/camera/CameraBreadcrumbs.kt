/*
 * Records camera setup values as analytics breadcrumbs through CUEAnalytics.setBreadcrumb, each
 * under a fixed key from the companion object. Sizes are written as width x height, and other
 * values as plain strings. clearBreadcrumbs resets the keys when the camera is let go.
 */
package com.selrodor.live.camera

import android.content.Context
import android.hardware.Camera
import com.selrodor.live.analytics.CUEAnalytics

internal class CameraBreadcrumbs ( context: Context) {
    /**
     * Keeps the application context, not the one passed in, so a short-lived context is not held
     * by this object.
     */
    private val mContext: Context = context.applicationContext
    fun setFocusMode(mode: String) {
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_FOCUS, mode)
    }

    fun setTextureSize(width: Int, height: Int) {
        // Width 1080 and height 1920 are written as 1080x1920.
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_TEXTURE_SIZE, "${width}x$height")
    }

    /**
     * Orientation and rotation go under two separate keys, orientation first.
     */
    fun setCameraRotations(orientation: Int, rotation: Int) {
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_ORIENTATION, "$orientation")
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_ROTATION, "$rotation")
    }

    fun setPreviewSize(previewSize: Camera.Size) {
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_PREVIEW_SIZE, "${previewSize.width}x${previewSize.height}")
    }

    fun setPictureSize(pictureSize: Camera.Size) {
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_PICTURE_SIZE, "${pictureSize.width}x${pictureSize.height}")
    }

    fun setPreviewEnabled(enabled: Boolean) {
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_PREVIEW, "$enabled")
    }

    /**
     * Passing null clears a key. The camera:preview key is not cleared here, so it keeps whatever
     * setPreviewEnabled last wrote.
     */
    fun clearBreadcrumbs() {
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_TEXTURE_SIZE, null)
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_ORIENTATION, null)
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_FOCUS, null)
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_ROTATION, null)
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_PREVIEW_SIZE, null)
        CUEAnalytics.setBreadcrumb(mContext, BREADCRUMB_CAMERA_PICTURE_SIZE, null)
    }

    companion object {
        private const val BREADCRUMB_CAMERA_FOCUS = "camera:focus"
        private const val BREADCRUMB_TEXTURE_SIZE = "texture:size"
        private const val BREADCRUMB_CAMERA_ORIENTATION = "camera:orientation"
        private const val BREADCRUMB_CAMERA_ROTATION = "camera:rotation"

        private const val BREADCRUMB_CAMERA_PREVIEW_SIZE = "camera:preview_size"
        private const val BREADCRUMB_CAMERA_PICTURE_SIZE = "camera:picture_size"
        private const val BREADCRUMB_CAMERA_PREVIEW = "camera:preview"
    }
}
