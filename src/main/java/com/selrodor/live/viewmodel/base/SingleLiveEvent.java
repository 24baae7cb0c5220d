package com.selrodor.live.viewmodel.base;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selrodor.live.utils.cue.CUELogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData that hands each value given to setValue to at most one observer, once. Values
 * re-delivered on resubscribe or configuration change are dropped until the next setValue.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    public static final String TAG = "SingleLiveEvent";
    public final AtomicBoolean mPending = new AtomicBoolean(false);

    /**
     * Observer will be called only once if value has been set
     */
    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            CUELogger.INSTANCE.w(TAG, "Multiple observers registered but only one will be notified of changes.", null);
        }

        // Forward only values that are still pending
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // compareAndSet lets only the first wrapper that runs consume the value, so any
                // other observers get nothing.
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T t) {
        // The flag must be raised before super.setValue, because that call dispatches to active
        // observers synchronously.
        mPending.set(true);
        super.setValue(t);
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    public void call() {
        setValue(null);
    }
}
