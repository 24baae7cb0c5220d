/*
 * Bitmap pipeline for the selfie camera, run on worker threads. savePhoto decodes the camera's
 * bytes, applies one scale-and-rotate matrix and writes a JPEG. preparePicture reads that photo
 * back by Uri, rotates it, crops the centre, draws the filter on top and writes a second JPEG.
 * Both end in save, which puts files with unique names in files/pictures at quality 90, and both
 * use transform, which skips the copy when nothing changes.
 */
package com.selrodor.live.utils.cue

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Saves selfie cam photos and prepares the pictures that are shared: the photo cropped to the
 * given ratio with the filter image drawn over it. Files go to the app's files/pictures folder.
 */
object SelfieCamUtils {

    const val TAG = "SelfieCamUtils"

    const val PICTURES_DIR = "pictures"
    const val JPEG_QUALITY = 90

    /**
     * The longest side of a saved photo when savePhoto is asked to scale it down.
     */
    const val MAX_PHOTO_SIZE = 1920

    /**
     * Connect and read timeout in milliseconds for a filter loaded over HTTP(S).
     */
    const val FILTER_TIMEOUT = 15000

    /**
     * A saved picture: its file and its size in pixels.
     */
    class Image(val uri: Uri, val path: String, val width: Int, val height: Int)

    /**
     * Decodes the camera's JPEG, turns it clockwise by [rotation] degrees and saves it.
     * With [scaleDown] a photo whose longest side exceeds MAX_PHOTO_SIZE is scaled down to it.
     * Returns null when the JPEG cannot be decoded or saved.
     */
    @JvmStatic
    @WorkerThread
    fun savePhoto(context: Context, jpeg: ByteArray, rotation: Int, scaleDown: Boolean): Image? {
        /**
         * decodeByteArray returns null rather than throwing for bytes it cannot read, hence the
         * elvis.
         */
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: run {
            CUELogger.w(TAG, "Photo cannot be decoded")
            return null
        }

        val matrix = Matrix()
        val longest = maxOf(decoded.width, decoded.height)
        /**
         * Example: 4032x3024 gives a scale of 1920/4032, about 0.476, so 1920x1440; a 1600x1200
         * photo keeps its size.
         */
        if (scaleDown && longest > MAX_PHOTO_SIZE) {
            val scale = MAX_PHOTO_SIZE.toFloat() / longest
            matrix.postScale(scale, scale)
        }
        /**
         * Applied after the scale so both go into one createBitmap call; a rotation of 90 then
         * turns the 1920x1440 example into 1440x1920.
         */
        matrix.postRotate(rotation.toFloat())

        /**
         * With rotation 0 and no scaling the matrix is identity, and the decoded bitmap itself is
         * saved.
         */
        val photo = transform(decoded, matrix)
        val file = save(context, photo, "photo_") ?: return null
        /**
         * Width and height are those of the saved bitmap, after scaling and rotation.
         */
        return Image(Uri.fromFile(file), file.path, photo.width, photo.height)
    }

