/*
 * The contract for engine audio sources. A Factory, named by its type string, builds a recorder
 * for one listener or returns null. requiredPermissions lists the runtime permissions that
 * recording needs.
 */
package com.selrodor.engine.audio;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An audio source for the engine. It feeds its listener between startRecording and stopRecording.
 */
public interface Recorder {
    void startRecording();

    void stopRecording();

    void release();

    @NonNull
    String[] requiredPermissions();

    interface Factory {
        @NonNull
        String getType();

        @Nullable
        Recorder newInstance(@NonNull Context context, @NonNull AudioDataReceivedListener listener);
    }
}
