/*
 * One-time SDK bootstrap. The initialize method stores the context and API key on every call, but
 * sets up sounds, network time and crash reporting only on the first. A privacy flag, set by the
 * three-argument overload, is read by the Sentry hook at send time and drops every event while it
 * is true. Time sync runs on a background network executor and caches its result in shared
 * preferences.
 */
package com.selrodor.live

import android.content.Context
import android.os.Build
import com.selrodor.live.repository.CUEStore
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.CUESoundPool
import com.instacart.library.truetime.TrueTime
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import java.io.IOException

object CUEInit {
    private val TAG: String = CUEInit::class.java.simpleName
    private const val NTP_HOST = "1.us.pool.ntp.org"
    private var sIsInitialized = false
    init {
        // Runs on first access of the object, so the executors exist before initTrueTime asks for
        // them.
        AppExecutors.init()
    }

    /**
     * @param context Needed for initializing NTP Cache and CUESound Pool
     */
    @JvmStatic
    fun initialize(context: Context, apiKey: String?) {
        CUEStore.init(context)
        CUEStore.setApiKey(apiKey)
        if (!sIsInitialized) {
            initSounds(context)
            initTimeSource(context)
            initSentryWithLibraryKey(context)
            sIsInitialized = true
        }
    }

    private var mIsGlobalPrivacy = false

    @JvmStatic
    fun initialize(context: Context, apiKey: String?, isPrivacy: Boolean) {
        initialize(context, apiKey)
        // The flag is set after the base call has set up Sentry, but the hook reads it per event,
        // so it still applies to every event sent afterwards.
        mIsGlobalPrivacy = isPrivacy
    }

    val isGlobalPrivacy: Boolean
        get() {
            return mIsGlobalPrivacy
        }

    fun initSentry(dsn: String) {
        CUELogger.i("CueInit", "Initializing Sentry with provided DSN: $dsn.")
        Sentry.init(Sentry.OptionsConfiguration<SentryOptions> { options: SentryOptions ->
            options.setDsn(dsn)
            options.setBeforeSend(SentryOptions.BeforeSendCallback { event: SentryEvent, _ ->
                if (mIsGlobalPrivacy) {
                    // Returning null from beforeSend discards the event instead of sending it.
                    return@BeforeSendCallback null
                }
                event
            })
        })
    }

    /**
     * Syncs time with NTP on devices below API 33.
     */
    private fun initTimeSource(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            initTrueTime(context)
        }
    }

    private fun initSounds(context: Context) {
        CUESoundPool.init(context)
    }


    private fun initTrueTime(context: Context) {
        // Runs off the calling thread because the NTP request does network IO.
        AppExecutors.getInstance().networkIO().execute(Runnable {
            try {
                TrueTime.build()
                    .withSharedPreferencesCache(context)
                    .withLoggingEnabled(false)
                    .withNtpHost(NTP_HOST)
                    .initialize()
                CUELogger.i(TAG, "Synced with NTP successfully. Now is " + TrueTime.now())
            } catch (e: IOException) {
                CUELogger.w(TAG, "Fail to sync with NTP", e)
            }
        })
    }

    private fun initSentryWithLibraryKey(context: Context) {
        val dsn: String = context.resources.getString(R.string.sentry_key)
        // An empty resource leaves Sentry off unless initSentry is later called directly with a
        // DSN.
        if (dsn.length == 0) {
            CUELogger.i(
                "CUEInit",
                "Sentry will not be initialized by default as its DNS is not valid."
            )
            return
        }
        initSentry(dsn)
    }
}
