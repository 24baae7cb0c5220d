/*
 * Publishes each tone's trigger, with the current API key, as JSON to the watcher MQTT topic. It
 * sends only after apply has enabled it from cueData. Dry-run mode enables it yet suppresses every
 * publish, and construction already opens the MQTT connection.
 */
package com.selrodor.live.repository

import android.content.Context
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.CUEToneWatcherPayload
import com.google.gson.Gson

internal class CUEToneMqttNotifier(context: Context) {

    private var enabled = false

    private var isDryRun = false

    private val mqttClient = CUEMqttRepository(context)

    private val topic = "watcher"

    fun apply(cueData: CUEData) {
        enabled = cueData.usesMqtt || cueData.usesMqttDryRun
        isDryRun = cueData.usesMqttDryRun
    }

    private val gson = Gson()

    fun logTone(tone: CUETone) {
        // Until apply runs, enabled is false and nothing is sent.
        if (!enabled || isDryRun) return
        mqttClient.publish(topic, gson.toJson(CUEToneWatcherPayload(tone.trigger, CUEStore.apiKey)))
    }
}
