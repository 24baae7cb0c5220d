/*
 * Holds the cue data pipeline. loadData pushes a refresh flag that switchMap turns into a
 * repository load. Each non-null CUEData result is republished through cueData, which also
 * requests a prefetch of its demo track and starts background caching of its resources. lightShows
 * and triviaGames are maps recomputed from every cueData emission.
 */
package com.selrodor.live.viewmodel

import android.app.Application
import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selrodor.live.extension.launchOnBackground
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.repository.CUEResourceRepository
import com.selrodor.live.repository.data.CUEDataRepository
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.mapper.LightShowsMapper
import com.selrodor.live.utils.cue.mapper.TriviaGameMapper

@Keep
class CUEDataViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "CUEDataViewModel"

    private val dataRepository = CUEDataRepository(application)
    private val resourceRepository = CUEResourceRepository(application)

    private val mLightShowsMapper = LightShowsMapper()
    private val mTriviaGameMapper = TriviaGameMapper()
    private val dataRequest = MutableLiveData<Boolean>()
    private val resourceRequest = MutableLiveData<String>()

    /**
     * Each new URL swaps the observed prefetch source, and a null URL gives no source, so nothing
     * is emitted for it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @Keep
    val prefetchResource: LiveData<CUEResourceRepository.CUEResource> =
        resourceRequest.switchMap { resourceUrl ->
            resourceUrl?.let { resourceRepository.prefetch(it) }
        }

    private val cueDataRequest: LiveData<CUEData> = dataRequest.switchMap { refresh ->
        dataRepository(refresh)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @Keep
    val cueData: LiveData<CUEData> = MediatorLiveData<CUEData>().also { data ->
        data.addSource(cueDataRequest) {
            // Null results from the repository are dropped, so observers never see a null CUEData.
            it ?: return@addSource
            CUELogger.i(TAG, "New CUEData read")
            data.postValue(it)
            // Feeds the demo track URL back into resourceRequest, so every new data set also
            // triggers a prefetch of that track.
            resourceRequest.postValue(it.demoTrackUrl)
            cacheResources(it)
        }
    }

    @Keep
    val lightShows: LiveData<Map<String, LightShow>> =
        cueData.map { mLightShowsMapper.map(it) }

    @Keep
    val triviaGames: LiveData<Map<String, TriviaGame>> =
        cueData.map { mTriviaGameMapper.map(it) }

    @Keep
    @MainThread
    fun loadData(refresh: Boolean) {
        // Setting the value needs the main thread, and each call makes switchMap invoke
        // dataRepository again with the given flag.
        dataRequest.value = refresh
    }

    @Keep
    @MainThread
    fun prefetchResource(url: String) {
        resourceRequest.value = url
    }

    private fun cacheResources(data: CUEData) {
        launchOnBackground {
            resourceRepository.cacheResources(data)
        }
    }
}
