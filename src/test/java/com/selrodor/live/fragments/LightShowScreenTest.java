/*
 * Drives the Live screen end to end. LiveScreen starts CUEActivity with the permissions granted,
 * and each test waits until CUELightShowFragment is resumed. Tests then send tones through
 * CUEBroadcastToneReceiver.sendTone and step the main looper in real time with loop and loopUntil,
 * sampling the screen, torch, vibrator and media players. The flash field holds camera 0's
 * parameters, so its flash mode shows the torch the app set; it is reset to off before each test.
 * A show counts as running while its close button is shown. Other tests cover torch tones, section
 * filtering and the instructions list.
 */
package com.selrodor.live.fragments;

import static com.selrodor.live.testing.LiveScreen.loop;
import static com.selrodor.live.testing.LiveScreen.loopUntil;
import static com.selrodor.live.testing.LiveScreen.screen;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.broadcast.CUEBroadcastToneReceiver;
import com.selrodor.live.testing.LiveScreen;
import com.selrodor.live.utils.cue.CUESettings;
import com.selrodor.live.utils.cue.LightShowUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LightShowScreenTest {

    private CUEActivity activity;
    private Camera.Parameters flash;

    @Before
    public void startLive() throws Exception {
        activity = LiveScreen.startGranted();
        loopUntil("Live screen", 5000, () -> screen(activity) instanceof CUELightShowFragment && screen(activity).isResumed());
        flash = Camera.open(0).getParameters(); // the parameters the app's camera 0 holds
        // Starts from off so a torch seen later comes from this test's tones.
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    @After
    public void close() {
        LiveScreen.close();
    }

    private boolean running() {
        // The close button stands for a show in progress; after a show, the test checks the idle
        // view instead.
        return activity.findViewById(R.id.cue_light_show_close).isShown();
    }

    @Test
    public void lightShowTonePlaysOnScreenTorchVibratorAndSpeaker() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports 60 s and no preparation delay, so the app's players can be
        // prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Records each player the app creates, so their states can be sampled while the show runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        final File mp3 = new File(LightShowUtils.createFileNameFromURL(activity, "http://127.0.0.1:8765/media/beat.mp3"));
        // Waits for the app's prefetch to write the cached file before the directory is watched.
        loopUntil("mp3 prefetched", 10_000, mp3::exists);
        // the show's prefetch flash downloads the cached mp3 again while the show plays it
        final WatchService cache = FileSystems.getDefault().newWatchService();
        // Registered after the file exists, so only later creations and deletions in the cache
        // directory are reported.
        mp3.getParentFile().toPath().register(cache, ENTRY_CREATE, ENTRY_DELETE);
        final ImageView image = activity.findViewById(R.id.cue_light_show_image);
        final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        for (int show = 0; show < 2; show++) { // a replayed show plays its sound again
            // Only this round's players are sampled, because the previous show's players are
            // dropped here.
            players.clear();
            CUEBroadcastToneReceiver.sendTone(activity, "1.1.1");
            // A mixed set of background colours, flash modes, player states and the markers
            // "vibrated" and "image". Any value that appears even once during the show counts.
            final Set<Object> seen = new HashSet<>();
            loopUntil("show running", 1000, this::running);
            while (running()) {
                loop(50);
                seen.add(LiveScreen.background(activity));
                seen.add(flash.getFlashMode());
                if (shadowOf(vibrator).isVibrating()) seen.add("vibrated");
                if (image.isShown() && image.getDrawable() != null) seen.add("image");
                for (MediaPlayer player : players) seen.add(shadowOf(player).getState());
                assertTrue("show ends", seen.size() < 50);
            }
            // Each of these must have appeared at some moment of the show, not all at once.
            assertTrue(seen.toString(), seen.containsAll(List.of(Color.RED, Color.WHITE, "image",
                    Camera.Parameters.FLASH_MODE_TORCH, "vibrated", ShadowMediaPlayer.State.STARTED)));
            // Once the show ends, the torch is back off and the idle view is shown.
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
            assertTrue(activity.findViewById(R.id.cue_light_show_idle).isShown());
            // the new copy takes the cached one's place in one step: the file is never missing
            final Set<WatchEvent.Kind<?>> changes = new HashSet<>();
            // changes accumulates across polls, so a creation seen in an earlier poll still
            // counts.
            loopUntil("mp3 downloaded again", 5000, () -> changesOf(cache, mp3.getName(), changes).contains(ENTRY_CREATE));
            // A deletion of the same name would mean the old copy vanished before the new one
            // arrived.
            assertFalse("cached mp3 missing while replaced", changes.contains(ENTRY_DELETE));
        }
        cache.close();
    }

    private static Set<WatchEvent.Kind<?>> changesOf(WatchService watcher, String name, Set<WatchEvent.Kind<?>> changes) {
        // Drains every ready key without blocking. Only events whose relative path equals the
        // file's name are kept, and each key is reset so it can report later events.
        for (WatchKey key = watcher.poll(); key != null; key = watcher.poll()) {
            for (WatchEvent<?> event : key.pollEvents()) {
                if (name.equals(String.valueOf(event.context()))) changes.add(event.kind());
            }
            key.reset();
        }
        return changes;
    }

    @Test
    public void liveControllerToneTurnsTheTorchOn() throws Exception {
        // The first tone must turn the torch on and count as a running show; the second turns it
        // off.
        CUEBroadcastToneReceiver.sendTone(activity, "5.0.1");
        loopUntil("torch on", 2000, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(flash.getFlashMode()));
        assertTrue(running());
        CUEBroadcastToneReceiver.sendTone(activity, "5.0.2");
        loopUntil("torch off", 2000, () -> Camera.Parameters.FLASH_MODE_OFF.equals(flash.getFlashMode()));
    }

    @Test
    public void chosenSectionPlaysOnlyItsFlashes() throws Exception {
        final RecyclerView sections = activity.findViewById(R.id.cue_light_show_sections);
        // The sample data lists two sections, A first.
        loopUntil("sections listed", 2000, () -> sections.getChildCount() == 2);
        final View sectionA = sections.getChildAt(0);
        assertEquals("A", ((TextView) sectionA.findViewById(android.R.id.text1)).getText().toString());
        // Clicking the row stores A as the chosen section in CUESettings.
        sectionA.performClick();
        assertEquals("A", CUESettings.get(activity).getSection());

        // A's flash is green, B's flash at the same time is yellow
        CUEBroadcastToneReceiver.sendTone(activity, "1.2.1");
        final Set<Integer> colors = new HashSet<>();
        // Samples the background 20 times, 50 ms apart, for about one second of looper time.
        for (int i = 0; i < 20; i++) {
            loop(50);
            colors.add(LiveScreen.background(activity));
        }
        assertTrue(colors.toString(), colors.contains(Color.GREEN));
        assertFalse(colors.contains(Color.YELLOW));
    }

    @Test
    public void instructionsScreenShowsTheDataInstructions() throws Exception {
        androidx.fragment.app.Fragment cf = activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment);
        // Calls the activity's handler directly instead of clicking through the interface.
        activity.onLightShowInstructionsSelected();
        loopUntil("instructions", 2000, () -> screen(activity) instanceof CUELightShowInstructionsFragment);
        final RecyclerView list = activity.findViewById(R.id.cue_instructions_list);
        // Three rows are expected; the second row's title, subtitle and image come from the event
        // data.
        loopUntil("instructions listed", 2000, () -> list.getChildCount() == 3);
        assertEquals("Hold your phone up", ((TextView) list.getChildAt(1).findViewById(R.id.cue_li_instruction_title)).getText().toString());
        assertEquals("Screen facing the stage.", ((TextView) list.getChildAt(1).findViewById(R.id.cue_li_instruction_subtitle)).getText().toString());
        assertTrue(((ImageView) list.getChildAt(1).findViewById(R.id.cue_li_instruction_image)).getDrawable() != null);
    }
}
