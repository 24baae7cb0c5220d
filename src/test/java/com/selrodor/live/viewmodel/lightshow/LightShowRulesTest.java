/*
 * Checks the light-show building blocks one at a time. LightShowController must replay a
 * Gson-parsed show against a start time in the past. LightShowProcessor and LiveModeProcessor must
 * turn Flash JSON into request objects, and LightShowFlashController must keep what skipped
 * flashes leave behind for recover(). LightShowUtils must get volume, weighted colour picks, media
 * start and screen animations right. Every processor sends to the shared requests list, and
 * types() reduces that list to type numbers for short checks. Time comes from the paused main
 * looper, except where the controller reads the system clock and the test must really wait.
 */
package com.selrodor.live.viewmodel.lightshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.testing.LiveScreen;
import com.selrodor.live.utils.cue.LightShowUtils;
import com.selrodor.live.utils.cue.ObjectAnimatorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
/** The rules the light show jobs rest on: scheduling, flash mapping, live mode, recovery, utils. */
public class LightShowRulesTest {

    private static final Gson GSON = new Gson();
    /**
     * Each processor gets requests::add as its sink, so the list holds requests in the order they
     * were sent; JUnit creates a new list for every test method.
     */
    private final List<CUELightShowRequest> requests = new ArrayList<>();

    private static Flash flash(String json) {
        return GSON.fromJson(json, Flash.class);
    }

    /**
     * Only the first colour has weight 1, so any pick from this flash yields `hex`.
     */
    private static Flash colour(String hex) {
        return flash("{\"type\":5,\"colors\":[\"" + hex + "\",\"#000000\",\"#000000\"],\"probabilities\":[1,0,0]}");
    }

    private List<Integer> types() {
        final List<Integer> types = new ArrayList<>();
        for (CUELightShowRequest request : requests) types.add(request.type);
        return types;
    }

    @Test
    public void controllerSkipsFlashesOverAndPlaysOnlyTheSectionsFlashes() throws Exception {
        // The flashes sit at 0, 100, 1200, 1200 and 1300 ms, with a first event of type 0 ahead of
        // the flash events; the section-A flash at 1200 belongs to neither run's section, so
        // neither run plays it.
        final LightShow show = GSON.fromJson("{\"lightShowJson\":["
                + "{\"type\":3,\"startTime\":0,\"duration\":100},"
                + "{\"type\":3,\"startTime\":100,\"duration\":100,\"sections\":[\"A\"]},"
                + "{\"type\":5,\"startTime\":1200,\"duration\":0,\"sections\":[\"B\"]},"
                + "{\"type\":0,\"startTime\":1200,\"duration\":0,\"sections\":[\"A\"]},"
                + "{\"type\":1,\"startTime\":1300,\"duration\":0}]}", LightShow.class);
        final List<String> events = new ArrayList<>();
        final LightShowController controller = new LightShowController(new LightShowController.OnLightShowEventListener() {
            @Override
            public void onLightShowEvent(@NonNull LightShowController.LightShowEvent event) {
                events.add(event.getType() + (event.getFlash() != null ? ":" + event.getFlash().getType() : ""));
            }

            @Override
            public void onLightShowSkipped(@NonNull LightShowController.LightShowEvent event) {
                events.add("skip:" + event.getFlash().getType());
            }
        });

        // Starting 1000 ms in the past makes the flashes at 1200 and 1300 due 200 and 300 ms from
        // now, inside the 800 ms loop.
        controller.startLightShow(show, System.currentTimeMillis() - 1000, "B");
        LiveScreen.loop(800); // the controller times flashes with the real clock
        // over: the first flash; the second is A's; B's flash and the one of no section play
        assertEquals(List.of("skip:3", "0", "1:5", "1:1", "2"), events);

        events.clear();
        controller.startLightShow(show, System.currentTimeMillis() - 1000, null);
        LiveScreen.loop(800);
        // without a section, only flashes of no section play
        assertEquals(List.of("skip:3", "0", "1:1", "2"), events);
    }