    /**
     * Turns the photo by [rotation] degrees, crops its centre to ratioW:ratioH, draws the
     * [filter] image (a bundled "cue-bundle://" resource, an http(s) URL or a file) stretched
     * over the whole picture and saves it as a new JPEG. A filter that cannot be loaded is left
     * out. Returns the new picture's Uri, or null when the photo cannot be read or saved.
     */
    @JvmStatic
    @WorkerThread
    fun preparePicture(
        context: Context,
        photo: Uri,
        filter: String?,
        rotation: Int,
        ratioW: Int,
        ratioH: Int
    ): Uri? {
        // An open that fails throws an IOException, and a stream that does not decode gives null;
        // either way the call returns null.
        val decoded = try {
            openPhoto(context, photo)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            CUELogger.w(TAG, "Photo cannot be read: $photo", e)
            null
        } ?: return null

        // Only a rotation here, no scaling, so the crop below works on the full decoded size.
        val turned = transform(decoded, Matrix().apply { postRotate(rotation.toFloat()) })

        // The largest centred part of the photo with the wanted ratio.
        val width: Int
        val height: Int
        // Compares the two aspect ratios by cross-multiplying in Long, so large sides cannot
        // overflow Int. Example: a 1920x1080 photo at 4:5 gives 9600 > 4320, so the height stays
        // 1080 and the width becomes 864; at 1:1 a 1080x1920 photo keeps its width and gets height
        // 1080. Both ratio parts must be above 0 for the divisions below.
        if (turned.width.toLong() * ratioH > turned.height.toLong() * ratioW) {
            height = turned.height
            // Integer division rounds down, so the crop can be a pixel narrower than the exact
            // ratio.
            width = turned.height * ratioW / ratioH
        } else {
            width = turned.width
            height = turned.width * ratioH / ratioW
        }
        // Halves the leftover space so the crop is centred: for 1920x1080 at 4:5, left is (1920 -
        // 864) / 2 = 528 and top is 0.
        val left = (turned.width - width) / 2
        val top = (turned.height - height) / 2

        val picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        // FILTER_BITMAP_FLAG smooths the filter image when it is stretched; the crop itself is
        // copied at 1:1.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val bounds = Rect(0, 0, width, height)
        // The source rect is the centred crop and the destination is the whole new bitmap; both
        // are the same size.
        canvas.drawBitmap(turned, Rect(left, top, left + width, top + height), bounds, paint)

        // A null or blank filter is neither drawn nor logged; a filter that fails to load still
        // lets the picture be saved without it.
        if (!filter.isNullOrBlank() && !drawFilter(context, canvas, filter, bounds, paint)) {
            CUELogger.w(TAG, "Filter left out: $filter")
        }

        // A failed save gives null, not the photo's Uri.
        return save(context, picture, "picture_")?.let { Uri.fromFile(it) }
    }

    private fun drawFilter(context: Context, canvas: Canvas, filter: String, bounds: Rect, paint: Paint): Boolean {
        // Bundled filters are drawables resolved by id and scaled through their bounds; a resource
        // id of 0 or a missing drawable reports failure.
        if (CUEResourcesUtils.isLocalRes(context, filter)) {
            val resId = CUEResourcesUtils.parseLocalResId(context, filter)
            val drawable = if (resId != 0) ContextCompat.getDrawable(context, resId) else null
            drawable ?: return false
            drawable.bounds = bounds
            drawable.draw(canvas)
            return true
        }

        val bitmap = try {
            // Anything not bundled is decoded as a bitmap from HTTP(S) or a file; a decode that
            // fails gives null and thus false.
            openFilter(filter)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            CUELogger.w(TAG, "Filter cannot be read: $filter", e)
            null
        } ?: return false

        // A null source rect takes the whole filter bitmap and stretches it to bounds, whatever
        // its own ratio.
        canvas.drawBitmap(bitmap, null, bounds, paint)
        return true
    }

    private fun openPhoto(context: Context, photo: Uri): InputStream? =
        if (photo.scheme == null || photo.scheme == ContentResolver.SCHEME_FILE) {
            photo.path?.let { File(it).inputStream() }
        } else {
            context.contentResolver.openInputStream(photo)
        }

    private fun openFilter(filter: String): InputStream? {
        // Only these two prefixes go to the network, and the check is case-sensitive.
        if (filter.startsWith("http://") || filter.startsWith("https://")) {
            val connection = URL(filter).openConnection() as HttpURLConnection
            connection.connectTimeout = FILTER_TIMEOUT
            connection.readTimeout = FILTER_TIMEOUT
            // Any status but 200 means no filter; the connection is closed here because no stream
            // is handed back.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return null
            }
            return connection.inputStream
        }

        val file = File(Uri.parse(filter).takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.path ?: filter)
        // isFile is false for a folder or a missing path, giving null instead of an exception.
        return if (file.isFile) file.inputStream() else null
    }

    /**
     * Returns the same object when the matrix does nothing, so the result is not always a new
     * bitmap.
     */
    private fun transform(bitmap: Bitmap, matrix: Matrix): Bitmap =
        if (matrix.isIdentity) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

    /**
     * createTempFile picks a unique name from the prefix, e.g. photo_ plus digits plus .jpg, so
     * saves never overwrite each other.
     */
    private fun save(context: Context, bitmap: Bitmap, prefix: String): File? = try {
        val dir = File(context.filesDir, PICTURES_DIR).apply { mkdirs() }
        val file = File.createTempFile(prefix, ".jpg", dir)
        // compress returns false when the bitmap cannot be encoded, and that also gives null.
        val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        if (written) file else null
    } catch (e: IOException) {
        CUELogger.w(TAG, "Picture cannot be saved", e)
        null
    }
}
