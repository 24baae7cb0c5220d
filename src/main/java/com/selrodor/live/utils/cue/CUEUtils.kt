/*
 * Resolves trigger symbols against the event's CUEData and keeps a device id for each install.
 * getTrigger is the base lookup, and getTriggerOffset, both hasTrigger overloads and
 * findTriggerable build on it. getDeviceId keeps its own state in the cue_device preferences file.
 */
package com.selrodor.live.utils.cue

import android.content.Context
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.CUETrigger
import com.selrodor.live.model.CUETriggerable
import java.util.UUID

object CUEUtils {

    private const val PREF_FILENAME = "cue_device"
    private const val PREF_DEVICE_ID = "cue:deviceId"

    /**
     * The service trigger of [triggerable] whose symbol equals [symbol], or null.
     */
    @JvmStatic
    fun getTrigger(triggerable: CUETriggerable, symbol: String?): CUETrigger? {
        // A null symbol never matches, not even a trigger whose own symbol is null.
        if (symbol == null) return null
        return triggerable.service?.triggers?.firstOrNull { it.symbol == symbol }
    }

    /**
     * Milliseconds from the start of [triggerable] to the moment the tone was sent: the offset of
     * the trigger (0 when it is absent) plus the detection [latency].
     */
    @JvmStatic
    fun getTriggerOffset(triggerable: CUETriggerable, symbol: String, latency: Long): Long {
        // Example: a trigger with offset 2000 heard with latency 150 gives 2150; an unknown symbol
        // gives just 150.
        return (getTrigger(triggerable, symbol)?.offset ?: 0L) + latency
    }

    @JvmStatic
    fun hasTrigger(triggerable: CUETriggerable, tone: CUETone): Boolean {
        // A tone whose trigger is null gives false.
        return getTrigger(triggerable, tone.trigger) != null
    }

    /**
     * True when any of [symbols] is a service trigger of [triggerable].
     */
    @JvmStatic
    fun hasTrigger(triggerable: CUETriggerable, symbols: List<String>): Boolean {
        return symbols.any { getTrigger(triggerable, it) != null }
    }

    /**
     * The service that holds [symbol]: light shows, selfie cams and trivia games by their service
     * triggers, live controllers by their live manager triggers. Null when no service holds it.
     */
    @JvmStatic
    fun findTriggerable(data: CUEData, symbol: String): CUETriggerable? {
        val services = data.services ?: return null
        // listOfNotNull skips missing lists, and the order here sets priority: a symbol held by
        // both a light show and a trivia game resolves to the light show.
        val triggerables = listOfNotNull(services.lightShows, services.selfieCams, services.triviaGames).flatten()
        triggerables.firstOrNull { getTrigger(it, symbol) != null }?.let { return it }
        // Live controllers are checked last, and through their own triggers list rather than
        // getTrigger's service triggers.
        return services.liveControllers?.firstOrNull { lc -> lc.triggers?.any { it.symbol == symbol } == true }
    }

    /**
     * The generic app has no event key of its own (blank key) and prefetches demo services only.
     */
    @JvmStatic
    fun isLiveApp(apiKey: String): Boolean = apiKey.isBlank()

    /**
     * A random UUID, made on the first call and kept in SharedPreferences.
     */
    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)
        // @Synchronized makes read-then-create one step, so two threads calling at once cannot
        // store two different ids. apply writes to disk later, but the next call already sees the
        // new value in memory.
        prefs.getString(PREF_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply()
        return deviceId
    }
}
