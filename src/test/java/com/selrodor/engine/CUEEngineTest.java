/*
 * Robolectric tests for CUEEngine: a round trip where the audio from the transmit side is fed back
 * through a fake microphone and must start the matching light show, refusals during setup, the
 * guard on transmitting, and JSON parsing. Audio travels from ShadowRecordingAudioTrack, which
 * records what the engine writes, to ShadowAudioRecord, whose source provider decides what the
 * engine reads. tearDown resets the engine after each test.
 */
package com.selrodor.engine;

import static com.selrodor.live.testing.LiveScreen.loopUntil;
import static com.selrodor.live.testing.LiveScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.testing.LiveScreen;
import com.selrodor.live.testing.ShadowRecordingAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CUEEngineTest {

    /**
     * The same engine is used by every test; tearDown releases it after each one.
     */
    private final CUEEngine engine = CUEEngine.getInstance();

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the next test starts with transmitting off,
        // no screen open and the engine released.
        engine.setTransmittingEnabled(false);
        LiveScreen.close();
        engine.release();
    }

    /** Plays what the transmit side makes for a trigger to the microphone, then silence. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * volatile, so the test thread's new array is seen by the engine's reading thread;
         * position stays 0 while the array is empty, so playback starts at the first sample once
         * it is set.
         */
        volatile short[] samples = new short[0];
        int position;

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                // Past the end of the samples it fills with 0, which is silence, and it always
                // reports a full read of size.
                data[offset + i] = position < samples.length ? samples[position++] : 0;
            }
            return size;
        }
    }

    private short[] transmit(String trigger) throws InterruptedException {
        engine.setTransmittingEnabled(true);
        // Drains anything already written, so the result holds only this trigger's audio.
        ShadowRecordingAudioTrack.takeWritten();
        // 0 is the success code expected from queueTrigger.
        assertEquals(0, engine.queueTrigger(trigger));
        Thread.sleep(1200); // the frame lasts 0.8 s at the track's real-time pace
        engine.setTransmittingEnabled(false);
        return ShadowRecordingAudioTrack.takeWritten();
    }

    @Test
    public void triggerHeardThroughTheMicrophoneStartsItsShow() throws Exception {
        // The audio is made before the microphone is installed, while no screen is open.
        final short[] audio = transmit("1.1.1");
        final Microphone mic = new Microphone();
        // Every AudioRecord created from now on reads from this microphone.
        ShadowAudioRecord.setSourceProvider(record -> mic);
        final CUEActivity activity = LiveScreen.startGranted();
        loopUntil("Live screen", 5000, () -> screen(activity) instanceof CUELightShowFragment);
        // The engine must already be listening once the light show screen is up, before any audio
        // is fed.
        assertTrue(engine.isListening());

        // From here the engine's reads return the transmitted trigger, then silence.
        mic.samples = audio;
        // The first flash (red, 0..500 ms) is over once the trigger is decoded: the show restores it.
        loopUntil("show running in red", 5000, () -> activity.findViewById(R.id.cue_light_show_close).isShown()
                && LiveScreen.background(activity) == Color.RED);
    }

    @Test
    public void setupRefusesMissingPermissionAndUnknownRecorder() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger reads = new AtomicInteger();
        // Counts reads, so the test can show that nothing is recorded after both setups fail.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        // The unknown recorder type is refused even though the permission is also missing, so that
        // check comes first.
        assertEquals(CUEEngine.ERROR_UNKNOWN_RECORDER_TYPE, engine.setupWithAPIKey(app, LiveScreen.API_KEY, "tape"));
        // Without a granted microphone permission in this Robolectric app, setup is refused.
        assertEquals(CUEEngine.ERROR_PERMISSION_NOT_GRANTED, engine.setupWithAPIKey(app, LiveScreen.API_KEY));
        engine.startListening();
        // 300 ms gives a started recorder time to read; 0 reads means startListening did nothing
        // after the failed setups.
        Thread.sleep(300);
        assertEquals(0, reads.get());
    }

    @Test
    public void transmittingNeedsToBeEnabledAndWritesTheTrigger() throws Exception {
        engine.setTransmittingEnabled(false);
        // Both queue calls throw while transmitting is disabled.
        assertThrows(IllegalStateException.class, () -> engine.queueTrigger("1.1.1"));
        assertThrows(IllegalStateException.class, () -> engine.queueLive("5.0.1"));
        boolean sound = false;
        // Any non-zero sample shows the trigger was written as sound, not silence.
        for (short sample : transmit("1.1.1")) {
            sound |= sample != 0;
        }
        assertTrue(sound);
    }

    @Test
    public void payloadAndTriggerParsing() {
        // getPayload accepts a JSON object and rejects a trigger string that is not JSON.
        assertEquals(1, engine.getPayload("{\"a\":1}").optInt("a"));
        assertThrows(IllegalArgumentException.class, () -> engine.getPayload("1.1.1"));

        // The keys are mode, raw-indices and latency, and latency is read as a double.
        final CUETrigger trigger = CUETrigger.parse("{\"mode\":1,\"raw-indices\":\"5.0.1\",\"latency\":12.5}");
        assertEquals(1, trigger.getMode());
        assertEquals("5.0.1", trigger.getRawIndices());
        assertEquals(12.5, trigger.getLatency(), 0);
        // A null raw-indices gives null, and a missing latency reads as 0.
        final CUETrigger bare = CUETrigger.parse("{\"raw-indices\":null}");
        assertNull(bare.getRawIndices());
        assertEquals(0, bare.getLatency(), 0);
        // Input that is not JSON throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CUETrigger.parse("mode=1"));
    }
}
