/*
 * Bridges the engine's receiver callback into cue-tone callbacks. start installs this object as
 * the receiver callback on the engine singleton and stop clears it. run parses each trigger JSON,
 * logs an analytics event unless the mode is 2, and forwards the mode, raw indices and latency to
 * the callback.
 */
package com.selrodor.live.viewmodel

import android.content.Context
import com.selrodor.engine.CUEEngine
import com.selrodor.engine.CUEReceiverCallbackInterface
import com.selrodor.engine.CUETrigger
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.analytics.CUEAnalyticsEvent

class CUEEngineToneSource(private val mContext: Context, callback: CUEToneLiveData.CueToneCallback) : CUEToneSource(callback), CUEReceiverCallbackInterface {

    override fun start() {
        CUEEngine.getInstance().setReceiverCallback(this)
    }

    override fun stop() {
        CUEEngine.getInstance().setReceiverCallback(null)
    }

    override fun run(symbolsJson: String) {
        val ct = CUETrigger.parse(symbolsJson)
        val mode = ct.mode
        val rawIndices = ct.rawIndices

        if (2 != mode) {
            CUEAnalytics.logEvent(
                mContext,
                CUEAnalyticsEvent.Builder("event_triggerHeard")
                    .addParam("timestampTrigger", System.currentTimeMillis().toString() + "-" + rawIndices)
                    .build()
            )
        }

        // rawIndices is asserted non-null, so a trigger without indices throws here before the
        // callback runs.
        callback.onCUEToneHeard(mode, rawIndices!!, ct.latency.toLong(), this)
    }

    override val name: String
        get() = "CUEEngineToneSource"
}
