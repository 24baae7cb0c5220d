package com.selrodor.live.model

/**
 * A trigger sent over MQTT: play [trigger] [delay] milliseconds after [timestamp] (server time).
 */
data class CueMqttPayload(val trigger: String, val timestamp: Long, val delay: Long)
