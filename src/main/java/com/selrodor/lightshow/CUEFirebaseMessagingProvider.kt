/*
 * Supplies the in-app messaging layer with the Firebase Cloud Messaging token. The token is
 * fetched asynchronously and handed over through a one-shot live event instead of being returned
 * directly.
 */
package com.selrodor.lightshow

import androidx.lifecycle.LiveData
import com.selrodor.live.iam.CUEInAppMessagingProvider
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.viewmodel.base.SingleLiveEvent
import com.google.firebase.messaging.FirebaseMessaging

class CUEFirebaseMessagingProvider : CUEInAppMessagingProvider {
    override val token: LiveData<String>
        get() {
            // Each read of token starts a new fetch and returns a new event, so an observer only
            // sees the result of its own request.
            val retVal: SingleLiveEvent<String> = SingleLiveEvent()
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    // The result may only be read from a successful task
                    val token: String? = if (task.isSuccessful) task.result else null
                    if (task.isSuccessful) {
                        CUELogger.i(TAG, "FCM token: $token")
                    } else {
                        CUELogger.i(TAG, "Retrieving FCM token failed")
                    }
                    // A failed fetch still posts, with null, so observers hear back either way.
                    retVal.postValue(token)
                }
            return retVal
        }

    companion object {
        const val TAG = "CUEFirebaseMessaging"
    }
}
