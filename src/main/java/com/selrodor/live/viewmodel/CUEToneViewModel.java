/*
 * Thin wrapper around a CUEToneLiveData: every process call and the cancel hook forward to it, and
 * the same object is returned from getTrigger as the tone stream. It has no CUEData source until
 * watch is called, which CUEViewModelFactory does right after construction.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {
    @NonNull
    public final CUEToneLiveData mToneLiveData;

    public CUEToneViewModel(@NonNull Application application) {
        super(application);
        mToneLiveData = new CUEToneLiveData(application);
    }

    @Keep
    @MainThread
    public void processToneFromLightShow(@IntRange(from = 1) int attempts) {
        mToneLiveData.processToneFromLightShow(attempts);
    }

    @Keep
    @MainThread
    public void processTone(@NonNull String tone) {
        mToneLiveData.processTone(tone);
    }

    @Keep
    @MainThread
    public void processTriggerFromLightShow(@NonNull String trigger) {
        mToneLiveData.processTriggerFromLightShow(trigger);
    }

    public void watch(@NonNull LiveData<CUEData> cueData) {
        mToneLiveData.watchData(cueData);
    }

    public void onLightShowCanceledByUser() {
        mToneLiveData.clearSavedTone();
    }

    @Keep
    @NonNull
    public LiveData<CUETone> getTrigger() {
        return mToneLiveData;
    }
}
