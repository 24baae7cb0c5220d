/*
 * Holds one process-wide set of executors, made on the first init or getInstance call: a single
 * thread that runs disk tasks one at a time in the order they are submitted, a pool of three
 * threads for network tasks, and an executor that posts each task to the main looper's queue.
 */
package com.selrodor.live.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors shared by the SDK: one thread for disk work, a small pool for network work and the
 * main thread.
 */
public class AppExecutors {

    private static AppExecutors sInstance;

    @NonNull
    private final ExecutorService mDiskIO = Executors.newSingleThreadExecutor();
    @NonNull
    private final ExecutorService mNetworkIO = Executors.newFixedThreadPool(3);
    @NonNull
    private final Executor mMainThread = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            // Posts even when the caller is already on the main thread, so the task runs on a
            // later loop turn, after the current message is done.
            mHandler.post(command);
        }
    };

    /**
     * Synchronized, so two threads calling at once still create one instance; getInstance goes
     * through here on every call.
     */
    public static synchronized void init() {
        if (sInstance == null) {
            sInstance = new AppExecutors();
        }
    }

    @NonNull
    public static AppExecutors getInstance() {
        init();
        return sInstance;
    }

    @NonNull
    public ExecutorService diskIO() {
        return mDiskIO;
    }

    @NonNull
    public ExecutorService networkIO() {
        return mNetworkIO;
    }

    @NonNull
    public Executor mainThread() {
        return mMainThread;
    }
}
