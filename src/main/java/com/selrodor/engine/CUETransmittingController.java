/*
 * Streams synthesised 16-bit mono PCM to an AudioTrack on one audio-priority worker thread. start
 * sets an atomic flag and submits the task to a single-thread executor. The task opens the track,
 * then keeps asking the subclass's readSoundBuffer for 256 samples at the track's playback rate
 * and writes them until the flag clears. Clearing the flag in stop lets the loop end after its
 * current write, and the track is then released.
 */
package com.selrodor.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class CUETransmittingController {

    private static final String LOG_TAG = "CUETransmittingController";

    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new TransmittingThreadFactory());

    public static class TransmittingThreadFactory implements ThreadFactory {
        private TransmittingThreadFactory() {
        }

        @Override
        public Thread newThread(@NonNull final Runnable r) {
            return new Thread(r) {
                public void run() {
                    // Each worker thread is raised to audio priority before its task body runs.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    super.run();
                }
            };
        }
    }

    @NonNull
    private final TransmittingTask transmittingTask = new TransmittingTask();

    public class TransmittingTask implements Runnable {
        private TransmittingTask() {
        }

        @Override
        public void run() {

            // A null track, when the output rate is below 40000 Hz, ends the task without
            // resetting isRunning.
            AudioTrack track = createAudioTrack();
            if (track == null) {
                Log.w(LOG_TAG, "Fail to create AudioTrack");
                return;
            }
            track.play();

            try {
                while (isRunning.get()) {
                    // The rate is read again on every pass and handed to the generator.
                    int sampleRate = track.getPlaybackRate();
                    short[] bufShort = readSoundBuffer(BUFFER_SIZE, sampleRate);
                    // In stream mode this write blocks until the samples are queued, which paces
                    // the loop to playback speed.
                    track.write(bufShort, 0, BUFFER_SIZE);
                }
            } finally {
                // The finally block releases the track even if the generator throws.
                track.release();
            }
        }
    }

    @Nullable
    private AudioTrack createAudioTrack() {
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
        // Rates such as 44100 or 48000 pass; a 22050 Hz output returns null.
        if (sampleRate < 40000) {
            Log.e(LOG_TAG, "Seems your device doesn't support ultrasound (playing)");
            return null;
        }
        // Asks the platform for the minimum buffer size for this rate in mono 16-bit. The track
        // plays on the music stream, although the rate was read from the system stream.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    private static final int BUFFER_SIZE = 256;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    @Nullable
    private Future<?> runningTask;

    public abstract short[] readSoundBuffer(int bufferSize, int sampleRate);

    public void start() {
        if (isRunning.get()) return;

        // A previous task that is still finishing gets interrupted. On the single thread, the new
        // task waits until that one exits.
        if (runningTask != null && !runningTask.isDone()) {
            runningTask.cancel(true);
        }
        Log.v(LOG_TAG, "starting transmitting thread");
        isRunning.set(true);
        runningTask = executor.submit(transmittingTask);
    }

    public void stop() {
        if (!isRunning.get()) return;
        Log.v(LOG_TAG, "stopping transmitting thread");
        // The loop sees the cleared flag after its current write finishes.
        isRunning.set(false);
        // returns at once, since isRunning is already false
        stop();
        if (runningTask != null) {
            // cancel(false) does not interrupt a task that is already running; it only stops one
            // still queued.
            runningTask.cancel(false);
        }
    }
}