    @Test
    public void processorMapsFlashesToRequests() {
        // processRequest sends to the sink, while prepareRequest below only returns the array.
        final LightShowProcessor processor = new LightShowProcessor(requests::add);
        // The type-44 flash yields three requests (types 10, 9, 3) and the type-4 flash yields one
        // (type 1), so index 1 is the PlayRequest carrying start 2100 and index 3 is the torch
        // with the type-4 flash's duration 300.
        processor.processRequest(flash("{\"type\":44,\"startTime\":2100,\"duration\":200,\"url\":\"http://h/a.mp3\",\"volume\":0.5}"));
        processor.processRequest(flash("{\"type\":4,\"duration\":300}"));
        assertEquals(List.of(10, 9, 3, 1), types());
        assertEquals(2100, ((PlayRequest) requests.get(1)).startTime);
        assertEquals(300L, (long) ((TorchRequest) requests.get(3)).duration);

        // A flash missing a field it needs (url, extension, colours), one with an empty url, or
        // one of an unknown type gives null rather than an empty array.
        for (String nothing : new String[]{"{\"type\":44}", "{\"type\":12,\"url\":\"\"}", "{\"type\":40}",
                "{\"type\":45}", "{\"type\":32}", "{\"type\":5}", "{\"type\":99}"}) {
            assertNull(nothing, processor.prepareRequest(flash(nothing)));
        }
        // The extension becomes the ScoreRequest state; for type 33 the same field becomes the
        // trigger string "12".
        assertEquals(7, ((ScoreRequest) processor.prepareRequest(flash("{\"type\":45,\"extension\":7}"))[0]).state);
        assertEquals("12", ((TriggerRequest) processor.prepareRequest(flash("{\"type\":33,\"extension\":12}"))[0]).trigger);
        // a strobe shorter than its 50 ms period is refused; a period alone is not checked
        assertThrows(IllegalArgumentException.class, () -> processor.prepareRequest(flash("{\"type\":1,\"duration\":40}")));
        // Duration -1 maps to StrobeRequest.INFINITE instead of failing the 50 ms check above.
        final CUELightShowRequest endless = processor.prepareRequest(flash("{\"type\":1,\"duration\":-1}"))[0];
        assertEquals(StrobeRequest.INFINITE, (long) ((StrobeRequest) endless).duration);
        assertEquals(100, (int) new StrobeRequest(null, null, 100, null).period);
    }

    @Test
    public void liveModeGatesRepeatedTorchOnUntilOffOrTimeout() {
        final LiveModeProcessor live = new LiveModeProcessor(requests::add);
        final Flash torchOn = flash("{\"type\":50}");
        // The first torch-on yields two requests, and a repeat yields none until a type-51 flash
        // arrives.
        assertEquals(2, live.prepareRequest(torchOn).length);
        assertEquals(0, live.prepareRequest(torchOn).length);
        live.prepareRequest(flash("{\"type\":51}"));
        assertEquals(2, live.prepareRequest(torchOn).length);

        // When the confirmation timeout runs out, the processor itself sends the two OFF requests
        // to the sink and reopens the gate; nothing sent by prepareRequest shows up in `requests`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveModeProcessor.FLASH_CONFIRMATION_TIMEOUT));
        assertEquals(List.of(StrobeRequest.OFF, TorchRequest.OFF), requests);
        assertEquals(2, live.prepareRequest(torchOn).length);
    }

    @Test
    public void liveModeCyclesTheLastColour() {
        final LiveModeProcessor live = new LiveModeProcessor(requests::add);
        // Type 57 needs an earlier colour, so before one it returns null.
        assertNull("no colour to hold yet", live.prepareRequest(flash("{\"type\":57,\"intensity\":0}")));
        final ColorRequest set = (ColorRequest) live.prepareRequest(colour("#00FF00"))[0];
        assertEquals(Color.GREEN, set.animation.end);
        assertFalse(set.animation.repeat);

        live.prepareRequest(flash("{\"type\":56,\"intensity\":0.8}"));
        // Intensity 0.5 gives a 500 ms cycle, and the transition set by the type-56 flash is cut
        // down to that 500.
        final ColorRequest cycle = (ColorRequest) live.prepareRequest(flash("{\"type\":57,\"intensity\":0.5}"))[0];
        assertTrue(cycle.override && cycle.animation.repeat);
        assertEquals(Color.GREEN, (int) cycle.animation.start);
        assertEquals(500, cycle.animation.cycle);
        assertEquals("transition capped at the cycle", 500, cycle.animation.duration);
        // Intensity 0 holds the last colour without repeating.
        final ColorRequest hold = (ColorRequest) live.prepareRequest(flash("{\"type\":57,\"intensity\":0}"))[0];
        assertEquals(Color.GREEN, (int) hold.animation.start);
        assertFalse(hold.animation.repeat);
    }

