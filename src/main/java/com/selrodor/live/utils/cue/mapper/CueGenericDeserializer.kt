/*
 * Parses a JSON element into the runtime class of a given default value, and on any exception logs
 * the raw JSON and returns that same default instance.
 */
package com.selrodor.live.utils.cue.mapper

import com.selrodor.live.analytics.AnalyticsLogger
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CueGenericDeserializer<T : Any>(
    val logger: AnalyticsLogger,
    val defaultReturnValue: T
) : JsonDeserializer<T> {

    companion object {
        @JvmField
        val gson = Gson()
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        try {
            // The target class comes from the default value's runtime class and typeOfT is
            // ignored, so the cast to T is unchecked and any generic type arguments are not seen
            // by Gson.
            return gson.fromJson(json, defaultReturnValue.javaClass) as T
        }
        catch (e: Exception) {
            logger.logJsonParseException(json.toString(), e)
            return defaultReturnValue
        }
    }
}
