/*
 * Keeps the API key in a private preferences file and falls back to a key from app resources when
 * none is stored. init must run first, because setApiKey and apiKey read lateinit fields that
 * throw until it sets them.
 */
package com.selrodor.live.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.selrodor.live.R

/**
 * Preferences storage for the SDK data.
 *
 * You need to call initialization method before using it.
 */
internal object CUEStore {

    @SuppressLint("StaticFieldLeak")
    private lateinit var context: Context

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The application context is kept, so this singleton holds no Activity.
        this.context = context.applicationContext
        prefs = this.context.getSharedPreferences(PREF_CONFIG_FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * we override apiKey if set only
     */
    fun setApiKey(apiKey: String?) {
        when {
            // Removing the key makes apiKey return the resource default again.
            apiKey == null -> prefs.edit().remove(PREF_API_KEY).apply()
            else -> prefs.edit().putString(PREF_API_KEY, apiKey).apply()
        }
    }

    val apiKey: String get() {
        val default = context.getString(R.string.cue_client_api_key)
        // The elvis also covers a null return from getString.
        return prefs.getString(PREF_API_KEY, default) ?: default
    }

    private const val PREF_CONFIG_FILENAME = "cue_config"
    private const val PREF_API_KEY = "cue:apiKey"
}
