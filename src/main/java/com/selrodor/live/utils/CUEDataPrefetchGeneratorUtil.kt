/*
 * Builds the set of resource URLs to prefetch for a CUEData payload. Top-level URL fields are
 * added first. Then each light show, selfie cam and trivia game contributes the URLs returned by
 * CUECacheUtils. When CUEUtils.isLiveApp is true for the stored API key, only services matching a
 * demo trigger are prefetched. Every helper writes into one shared HashSet, so duplicate URLs
 * collapse.
 */
package com.selrodor.live.utils

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import com.selrodor.live.R
import com.selrodor.live.extension.isNotNullAndBlank
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEServices
import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.repository.CUEStore
import com.selrodor.live.utils.cue.CUECacheUtils
import com.selrodor.live.utils.cue.CUEUtils
import java.util.HashSet

internal object CUEDataPrefetchGeneratorUtil {

    /**
     * Lets callers write CUEDataPrefetchGeneratorUtil(cueData, context) to obtain the URL set.
     */
    operator fun invoke(cueData: CUEData, context: Context): Set<String> = getPrefetchResourceUrls(cueData, context)
    private fun getPrefetchResourceUrls(data: CUEData, context: Context): Set<String> {
        // Computed once and passed down, so all three service types apply the same live-app
        // filtering.
        val isLiveApp = CUEUtils.isLiveApp(CUEStore.apiKey)
        val prefetchList: MutableSet<String> = HashSet()
        processGenericFieldsUrls(data, prefetchList)
        // With null services, the result holds only the generic URLs.
        data.services?.let { services ->
            processServicesUrls(services, context, isLiveApp, data, prefetchList)
        }
        return prefetchList
    }

    private fun processGenericFieldsUrls(data: CUEData, prefetchList: MutableSet<String>) {
        // Each field goes through isNotNullAndBlank, whose block adds it to the set. The fields
        // are checked independently, so one absent URL does not stop the others.
        data.clientImageUrl.isNotNullAndBlank {
            prefetchList.add(it)
        }

        data.demoTriggerLightShowUrl.isNotNullAndBlank {
            prefetchList.add(it)
        }

        data.demoTriggerSelfieCamUrl.isNotNullAndBlank {
            prefetchList.add(it)
        }

        data.demoTriggerTriviaUrl.isNotNullAndBlank {
            prefetchList.add(it)
        }

        data.demoTrackUrl.isNotNullAndBlank {
            prefetchList.add(it)
        }
    }

    private fun processServicesUrls(
        services: CUEServices,
        context: Context,
        isLiveApp: Boolean,
        data: CUEData,
        prefetchList: MutableSet<String>
    ) {
        // Each list is optional. A null list contributes nothing, and the remaining lists are
        // still processed.
        services.lightShows?.let { lightShows ->
            processLightShowsUrls(lightShows, context, isLiveApp, data, prefetchList)
        }
        services.selfieCams?.let { selfieCams ->
            processSelfieCamsUrls(selfieCams, context, isLiveApp, data, prefetchList)
        }
        services.triviaGames?.let { triviaGames ->
            processTriviaUrls(triviaGames, context, isLiveApp, data, prefetchList)
        }
    }

    private fun processLightShowsUrls(
        lightShows: List<LightShow>,
        context: Context,
        isLiveApp: Boolean,
        data: CUEData,
        prefetchList: MutableSet<String>
    ) {
        // In the live app, only shows whose trigger matches this list are prefetched. The list
        // holds the bundled resource trigger, plus the payload's demoTriggerLightShow when it is
        // present.
        val demoTriggers = getDemoTriggers(context.resources, data.demoTriggerLightShow, R.string.cue_demo_ls_trigger_03)

        lightShows.forEach {
            // return@forEach skips only this show and continues the loop. Outside the live app,
            // every show is prefetched.
            if (isLiveApp && !CUEUtils.hasTrigger(it, demoTriggers)) {
                return@forEach
            }
            prefetchList.addAll(CUECacheUtils.prefetchLS(context, it))
        }
    }

    private fun processSelfieCamsUrls(
        selfieCams: List<SelfieCam>,
        context: Context,
        isLiveApp: Boolean,
        data: CUEData,
        prefetchList: MutableSet<String>
    ) {
        // Same filter as light shows, built from the selfie cam resource string and
        // data.demoTriggerSelfieCam.
        val demoTriggers = getDemoTriggers(context.resources, data.demoTriggerSelfieCam, R.string.cue_demo_sc_trigger_03)

        selfieCams.forEach {
            if (isLiveApp && !CUEUtils.hasTrigger(it, demoTriggers)) {
                return@forEach
            }
            prefetchList.addAll(CUECacheUtils.prefetchSelfieCam(context, it))
        }
    }

    private fun processTriviaUrls(
        triviaGames: List<TriviaGame>,
        context: Context,
        isLiveApp: Boolean,
        data: CUEData,
        prefetchList: MutableSet<String>
    ) {
        // Same filter again, built from the trivia resource string and data.demoTriggerTrivia.
        val demoTriggers = getDemoTriggers(context.resources, data.demoTriggerTrivia, R.string.cue_demo_trivia_trigger_03)

        triviaGames.forEach {
            if (isLiveApp && !CUEUtils.hasTrigger(it, demoTriggers)) {
                return@forEach
            }
            prefetchList.addAll(CUECacheUtils.prefetchTrivia(context, it))
        }
    }

    /**
     * Returns one or two entries. With a null demoTrigger, the list holds only the resource
     * string. With a value, it holds the resource string followed by that value.
     */
    private fun getDemoTriggers(resources: Resources, demoTrigger: String?, @StringRes demoTriggerRes: Int): List<String> {
        val demoTriggers = mutableListOf(resources.getString(demoTriggerRes))
        demoTrigger?.let {
            demoTriggers.add(it)
        }

        return demoTriggers
    }
}
