/*
 * Counts samples from every track. sRing and sTotal are static and shared by all tracks, and
 * writes and takeWritten both lock on the class. The pacing state is kept per track and is used
 * only for blocking writes.
 */
package com.selrodor.live.testing;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack plus what it lacks for 16-bit PCM output: a native output rate of
 * 44100 Hz, the track's own playback rate, and short writes that are kept (the last
 * {@link #KEPT_SAMPLES}) and, when blocking, paced to the track's rate as a real track is.
 * Registered for all tests in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowRecordingAudioTrack extends ShadowAudioTrack {

    public static final int OUTPUT_SAMPLE_RATE = 44100;
    public static final int KEPT_SAMPLES = 10 * OUTPUT_SAMPLE_RATE;

    /**
     * A ring of the last ten seconds of samples. sTotal counts samples written since the last
     * take, and sTotal mod the ring size is the next slot.
     */
    private static final short[] sRing = new short[KEPT_SAMPLES];
    private static long sTotal;

    @RealObject
    private AudioTrack realTrack;
    private long firstWriteNanos;
    private long framesWritten;

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return OUTPUT_SAMPLE_RATE;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return realTrack.getSampleRate();
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (ShadowRecordingAudioTrack.class) {
            for (int i = 0; i < size; i++) {
                sRing[(int) (sTotal++ % KEPT_SAMPLES)] = data[offset + i];
            }
        }
        if (blocking) {
            // Each track's pacing clock starts at its first blocking write.
            if (framesWritten == 0) {
                firstWriteNanos = System.nanoTime();
            }
            framesWritten += size;
            // Worked: at 44100 Hz, 88200 frames should take 2000 ms; if 1500 ms have passed, the
            // write sleeps 500 ms.
            final long aheadMillis = framesWritten * 1000 / realTrack.getSampleRate()
                    - (System.nanoTime() - firstWriteNanos) / 1_000_000;
            if (aheadMillis > 0) {
                try {
                    Thread.sleep(aheadMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the writing thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return size;
    }

    /**
     * The samples written to any track since the last call, oldest first.
     */
    public static synchronized short[] takeWritten() {
        // Returns at most the newest ring's worth, oldest first. Worked: with sTotal 500000, the
        // 441000 samples start at index (500000 − 441000) mod 441000 = 59000.
        final short[] written = new short[(int) Math.min(sTotal, KEPT_SAMPLES)];
        for (int i = 0; i < written.length; i++) {
            written[i] = sRing[(int) ((sTotal - written.length + i) % KEPT_SAMPLES)];
        }
        // Reset so the next call returns only samples written after this one.
        sTotal = 0;
        return written;
    }
}
