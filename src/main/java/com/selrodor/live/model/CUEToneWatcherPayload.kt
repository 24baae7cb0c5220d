package com.selrodor.live.model

/**
 * What the app publishes to the watcher topic for each heard tone.
 */
data class CUEToneWatcherPayload(val trigger: String, val apiKey: String)
