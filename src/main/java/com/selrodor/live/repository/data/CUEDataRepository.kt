package com.selrodor.live.repository.data

import android.content.Context
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.selrodor.live.BuildConfig
import com.selrodor.live.CUEDispatchers
import com.selrodor.live.R
import com.selrodor.live.analytics.AnalyticsLogger
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.lightshow.Flash
import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.live.LiveController
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.repository.CUEStore
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.mapper.CUEFlashDeserializer
import com.selrodor.live.utils.cue.mapper.CueGenericDeserializer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The event data of the stored API key: the last good copy from the files dir first, then the
 * server's.
 */
class CUEDataRepository(context: Context) {

    private val context = context.applicationContext

    /**
     * Without [refresh], the cached copy (if any) comes first and the server's follows when it
     * differs. When the server cannot be read, the cached copy is emitted instead.
     */
    operator fun invoke(refresh: Boolean): LiveData<CUEData> = liveData(CUEDispatchers.io) {
        CUEStore.init(context)
        val apiKey = CUEStore.apiKey
        val cachedJson = readCache(context, apiKey)
        val cached = cachedJson?.let { parse(context, it) }
        if (!refresh && cached != null) emit(cached)

        val fetched = fetch(context, apiKey)
        when {
            fetched != null && (refresh || cached == null || fetched.json != cachedJson) -> emit(fetched.data)
            fetched == null && refresh && cached != null -> emit(cached)
        }
    }

    /**
     * [changed] is true when [json] differs from the copy cached before this fetch.
     */
    internal class Fetched(val data: CUEData, val json: String, val changed: Boolean)

    companion object {
        private const val TAG = "CUEDataRepository"
        private const val TIMEOUT = 15000

        /**
         * Reads the data of [apiKey] from the server (or from the asset BuildConfig names) and
         * keeps it as the last good copy. Null when it cannot be read or parsed.
         */
        @WorkerThread
        internal fun fetch(context: Context, apiKey: String): Fetched? {
            val json = try {
                BuildConfig.ASSETS_JSON_DATA_FILE?.let { context.assets.open(it).bufferedReader().use { r -> r.readText() } }
                    ?: download(context.getString(R.string.cue_data_url) + apiKey)
            } catch (e: Exception) {
                CUELogger.w(TAG, "Fail to read the data of $apiKey", e)
                null
            } ?: return null

            val data = parse(context, json) ?: return null
            val changed = json != readCache(context, apiKey)
            if (changed) writeCache(context, apiKey, json)
            return Fetched(data, json, changed)
        }

        private fun download(url: String): String? {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT
                connection.readTimeout = TIMEOUT
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    CUELogger.w(TAG, "Data request refused: ${connection.responseCode} $url")
                    return null
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }

        private fun parse(context: Context, json: String): CUEData? {
            val logger = CUEAnalytics(context)
            return try {
                val data = gson(logger).fromJson(json, CUEData::class.java) ?: return null
                // Items that failed to parse come back as null or as the deserializers' defaults,
                // which have no service: they are dropped here.
                data.services?.let { services ->
                    services.lightShows?.removeAll { it?.service == null }
                    services.liveControllers?.removeAll { it?.service == null }
                    services.triviaGames?.removeAll { it?.service == null }
                    services.selfieCams?.removeAll { it?.service == null }
                }
                data
            } catch (e: Exception) {
                CUELogger.w(TAG, "Fail to parse the data", e)
                logger.logJsonParseException(json, e)
                null
            }
        }

        /**
         * A bad flash becomes an invalid-type Flash; a bad service of any kind is dropped alone.
         * Light shows and live controllers hold flashes, so they are guarded by [SkipMalformed],
         * which keeps the flash deserializer in use; CueGenericDeserializer's own Gson would not.
         */
        private fun gson(logger: AnalyticsLogger): Gson = GsonBuilder()
            .registerTypeAdapter(Flash::class.java, CUEFlashDeserializer(logger))
            .registerTypeAdapter(TriviaGame::class.java, CueGenericDeserializer(logger, TriviaGame()))
            .registerTypeAdapter(SelfieCam::class.java, CueGenericDeserializer(logger, SelfieCam()))
            .registerTypeAdapterFactory(SkipMalformed(logger, LightShow::class.java, LiveController::class.java))
            .create()

        private fun cacheFile(context: Context, apiKey: String) =
            File(context.filesDir, "cue-data-" + apiKey.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

        private fun readCache(context: Context, apiKey: String): String? = try {
            cacheFile(context, apiKey).takeIf { it.isFile }?.readText()
        } catch (e: Exception) {
            CUELogger.w(TAG, "Fail to read the cached data", e)
            null
        }

        private fun writeCache(context: Context, apiKey: String, json: String) {
            val file = cacheFile(context, apiKey)
            try {
                val temp = File.createTempFile(file.name, ".tmp", file.parentFile)
                temp.writeText(json)
                if (!temp.renameTo(file)) {
                    temp.delete()
                    CUELogger.w(TAG, "Fail to cache the data")
                }
            } catch (e: Exception) {
                CUELogger.w(TAG, "Fail to cache the data", e)
            }
        }
    }

    /**
     * Reads [types] with Gson's own adapter, giving null (and a log) instead of an exception.
     */
    private class SkipMalformed(
        private val logger: AnalyticsLogger,
        private vararg val types: Class<*>
    ) : TypeAdapterFactory {

        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            if (type.rawType !in types) return null
            val delegate = gson.getDelegateAdapter(this, type)
            val elements = gson.getAdapter(JsonElement::class.java)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

                override fun read(reader: JsonReader): T? {
                    val json = elements.read(reader)
                    return try {
                        delegate.fromJsonTree(json)
                    } catch (e: Exception) {
                        logger.logJsonParseException(json.toString(), e)
                        null
                    }
                }
            }
        }
    }
}
