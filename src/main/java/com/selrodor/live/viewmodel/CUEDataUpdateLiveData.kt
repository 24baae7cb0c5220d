/*
 * Exposes a Boolean LiveData that emits true whenever the in-app new-data broadcast arrives. The
 * receiver is registered only while the LiveData has active observers and is unregistered when the
 * last one leaves. requestDataFetch is the sending side of the same action.
 */
package com.selrodor.live.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.LiveData

internal class CUEDataUpdateLiveData(private val context: Context) : LiveData<Boolean>() {
    companion object {
        const val ACTION = "com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"

        fun requestDataFetch(context: Context) {
            val intent = Intent(ACTION)
            // Limits delivery to this app's own package.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }

    private val receiver =
        object : BroadcastReceiver() {
            // Guards against registering twice and against unregistering a receiver that was never
            // registered, which the platform rejects with an exception.
            private var registered = false

            fun register() {
                if (!registered) {
                    // API 33 and later require an explicit export flag, and not exported keeps
                    // other apps from firing this action.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(
                            this,
                            IntentFilter(ACTION),
                            Context.RECEIVER_NOT_EXPORTED
                        )
                    } else {
                        context.registerReceiver(
                            this,
                            IntentFilter(ACTION)
                        )
                    }
                }
                registered = true
            }

            fun unregister() {
                if (registered) context.unregisterReceiver(this)
                registered = false
            }

            override fun onReceive(context: Context, intent: Intent) {
                postValue(true)
            }
        }

    override fun onActive() {
        super.onActive()
        receiver.register()
    }

    override fun onInactive() {
        receiver.unregister()
        super.onInactive()
    }
}
