/*
 * Application entry point that wires up the SDK once per process. It fetches the theme, registers
 * the analytics receiver and the messaging token provider, then logs the Firebase token. It also
 * listens for trivia broadcasts and schedules the data update worker. The API key given to that
 * worker is also put in the shared store, so later requests can read it.
 */
package com.selrodor.lightshow

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.selrodor.live.CUEController
import com.selrodor.live.CUETriviaBroadcastReceiver
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.iam.CUEInAppMessaging
import com.selrodor.live.repository.CUEStore
import com.selrodor.live.repository.worker.CUEDataUpdateWorker
import com.selrodor.live.utils.cue.CUELogger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class CUELiveApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        CUEController.fetchCueTheme(this)
        CUEAnalytics.register(this, CUEFirebaseAnalyticsReceiver(this))
        CUEInAppMessaging.register(CUEFirebaseMessagingProvider())
        setupFirebase()
        scheduleCueDataUpdateWorker()
    }

    fun scheduleCueDataUpdateWorker() {
        var apiKey = BuildConfig.API_KEY
        // An empty build-time key falls back to the key in string resources; SplashActivity
        // applies the same rule, so both paths store the same key.
        if (apiKey.length == 0) {
            apiKey = this.getString(R.string.cue_client_api_key)
        }
        CUEStore.setApiKey(apiKey)
        val startTime = this.getString(R.string.cue_auto_update_start_time)
        // The start time is taken from a string resource and passed unparsed to the worker, which
        // decides how to read it.
        CUEDataUpdateWorker.scheduleAt(this, apiKey, startTime)
    }

    /**
     * onCreate calls this once. Each call registers another receiver.
     */
    fun setupFirebase() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful()) {
                CUELogger.w(TAG, "Firebase getInstanceId failed", task.exception)
                // Returning here skips reading result, which throws on a failed task.
                return@OnCompleteListener
            }
            val token: String? = task.result
            CUELogger.d(TAG, "Firebase instance token: $token")
        })


        // Add Trivia broadcast receiver if wants to receive trivia score
        val triviaIntentFilter: IntentFilter = IntentFilter()
        triviaIntentFilter.addAction(CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE)
        triviaIntentFilter.addAction(CUETriviaBroadcastReceiver.ACTION_TRIVIA_CANCELED)
        // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(
                CUEDebugTriviaBroadcastReceiver(),
                triviaIntentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            // Older versions have no such flag, so the two-argument form is used.
            this.registerReceiver(CUEDebugTriviaBroadcastReceiver(), triviaIntentFilter)
        }
    }

    companion object {
        const val TAG = "CUELiveApp"
    }
}
