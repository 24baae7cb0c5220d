/*
 * Turns raw triggers from three sources into CUETone values on the main thread. Data arrives
 * through watchData, whose observer stores it for makeTone and forwards it to each source and to
 * the MQTT notifier. Heard triggers come back through callback, are resolved by makeTone against
 * that stored data and, when a service holds them, become the value and are logged by the
 * notifier. The process methods set tones directly, without the notifier. Every value write
 * happens on the main thread.
 */
package com.selrodor.live.viewmodel

import android.app.Application
import android.os.Looper
import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.repository.CUEToneMqttNotifier
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.CUEUtils

/**
 * The tone stream: every trigger heard by the broadcast, MQTT and engine sources, looked up in the
 * latest CUEData and handed on as a CUETone of the type of the service that holds it. Triggers
 * that no service holds, or heard before any data, are dropped.
 *
 * The sources listen while the tones are observed. The last tone is kept, so an observer that
 * comes later still gets it; a null value means no tone (after [clearSavedTone]).
 */
class CUEToneLiveData(application: Application) : LiveData<CUETone?>() {

    interface CueToneCallback {
        fun onCUEToneHeard(mode: Int, trigger: String, latency: Long, source: CUEToneSource)
    }

    /**
     * Called by the sources from any thread; the tone is set on the main thread and published to
     * the watcher topic.
     */
    private val callback = object : CueToneCallback {
        // mode and source are only logged; trigger and latency shape the tone.
        override fun onCUEToneHeard(mode: Int, trigger: String, latency: Long, source: CUEToneSource) {
            // Taken before the hop to the main thread, so time spent in the queue does not shift
            // the tone's timestamp.
            val heardAt = System.currentTimeMillis()
            CUELogger.i(TAG, "${source.name} heard $trigger mode=$mode latency=$latency")
            val deliver = Runnable {
                val tone = makeTone(trigger, heardAt, latency, false) ?: return@Runnable
                value = tone
                notifier.logTone(tone)
            }
            // On the main thread the tone is set at once; otherwise it is posted, since LiveData's
            // setValue must run on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                deliver.run()
            } else {
                AppExecutors.getInstance().mainThread().execute(deliver)
            }
        }
    }

    /**
     * Built with callback, so callback must be declared above: Kotlin runs property initialisers
     * from top to bottom.
     */
    private val sources: List<CUEToneSource> = listOf(
        CUEBroadcastToneSource(application, callback),
        CUEMqttToneSource(application, callback),
        CUEEngineToneSource(application, callback)
    )

    private val notifier = CUEToneMqttNotifier(application)

    /**
     * Written by dataObserver and read by makeTone, both on the main thread.
     */
    private var cueData: CUEData? = null

    private var watchedData: LiveData<CUEData>? = null

    /**
     * Null updates are ignored, so the last good data stays in use.
     */
    private val dataObserver = Observer<CUEData?> { data ->
        if (data == null) return@Observer
        cueData = data
        sources.forEach { it.apply(data) }
        notifier.apply(data)
    }

    /**
     * Driven by LiveData's count of active observers: called when it goes from 0 to 1, while
     * onInactive is called when it falls back to 0.
     */
    override fun onActive() {
        sources.forEach { it.start() }
    }

    override fun onInactive() {
        sources.forEach { it.stop() }
    }

    /**
     * Keeps the latest data of [data] for the trigger lookups and hands it to the sources.
     */
    @MainThread
    fun watchData(data: LiveData<CUEData>) {
        // Detaches the previous LiveData so only one data feed updates cueData; observeForever
        // keeps this observer attached, whatever the lifecycle, until it is replaced here.
        watchedData?.removeObserver(dataObserver)
        watchedData = data
        data.observeForever(dataObserver)
    }

    /**
     * A demo tone: set as heard now, with the demo flag.
     */
    @MainThread
    fun processTone(tone: String) {
        // A demo tone gets latency 0 and is not sent to the notifier; a symbol no service holds is
        // dropped and the value stays as it was.
        makeTone(tone, System.currentTimeMillis(), 0L, true)?.let { value = it }
    }

    /**
     * A light show's TriggerRequest: the trigger is set as heard now.
     */
    @MainThread
    fun processTriggerFromLightShow(trigger: String) {
        // Unlike tones from callback, this one is not logged to the notifier.
        makeTone(trigger, System.currentTimeMillis(), 0L, false)?.let { value = it }
    }

    /**
     * A light show's ToneRequest: the saved tone, if any, is handed to the observers again as it
     * is (same trigger and timestamp).
     */
    @MainThread
    fun processToneFromLightShow(attempts: Int) {
        val tone = value
        CUELogger.i(TAG, "Tone request from light show: attempts=$attempts tone=${tone?.trigger}")
        // Setting the same object again still re-dispatches it to every active observer; attempts
        // is only logged.
        if (tone != null) value = tone
    }

    /**
     * Drops the saved tone: observers get null, which means no tone.
     */
    @MainThread
    fun clearSavedTone() {
        value = null
    }

    private fun makeTone(trigger: String, timestamp: Long, latency: Long, demo: Boolean): CUETone? {
        val data = cueData
        // No data yet and an unknown symbol both give null here; the log line says which.
        val triggerable = data?.let { CUEUtils.findTriggerable(it, trigger) }
        if (triggerable == null) {
            CUELogger.w(TAG, "Trigger $trigger dropped: " + if (data == null) "no data yet" else "no service holds it")
            return null
        }
        // The tone takes the type of the service that holds the symbol, found in findTriggerable's
        // lookup order.
        return CUETone(trigger, triggerable.type, timestamp, latency, demo)
    }

    private companion object {
        private const val TAG = "CUEToneLiveData"
    }
}
