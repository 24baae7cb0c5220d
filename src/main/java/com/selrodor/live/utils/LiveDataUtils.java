/*
 * Static LiveData helpers: one attaches an observer again under a lifecycle owner, and one creates
 * an observer that ignores every value.
 */
package com.selrodor.live.utils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

@Keep
public class LiveDataUtils {

    @Keep
    public static <T> void reObserve(@NonNull LiveData<T> liveData, @NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
        // The observer is removed first because LiveData rejects an observer that is already
        // attached with a different owner.
        liveData.removeObserver(observer);
        liveData.observe(owner, observer);
    }

    @Keep
    public static @NonNull <T> Observer<T> createDumbObserver() {
        return new Observer<T>() {
            @Override public void onChanged(@Nullable T o) {}
        };
    }
}
