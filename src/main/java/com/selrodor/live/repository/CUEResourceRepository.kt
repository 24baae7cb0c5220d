package com.selrodor.live.repository

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.selrodor.live.CUEDispatchers
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.CUEDataPrefetchGeneratorUtil
import com.selrodor.live.utils.cue.CUECacheUtils
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.CUEResourcesUtils

class CUEResourceRepository(private val context: Context) {

    /**
     * Prefetch resource and cache it
     *
     * @param url to download
     *
     * @return live data with download result
     */
    fun prefetch(url: String): LiveData<CUEResource> =
        liveData<CUEResource>(context = CUEDispatchers.io) {
            // The "unknown" type, which an empty URL also has, is emitted unloaded without
            // downloading.
            val cueType = CUEResourcesUtils.getResourceType(url)
            val cueResource = when {
                cueType == CUEResourcesUtils.RES_TYPE_UNKNOWN -> {
                    CUEResource(url, cueType, false) //unknown type of cue to store it in cache
                }
                !TextUtils.isEmpty(url) -> CUEResource(
                    url,
                    cueType,
                    CUEResourcesUtils.prefetch(context, url)
                )
                else -> null
            }
            cueResource?.let {
                CUELogger.i(TAG, "Loaded resource: $it")
                emit(it)
            }
        }

    fun cacheResources(cueData: CUEData) {
        // Builds the resource URL list from cueData, which is then downloaded into the cache.
        val resourceUrls = CUEDataPrefetchGeneratorUtil(cueData, context)
        CUECacheUtils.prefetchResources(context, resourceUrls)
    }

    data class CUEResource(val url: String, val type: String, val isLoaded: Boolean)

    companion object {
        private const val TAG = "DownloadResourceRepo"
    }
}
