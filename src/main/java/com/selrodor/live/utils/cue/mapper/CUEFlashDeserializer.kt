/*
 * Parses a JSON element into a Flash, and on any exception logs the raw JSON with the analytics
 * logger and returns a default Flash instead of failing the whole parse.
 */
package com.selrodor.live.utils.cue.mapper

import com.selrodor.live.analytics.AnalyticsLogger
import com.selrodor.live.model.lightshow.Flash
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CUEFlashDeserializer(
    val logger: AnalyticsLogger
) : JsonDeserializer<Flash> {

    /**
     * A plain Gson has no custom adapters registered, so parsing Flash here never calls back into
     * this deserializer.
     */
    val gson = Gson()

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Flash {
        try {
            return gson.fromJson(json, Flash::class.java)
        }
        catch (e: Exception) {
            logger.logJsonParseException(json.toString(), e)
            return Flash()
        }
    }
}
