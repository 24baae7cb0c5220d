/*
 * Decides whether to ask the user for a Play in-app review and runs that flow, storing a timestamp
 * in private preferences once a launched flow completes. askReview is checked first; request then
 * gets a manager from createManager and asks it for review info. If that request fails, the app's
 * Play Store listing opens instead. The timestamp is written only after launchReviewFlow
 * completes, so a failed request never marks the user as asked.
 */
package com.selrodor.live.repository

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.cue.CUELogger
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * [createManager] makes the Play review manager; tests give Play's FakeReviewManager, as the
 * real one completes only with the signed Play Store app.
 */
class CUEReviewController @JvmOverloads constructor(
    private val context: Context,
    private val createManager: (Context) -> ReviewManager = ReviewManagerFactory::create
) {

    private val prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)

    /**
     * False for tone types 11 and 6; otherwise true only when cueData enables review requests and
     * no request time is stored. Once one is stored, it stays false until reset.
     */
    fun askReview(cueTone: Int, cueData: CUEData): Boolean {
        if (cueTone == 11 || cueTone == 6) return false
        if (!cueData.isRequestReviewEnabled) return false
        // The default of 0 means nothing is stored; any positive value blocks further requests.
        val lastRequestReview = prefs.getLong(PREF_REVIEW_REQUESTED, 0)
        if (lastRequestReview > 0) return false
        return true
    }

    fun request(activity: Activity, cueTone: Int) {
        val manager = createManager(context)
        manager.requestReviewFlow().apply {
            addOnFailureListener {
                CUELogger.w(TAG, "ReviewManager failed", it)
            }
            // This runs on failure too, alongside the failure listener, so a failed request is
            // both logged and sent to openPlayStore.
            addOnCompleteListener { request ->
                CUELogger.d(TAG, "ReviewManager request success=${request.isSuccessful}")
                if (request.isSuccessful) {
                    manager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                        // This is written whenever the launched flow completes, whatever its
                        // result, and from then on askReview returns false.
                        prefs.edit().putLong(PREF_REVIEW_REQUESTED, System.currentTimeMillis())
                            .apply()
                    }
                } else {
                    openPlayStore()
                }
            }
        }
    }

    private fun openPlayStore() {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                // Restricts the intent to the Play Store app, which opens the listing for this
                // app's package name.
                setPackage("com.android.vending")
            }
        )
    }

    @VisibleForTesting
    fun reset() {
        prefs.edit().clear().apply()
    }

    private companion object {
        private const val TAG = "CUEReviewController"
        private const val MIN_REVIEW_VALUE = 4
        private const val PREF_FILENAME = "reviews"
        private const val PREF_REVIEW_REQUESTED = "pref:review_requested"
    }
}
