/*
 * Builds a lookup from trigger symbol to light show in one pass over CUEData; missing services,
 * lists, triggers or symbols just add nothing, so the map can be empty.
 */
package com.selrodor.live.utils.cue.mapper

import com.selrodor.live.model.CUEData
import com.selrodor.live.model.lightshow.LightShow

/**
 * Light shows by trigger symbol. When two shows share a symbol, the first one keeps it.
 */
class LightShowsMapper {

    fun map(data: CUEData): Map<String, LightShow> {
        // LinkedHashMap keeps the symbols in the order they first appear in the data.
        val result = LinkedHashMap<String, LightShow>()
        data.services?.lightShows?.forEach { lightShow ->
            lightShow.service?.triggers?.forEach { trigger ->
                trigger.symbol?.let { result.putIfAbsent(it, lightShow) }
            }
        }
        return result
    }
}
