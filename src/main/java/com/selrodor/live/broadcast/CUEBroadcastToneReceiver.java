/*
 * Carries a tone string through an in-app broadcast: sendTone posts it, and a subclass registered
 * with register gets each non-empty tone through onToneReceived. An AtomicBoolean records
 * registration so that unregister calls unregisterReceiver only once per register.
 */
package com.selrodor.live.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CUEBroadcastToneReceiver extends BroadcastReceiver {

    public static final String ACTION_TONE_RECEIVED = "com.selrodor.live.broadcast.TONE_RECEIVED";

    public static final String EXTRA_TONE = "extra:tone";

    /**
     * Always returns true once the broadcast has been sent.
     */
    public static boolean sendTone(@NonNull Context context, @NonNull String tone) {
        Intent intent = new Intent(ACTION_TONE_RECEIVED);
        intent.putExtra(EXTRA_TONE, tone);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        return true;
    }

    public final AtomicBoolean mIsRegistered = new AtomicBoolean(false);

    public void register(@NonNull Context context) {
        IntentFilter intentFilter = new IntentFilter(ACTION_TONE_RECEIVED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }

        // Set only after registerReceiver returns, so a registration that throws leaves the flag
        // false.
        mIsRegistered.set(true);
    }

    public void unregister(@NonNull Context context) {
        // compareAndSet lets just one caller flip the flag, so repeated unregister calls, or calls
        // made before register, do nothing.
        if (mIsRegistered.compareAndSet(true, false)) {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(ACTION_TONE_RECEIVED)) {
            return;
        }

        String tone = intent.getStringExtra(EXTRA_TONE);
        // A missing or empty tone is dropped.
        if (!TextUtils.isEmpty(tone)) {
            onToneReceived(tone);
        }
    }

    public abstract void onToneReceived(@NonNull String tone);

}
