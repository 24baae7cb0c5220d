/*
 * Each prefetch* method turns one service into the set of its remote resource URLs, and
 * prefetchResources then downloads such a set on a worker thread. remoteUrls is the shared filter,
 * so all three sets drop null, blank and bundled entries and hold each URL once.
 */
package com.selrodor.live.utils.cue

import android.content.Context
import androidx.annotation.WorkerThread
import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame

/**
 * The resources (images and sounds) that services name, and their download into the cache.
 * Bundled resources are left out.
 */
object CUECacheUtils {

    private const val TAG = "CUECacheUtils"

    /**
     * The image and sound URLs of the show's flashes.
     */
    @JvmStatic
    fun prefetchLS(context: Context, lightShow: LightShow): Set<String> =
        remoteUrls(context, lightShow.sequence.map { it.url }
            .filter { CUEResourcesUtils.isImage(it) || CUEResourcesUtils.isMedia(it) })

    /**
     * The bottom image plus each filter's image; a null filter list adds nothing.
     */
    @JvmStatic
    fun prefetchSelfieCam(context: Context, selfieCam: SelfieCam): Set<String> =
        remoteUrls(context, listOf(selfieCam.bottomImageUrl) + selfieCam.filters.orEmpty().map { it.imageUrl })

    @JvmStatic
    fun prefetchTrivia(context: Context, triviaGame: TriviaGame): Set<String> =
        remoteUrls(context, listOf(triviaGame.sponsorImageURL))

    /**
     * Fetches each URL in turn on the calling thread; one failure does not stop the others.
     */
    @JvmStatic
    @WorkerThread
    fun prefetchResources(context: Context, urls: Set<String>) {
        urls.forEach { url ->
            try {
                // Caught as Exception, not only IOException, so any error from one download is
                // logged and the loop goes on.
                CUEResourcesUtils.prefetch(context, url)
            } catch (e: Exception) {
                CUELogger.w(TAG, "Fail to prefetch $url", e)
            }
        }
    }

    /**
     * toSet keeps the order in which URLs are first seen and drops repeats, so an image used by
     * ten flashes is fetched once.
     */
    private fun remoteUrls(context: Context, urls: List<String?>): Set<String> =
        urls.filterNotNull()
            .filter { it.isNotBlank() && !CUEResourcesUtils.isLocalRes(context, it) }
            .toSet()
}
