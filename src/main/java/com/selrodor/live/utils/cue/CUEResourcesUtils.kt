/*
 * Turns CUE resource URLs into Android resources or prefetched content. A URL that starts with the
 * bundle-filename string is local and maps to a drawable or raw resource ID by its file name. Any
 * other URL goes to the image-loader extensions or is downloaded to a file. The type comes from
 * the URL's ending, and image is tested before media. prefetch blocks on image loads, so it needs
 * a worker thread.
 */
package com.selrodor.live.utils.cue

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.Size
import androidx.annotation.StringDef
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import com.selrodor.live.R
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.extension.loadDrawable
import com.selrodor.live.extension.prefetch
import com.selrodor.live.utils.IoUtils
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CUEResourcesUtils {

    const val TAG = "CUEResourcesUtils"

    const val RES_TYPE_RAW = "raw"
    const val RES_TYPE_DRAWABLE = "drawable"
    const val RES_TYPE_UNKNOWN = "unknown"

    @JvmStatic
    fun isLocalRes(context: Context, uri: String?): Boolean =
        uri?.startsWith(getLocalResPrefix(context)) == true

    fun getLocalResPrefix(context: Context): String = context.getString(R.string.cue_bundle_filename)

    @ResourceType
    @JvmStatic
    fun getResourceType(url: String): String = when {
        isImage(url) -> RES_TYPE_DRAWABLE
        isMedia(url) -> RES_TYPE_RAW
        else -> RES_TYPE_UNKNOWN
    }

    fun isImage(url: String?) = url != null && checkExtension(url, "gif", "png", "jpg", "jpeg")
    fun isMedia(url: String?) = url != null && checkExtension(url, "wav", "mp3")

    @JvmStatic
    fun loadDrawable(context: Context, url: String, callback: (Drawable?) -> Unit) {
        // Local URLs resolve at once on the caller's thread; remote ones reach the callback
        // whenever the loader answers.
        if (isLocalRes(context, url)) {
            callback.invoke(ContextCompat.getDrawable(context, parseLocalResId(context, url)))
        } else {
            context.loadDrawable(url) {
                callback.invoke(it)
            }
        }
    }

    @JvmStatic
    @WorkerThread
    fun prefetch(context: Context, url: String): Boolean {
        // Local resources are already bundled, so there is nothing to fetch and false is returned.
        if (url.isEmpty() || isLocalRes(context, url)) {
            return false
        }

        CUELogger.d(TAG, "Pre-fetch.. $url")
        return when {
            isMedia(url) -> prefetchMedia(context, url)
            isImage(url) -> prefetchImage(context, url)
            else -> run {
                val message = "Unknown resource type: $url"
                CUELogger.w(TAG, message)
                CUEAnalytics.logError(context, message)
                false
            }
        }
    }

    fun prefetchImage(context: Context, url: String): Boolean {
        // The latch is released by the loader's callback, and await has no timeout, so the thread
        // waits until that callback runs.
        val countDownLatch = CountDownLatch(1)
        // Blocks the worker thread until the image loader reports back
        context.prefetch(url) {
            CUELogger.d(TAG, "Pre-fetched $url")
            countDownLatch.countDown()
        }

        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            // An interrupt ends the wait early: the flag is kept and false is returned.
            Thread.currentThread().interrupt()
            return false
        }

        return true
    }

    fun prefetchMedia(context: Context, url: String): Boolean {
        // The download starts in a new IO scope that nobody waits on, so true only means the
        // download was started, not that it finished.
        CoroutineScope(Dispatchers.IO).launch {
            val outputFile = File(LightShowUtils.createFileNameFromURL(context, url))
            IoUtils.downloadToFile(url, outputFile)
        }
        return true
    }

    @JvmStatic
    @DrawableRes
    @RawRes
    fun parseLocalResId(context: Context, url: String): Int {
        if (TextUtils.isEmpty(url)) {
            return 0
        }

        val localResPrefix = getLocalResPrefix(context)
        if (!url.startsWith(localResPrefix)) {
            return 0
        }

        // Using lastIndexOf keeps the text after the last copy of the prefix, e.g. prefix P and
        // "PIntro-Logo.PNG" give "Intro-Logo.PNG".
        val urlWithoutLocalPrefix =
            url.substring(url.lastIndexOf(localResPrefix) + localResPrefix.length)
        if (urlWithoutLocalPrefix.isEmpty()) {
            return 0
        }

        // The type comes from the full URL's ending; an unknown ending is logged to analytics and
        // yields 0.
        val resType = when {
            isImage(url) -> RES_TYPE_DRAWABLE
            isMedia(url) -> RES_TYPE_RAW
            else -> run {
                val message = "Unknown resource type: $url"
                CUEAnalytics.logError(context, message)
                return 0
            }
        }

        // Continuing the example, "Intro-Logo.PNG" becomes "intrologo", to fit resource naming.
        val fileNameWithoutExt = urlWithoutLocalPrefix
                .substring(0, urlWithoutLocalPrefix.lastIndexOf('.'))
                .lowercase(Locale.ROOT)
                .replace("-", "")

        // getIdentifier returns 0 when no resource matches, so 0 is the single "not found" value
        // across this method.
        return context.resources.getIdentifier(
            fileNameWithoutExt,
            resType,
            context.packageName
        )
    }

    /**
     * Only the last four characters are lowercased and tested, so "a.JPEG" matches "jpeg" and
     * "b.mp3" matches through ".mp3".
     */
    fun checkExtension(@Size(min = 4) url: String, vararg extensions: String) = when {
        url.length > 3 -> extensions.any {
            url.substring(url.length - 4)
                .lowercase(Locale.ROOT)
                .endsWith(it)
        }
        else -> false
    }

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(RES_TYPE_RAW, RES_TYPE_DRAWABLE, RES_TYPE_UNKNOWN)
    annotation class ResourceType

}