    @Test
    public void skippedFlashesKeepTheLastStateForRecovery() {
        final LightShowFlashController controller = new LightShowFlashController(requests::add);
        // Of the two colours for the same first argument, only the later, blue one is kept.
        controller.processSkippedFlash(2, colour("#FF0000"));
        controller.processSkippedFlash(2, colour("#0000FF"));
        controller.processSkippedFlash(2, flash("{\"type\":0,\"duration\":100}"));
        controller.processSkippedFlash(2, flash("{\"type\":43,\"url\":\"http://h/a.mp3\"}"));
        controller.processSkippedFlash(5, flash("{\"type\":3}"));
        // None of the other skipped flashes sends anything at once.
        assertEquals("a prefetch is sent at once", List.of(10), types());

        requests.clear();
        // Recovery sends only the kept colour, as a type-7 request; the type-0 and type-3 flashes
        // leave nothing to restore.
        controller.recover();
        assertEquals(List.of(7), types());
        assertEquals(Color.BLUE, ((ColorRequest) requests.get(0)).animation.end);
        requests.clear();
        // The kept state is used up by the first recover(), so a second call sends nothing.
        controller.recover();
        assertTrue(requests.isEmpty());
    }

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Test
    public void volumeIsTheFractionGivenOrTheDefaultAndColourPicksFollowTheWeights() {
        assertEquals(0.5f, LightShowUtils.getVolume(0.5f), 0);
        // 0 and 50 are not taken as a volume; both fall back to the default.
        assertEquals(LightShowUtils.DEFAULT_VOLUME, LightShowUtils.getVolume(0f), 0);
        assertEquals(LightShowUtils.DEFAULT_VOLUME, LightShowUtils.getVolume(50f), 0);

        assertEquals(Color.RED, LightShowUtils.getNextColor(COLORS, new float[]{1, 0, 0}));
        assertEquals(Color.GREEN, LightShowUtils.getNextColor(COLORS, new float[]{0, 1, 0}));
        assertEquals(Color.BLUE, LightShowUtils.getNextColor(COLORS, new float[]{0, 0, 1}));
        assertEquals("a transparent third colour never wins", Color.RED,
                LightShowUtils.getNextColor(new int[]{Color.RED, Color.GREEN, Color.TRANSPARENT}, new float[]{0, 0, 1}));

        final Integer[] all = new Integer[100];
        Arrays.fill(all, Color.GREEN);
        // All weight on green gives 100 picks, every one of them green.
        assertArrayEquals(all, ObjectAnimatorUtils.generateRandomColors(COLORS, new float[]{0, 1, 0}));
    }

    /** A prepared player that remembers where it was asked to seek. */
    private static final class Player extends MediaPlayer {
        long seekedTo = -1;

        Player() throws Exception {
            final DataSource source = DataSource.toDataSource("track-" + System.nanoTime());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10_000, 0));
            shadowOf(this).setDataSource(source);
            prepare();
        }

        /**
         * Records the requested position instead of seeking, so the test can read it.
         */
        @Override
        public void seekTo(long msec, int mode) {
            seekedTo = msec;
        }

        boolean started() {
            return shadowOf(this).getState() == ShadowMediaPlayer.State.STARTED;
        }
    }

    @Test
    public void playerStartsAtTheShowsPositionOrNotAtAll() throws Exception {
        final Player late = new Player();
        // Every call passes 5000; 2000 ms late must seek into the track at about 2000, with 500 ms
        // allowed for the time the call itself takes.
        LightShowUtils.startMediaPlayer(late, System.currentTimeMillis() - 2000, 5000);
        assertTrue(late.started());
        assertTrue(String.valueOf(late.seekedTo), late.seekedTo >= 2000 && late.seekedTo < 2500);

        final Player nearlyOnTime = new Player();
        // 300 ms late the player is started with a seek to 0, not to 300.
        LightShowUtils.startMediaPlayer(nearlyOnTime, System.currentTimeMillis() - 300, 5000);
        assertTrue(nearlyOnTime.started());
        assertEquals(0, nearlyOnTime.seekedTo);

        final Player over = new Player();
        // 6000 ms late is past the 5000, so the player is never started and is released instead.
        LightShowUtils.startMediaPlayer(over, System.currentTimeMillis() - 6000, 5000);
        assertFalse(over.started());
        assertEquals("a player that never starts is released", ShadowMediaPlayer.State.END, shadowOf(over).getState());
    }

    @Test
    public void screenStrobeWithoutDurationGivesWayToTheNextColour() {
        final View view = new View(RuntimeEnvironment.getApplication());
        for (int at : new int[]{0, 1}) { // a colour started in a strobe's leg, then between two legs
            LightShowUtils.screenStrobeTransition(view, null, null, COLORS, new float[]{0, 0.5f, 0.5f});
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at));
            // The colour transition to white must take over from the strobe started just before
            // it, whether it began mid-leg or between legs; after 1000 ms the background must be
            // white, not a strobe colour.
            LightShowUtils.backgroundColorTransition(view, new ObjectAnimatorUtils.Animation(null, Color.WHITE, 100), Color.BLACK, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
        }
    }
}
