/*
 * Stores the client API key and immediately hands off to the SDK's main activity, passing the key
 * along as an extra.
 */
package com.selrodor.lightshow

import android.app.Activity
import android.content.Intent
import com.selrodor.live.CUEActivity
import com.selrodor.live.repository.CUEStore

class SplashActivity : Activity() {
    override fun onStart() {
        super.onStart()
        var apiKey = BuildConfig.API_KEY
        if (apiKey.length == 0) {
            apiKey = this.getString(R.string.cue_client_api_key)
        }
        CUEStore.setApiKey(apiKey)
        val intent = Intent(this, CUEActivity::class.java)
        // Clearing the task removes this splash from the back stack, so pressing back from the SDK
        // activity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra(CUEActivity.EXTRA_CUE_API_KEY, apiKey)
        startActivity(intent)
    }
}
