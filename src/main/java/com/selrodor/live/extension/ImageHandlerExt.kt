/*
 * Loads images in three tiers: bundled drawables, which resolve at once; a process-wide LRU of
 * decoded bitmaps; and a file cache that downloads fill. loadImage and loadDrawable check the fast
 * tiers on the caller's thread, decode on the network executor and post the result to the main
 * thread. prefetch only fills the file tier. All of them share decode and imageFile, so a URL
 * always maps to the same file and cache key.
 */
package com.selrodor.live.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.IoUtils
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.CUEResourcesUtils
import java.io.File
import java.security.MessageDigest

/*
 * Images by URL: downloaded once into cacheDir/cue-images (the file named by the URL's hash),
 * decoded off the main thread and kept decoded in a small memory cache. Bundled resources
 * ("cue-bundle://name.png") come from the app's drawables.
 */

private const val TAG = "ImageHandler"
private const val IMAGE_DIR = "cue-images"

/**
 * Decoded images, by URL, up to 16 MB.
 */
private val memoryCache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
    // The size is counted in bitmap bytes, so 16 MB holds about four 1024x1024 ARGB_8888 images of
    // 4 MB each.
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}

/**
 * Shows the image of [url] and tells [callback] on the main thread whether it did.
 */
fun ImageView.loadImage(url: String?, callback: ((Boolean) -> Unit)? = null) {
    // A null or blank URL fails at once, on the calling thread.
    if (url.isNullOrBlank()) {
        callback?.invoke(false)
        return
    }
    if (CUEResourcesUtils.isLocalRes(context, url)) {
        val resId = CUEResourcesUtils.parseLocalResId(context, url)
        // A resource id of 0 means no resource was found; the view then keeps its previous image.
        if (resId != 0) setImageResource(resId)
        callback?.invoke(resId != 0)
        return
    }
    // A memory hit is shown synchronously, without any thread hop.
    memoryCache.get(url)?.let {
        setImageBitmap(it)
        callback?.invoke(true)
        return
    }
    // Only the application context is captured for the worker thread.
    val appContext = context.applicationContext
    AppExecutors.getInstance().networkIO().execute {
        val bitmap = decode(appContext, url)
        AppExecutors.getInstance().mainThread().execute {
            // On failure, the view keeps whatever it showed before.
            if (bitmap != null) setImageBitmap(bitmap)
            callback?.invoke(bitmap != null)
        }
    }
}

/**
 * Shows the first frame of the GIF at [url].
 */
fun ImageView.loadGif(url: String?, callback: ((Boolean) -> Unit)? = null) = loadImage(url, callback)

/**
 * Downloads [url] into the image cache unless it is there already. Off the main thread the work
 * runs on the calling thread, and so does [callback]; on the main thread it runs on a network
 * thread.
 */
fun Context.prefetch(url: String, callback: ((Boolean) -> Unit)?) {
    val appContext = applicationContext
    val work = Runnable {
        val file = imageFile(appContext, url)
        // An existing file counts as loaded without being decoded first.
        val loaded = file.isFile || IoUtils.downloadToFile(url, file)
        CUELogger.d(TAG, "Prefetch $url: $loaded")
        callback?.invoke(loaded)
    }
    if (Looper.myLooper() == Looper.getMainLooper()) AppExecutors.getInstance().networkIO().execute(work)
    else work.run()
}

/**
 * Gives [callback] on the main thread the drawable of [url], or null when it cannot be loaded.
 */
fun Context.loadDrawable(url: String, callback: (Drawable?) -> Unit) {
    if (CUEResourcesUtils.isLocalRes(this, url)) {
        val resId = CUEResourcesUtils.parseLocalResId(this, url)
        // Local resources answer synchronously on the calling thread, not through the main-thread
        // executor.
        callback(if (resId != 0) ContextCompat.getDrawable(this, resId) else null)
        return
    }
    val appContext = applicationContext
    AppExecutors.getInstance().networkIO().execute {
        val bitmap = decode(appContext, url)
        AppExecutors.getInstance().mainThread().execute {
            callback(bitmap?.let { BitmapDrawable(appContext.resources, it) })
        }
    }
}

/**
 * Drops the decoded images; the downloaded files stay.
 */
@Suppress("UNUSED_PARAMETER")
fun cleanCache(context: Context) {
    // evictAll empties the memory tier, so the next request decodes from the file again.
    memoryCache.evictAll()
}

private fun decode(context: Context, url: String): Bitmap? {
    // Checked again on the worker, because another load may have decoded the same URL since the
    // caller's own check.
    memoryCache.get(url)?.let { return it }
    val file = imageFile(context, url)
    // A missing file is downloaded first; if the download fails, there is nothing to decode.
    if (!file.isFile && !IoUtils.downloadToFile(url, file)) return null
    val bitmap = BitmapFactory.decodeFile(file.path)
    // Only successful decodes are cached, so an undecodable file is decoded again on every
    // request.
    if (bitmap == null) CUELogger.w(TAG, "Fail to decode $url") else memoryCache.put(url, bitmap)
    return bitmap
}

private fun imageFile(context: Context, url: String): File {
    // The SHA-1 hex of the URL bytes gives a 40-character name that is the same for the same URL
    // on every run and valid as a file name whatever characters the URL contains.
    val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        .joinToString("") { "%02x".format(it) }
    return File(File(context.cacheDir, IMAGE_DIR), hash)
}
