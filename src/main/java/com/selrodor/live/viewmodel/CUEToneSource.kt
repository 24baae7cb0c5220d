/*
 * A subclass supplies start and stop and may override apply; name is what the tone stream writes
 * in its log line for each heard trigger.
 */
package com.selrodor.live.viewmodel

import com.selrodor.live.model.CUEData

/**
 * One way a trigger reaches the app (broadcast, MQTT, engine). CUEToneLiveData starts the source
 * while its tones are observed, stops it after, and hands it every CUEData update; the source
 * reports each heard trigger to [callback].
 */
abstract class CUEToneSource(protected val callback: CUEToneLiveData.CueToneCallback) {

    abstract fun start()

    abstract fun stop()

    /**
     * Called with each CUEData update. Sources that depend on the data override it.
     */
    open fun apply(cueData: CUEData) {}

    abstract val name: String
}
