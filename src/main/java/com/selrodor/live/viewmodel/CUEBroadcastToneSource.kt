/*
 * Turns tone broadcasts into cue-tone callbacks. The anonymous receiver logs an analytics event
 * stamped with the current time and the tone, then reports the tone with mode 0 and zero latency,
 * naming this source. start registers the receiver on the application context and stop unregisters
 * it, so the two calls are expected in pairs.
 */
package com.selrodor.live.viewmodel

import android.content.Context
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.analytics.CUEAnalyticsEvent
import com.selrodor.live.broadcast.CUEBroadcastToneReceiver

class CUEBroadcastToneSource(context: Context, callback: CUEToneLiveData.CueToneCallback) : CUEToneSource(callback) {
    private val context = context.applicationContext
    private val receiver: CUEBroadcastToneReceiver =
        object : CUEBroadcastToneReceiver() {
            override fun onToneReceived(tone: String) {
                CUEAnalytics.logEvent(
                    context,
                    CUEAnalyticsEvent.Builder("event_bleTrigger")
                        .addParam("timestampTrigger", System.currentTimeMillis().toString() + "-" + tone)
                        .build()
                )
                callback.onCUEToneHeard(0, tone, 0L, this@CUEBroadcastToneSource)
            }
        }

    override fun start() {
        receiver.register(context)
    }

    override fun stop() {
        receiver.unregister(context)
    }

    override val name: String
        get() = "CUEBroadcastToneSource"
}
