/*
 * Delivers cue triggers that arrive as JSON messages on the API-key topic. apply enables the
 * source when the data asks for MQTT or its dry-run mode, and it subscribes at once if not already
 * started; start does nothing until then. Each message is logged to analytics, but only a
 * non-dry-run message reaches the callback. That callback is either delayed until the scheduled
 * time or fired immediately with its lateness as latency.
 */
package com.selrodor.live.viewmodel

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.analytics.CUEAnalyticsEvent
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CueMqttPayload
import com.selrodor.live.repository.CUEMqttRepository
import com.selrodor.live.repository.CUEStore
import com.selrodor.live.utils.TimeUtils
import com.selrodor.live.utils.cue.CUELogger
import com.google.gson.Gson

class CUEMqttToneSource(context: Context, callback: CUEToneLiveData.CueToneCallback) :
    CUEToneSource(callback), CUEMqttRepository.OnMessageListener {

    companion object {
        internal const val TAG = "CUEMqttToneSource"
    }

    private val topic = "live/${CUEStore.apiKey}"

    private val context: Context = context.applicationContext
    private val gson: Gson = Gson()
    private val mqttClient = CUEMqttRepository(context)
    /**
     * Delayed callbacks run on the looper of the thread that constructs this source.
     */
    private val handler = Handler()
    private var isStarted = false
    private var enabled = false
    private var isDryRun = false

    override fun apply(cueData: CUEData) {
        super.apply(cueData)
        enabled = cueData.usesMqtt || cueData.usesMqttDryRun
        isDryRun = cueData.usesMqttDryRun
        CUELogger.i(TAG, "MQTT is enabled=$enabled isStarted=$isStarted")
        if (enabled && !isStarted) {
            start()
        }
    }

    override fun start() {
        // isStarted stays false while disabled, so a later apply can still start the subscription.
        if (!enabled) return
        isStarted = true
        mqttClient.subscribe(topic, this@CUEMqttToneSource)
    }

    override fun stop() {
        mqttClient.unsubscribe(topic, this@CUEMqttToneSource)
        isStarted = false
    }

    override fun onMessageArrived(topic: String, payload: String) {
        CUELogger.d(TAG, "payload topic=$topic data=$payload")
        if (TextUtils.isEmpty(payload)) return

        val cuePayload = gson.fromJson(payload, CueMqttPayload::class.java)
        CUEAnalytics.logEvent(
            context,
            CUEAnalyticsEvent.Builder("event_mqtt_triggerHeard")
                .addParam("timestampTrigger", System.currentTimeMillis().toString() + "-" + cuePayload.trigger)
                .build()
        )

        CUELogger.i(TAG, "isDryRun=$isDryRun")
        // Dry run stops here: the message is parsed and logged but never triggers a cue.
        if (!isDryRun) {
            val trueTime = TimeUtils.trueTime
            val now = System.currentTimeMillis()
            CUELogger.d(TAG, "now system=$now truetime=$trueTime diff=${now - trueTime}")
            CUELogger.d(TAG, "timestamp=${cuePayload.timestamp} delay=${cuePayload.delay}")
            CUELogger.d(TAG, "timestamp - now = ${cuePayload.timestamp - trueTime}")
            // Milliseconds until the trigger should fire, measured against the corrected clock.
            // With timestamp 10000, trueTime 9500 and delay 200 the result is 700, so the callback
            // is posted 700 ms later. With timestamp 9000 the result is -300, so it fires now with
            // latency 300.
            val diff = cuePayload.timestamp - trueTime + cuePayload.delay
            CUELogger.d(TAG, "trigger timeout=$diff")
            if (diff > 0) {
                handler.postDelayed({
                    callback.onCUEToneHeard(0, cuePayload.trigger, 0, this@CUEMqttToneSource)
                }, diff)
            } else {
                callback.onCUEToneHeard(0, cuePayload.trigger, -diff, this@CUEMqttToneSource)
            }
        }
    }

    override val name: String
        get() = "CUEMqttToneSource"
}
