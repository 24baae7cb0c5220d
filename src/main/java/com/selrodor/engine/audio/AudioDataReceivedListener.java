/*
 * Per-chunk audio callback; only the first length entries of buffer hold new samples.
 */
package com.selrodor.engine.audio;

/**
 * Receives recorded audio: mono floats in -1..1, timestamp in milliseconds since recording began.
 */
public interface AudioDataReceivedListener {
    void onAudioDataReceived(float[] buffer, int length, int timestamp);
}
