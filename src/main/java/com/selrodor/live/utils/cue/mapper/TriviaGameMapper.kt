/*
 * Builds a lookup from trigger symbol to trivia game in one pass over CUEData; missing services,
 * lists, triggers or symbols just add nothing, so the map can be empty.
 */
package com.selrodor.live.utils.cue.mapper

import com.selrodor.live.model.CUEData
import com.selrodor.live.model.trivia.TriviaGame

/**
 * Trivia games by trigger symbol. When two games share a symbol, the first one keeps it.
 */
class TriviaGameMapper {

    fun map(data: CUEData): Map<String, TriviaGame> {
        // LinkedHashMap keeps the symbols in the order they first appear in the data.
        val result = LinkedHashMap<String, TriviaGame>()
        data.services?.triviaGames?.forEach { triviaGame ->
            triviaGame.service?.triggers?.forEach { trigger ->
                trigger.symbol?.let { result.putIfAbsent(it, triviaGame) }
            }
        }
        return result
    }
}
