/*
 * Supplies microphone recorders under the type "mic". Each recorder opens an AudioRecord in
 * startRecording, reads it on its own urgent-audio thread, converts each 16-bit chunk to floats
 * and passes it to the listener with a timestamp counted from the samples read. The volatile
 * thread field is the shared stop signal: stopRecording clears it, the loop sees the change and
 * exits, and the reading thread itself releases the AudioRecord. A second start while a thread
 * runs is ignored, and a stopped recorder can be started again.
 */
package com.selrodor.engine.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * The microphone through {@link AudioRecord}: 44100 Hz mono 16-bit, handed on as floats.
 */
public class MicAudioRecorderFactory implements Recorder.Factory {
    public static final String TYPE = "mic";

    /** the rate the native decoder expects */
    public static final int SAMPLE_RATE = 44100;

    @NonNull
    @Override
    public String getType() {
        return TYPE;
    }

    @NonNull
    @Override
    public Recorder newInstance(@NonNull Context context, @NonNull AudioDataReceivedListener listener) {
        // Only the application context is kept, so a recorder held for a long time does not keep
        // an activity alive.
        return new MicRecorder(context.getApplicationContext(), listener);
    }

    private static final class MicRecorder implements Recorder {
        private static final String LOG_TAG = "MicRecorder";
        /**
         * Samples per read and per listener call. The AudioRecord buffer is at least CHUNK * 8 =
         * 8192 bytes, which is room for four chunks of 16-bit samples.
         */
        private static final int CHUNK = 1024;

        private final Context context;
        private final AudioDataReceivedListener listener;
        // The reading thread runs while it is this one.
        @Nullable
        private volatile Thread thread;

        MicRecorder(Context context, AudioDataReceivedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @NonNull
        @Override
        public String[] requiredPermissions() {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        }

        @Override
        public synchronized void startRecording() {
            // Already running: the existing thread keeps reading and nothing new is opened.
            if (thread != null) return;
            // Without the permission nothing is opened and thread stays null, so a later call can
            // try again once the permission is granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "RECORD_AUDIO not granted, not recording");
                return;
            }
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer size is in bytes, and it is raised to 8192 whenever the platform minimum
            // is smaller.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK * 8));
            // A record that failed to initialise is released here, because no reading thread will
            // ever own it.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(LOG_TAG, "AudioRecord init failed");
                record.release();
                return;
            }
            // thread is assigned before start, so the new thread's loop condition already holds on
            // its first check.
            Thread t = new Thread(() -> read(record), "CUEMicRecorder");
            thread = t;
            t.start();
        }

        /**
         * Runs on the reading thread, which owns record from here on and releases it on every exit
         * path.
         */
        private void read(AudioRecord record) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            short[] pcm = new short[CHUNK];
            float[] samples = new float[CHUNK];
            // frames counts the samples delivered so far and start is the wall-clock origin;
            // together they give both the timestamps and the pacing.
            long frames = 0;
            long start = System.nanoTime();
            try {
                record.startRecording();
                // The loop ends once the field no longer names this thread. That also stops an old
                // thread if a stop is followed at once by a new start.
                while (thread == Thread.currentThread()) {
                    int n = record.read(pcm, 0, CHUNK);
                    if (n < 0) {
                        Log.e(LOG_TAG, "AudioRecord read failed: " + n);
                        break;
                    }
                    for (int i = 0; i < n; i++) {
                        // Dividing by 32768 maps -32768..32767 onto -1..about 0.99997.
                        samples[i] = pcm[i] / 32768f;
                    }
                    // Empty reads are not reported. The timestamp counts the samples before this
                    // chunk, so it starts at 0; after 44100 samples it is 1000 ms.
                    if (n > 0) {
                        listener.onAudioDataReceived(samples, n, (int) (frames * 1000 / SAMPLE_RATE));
                    }
                    frames += n;
                    // A microphone blocks in read; a source that answers at once is paced to real time.
                    long ahead = frames * 1000 / SAMPLE_RATE - (System.nanoTime() - start) / 1_000_000;
                    // Example: after 88200 frames (2000 ms of audio) with 1990 ms elapsed, ahead
                    // is 10 and the thread sleeps 10 ms. A zero-length read sleeps at least 5 ms,
                    // so the loop does not spin.
                    if (ahead > 0 || n == 0) {
                        Thread.sleep(Math.max(ahead, 5));
                    }
                }
            } catch (InterruptedException ignored) {
                // stopping
            } finally {
                // Reached on a stop, a failed read and an interrupt alike.
                record.release();
            }
        }

        @Override
        public void stopRecording() {
            Thread t;
            // Clearing the field under the same lock that startRecording holds both signals the
            // loop to end and lets a new start open a fresh thread straight away.
            synchronized (this) {
                t = thread;
                thread = null;
            }
            // Waits for the AudioRecord to be released, unless called from the reading thread.
            if (t != null && t != Thread.currentThread()) {
                try {
                    // Waits at most one second. If a read stays blocked longer, the old thread
                    // still releases its record when it wakes.
                    t.join(1000);
                } catch (InterruptedException e) {
                    // The interrupt is restored so that the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void release() {
            // Stopping already releases the AudioRecord, so release has nothing more to do.
            stopRecording();
        }
    }
}
