/*
 * Checks the trivia flow. startTrivia launches the app on a given data key, sends a trivia tone,
 * and waits until the rules screen is resumed and showing a countdown. From then on, time moves
 * only on the main looper's clock through advance. countDownToTheEnd runs the count to zero,
 * samples the torch during the ending, and checks the app returned to the Live screen. One test
 * uses the sample data. The other writes a variant with three rule texts removed and the trivia
 * flash disabled, then expects the bundled strings and no strobe.
 */
package com.selrodor.live.fragments;

import static com.selrodor.live.testing.LiveScreen.loopUntil;
import static com.selrodor.live.testing.LiveScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.broadcast.CUEBroadcastToneReceiver;
import com.selrodor.live.testing.LiveScreen;
import com.selrodor.live.testing.TestServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TriviaScreenTest {

    private CUEActivity activity;
    private Camera.Parameters flash;

    @After
    public void close() {
        LiveScreen.close();
    }

    private void startTrivia(String apiKey) throws Exception {
        // Unlike startGranted, this takes the data key as an argument, so each test can load its
        // own file.
        activity = LiveScreen.start(apiKey, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        loopUntil("Live screen", 5000, () -> screen(activity) instanceof CUELightShowFragment);
        CUEBroadcastToneReceiver.sendTone(activity, "3.1.1");
        loopUntil("trivia rules", 2000, () -> screen(activity) instanceof CUETriviaInstructionsFragment
                && screen(activity).isResumed() && text(R.id.instructionalview_progress_text).length() > 0);
        // Read only after the rules appear, then set to off, so any torch seen later belongs to
        // the ending.
        flash = Camera.open(0).getParameters(); // the parameters the app's camera 0 holds
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks due within the given span of looper time, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Counts down the rest of the game's display time, then tells whether the torch strobed. */
    private boolean countDownToTheEnd() throws InterruptedException {
        // At most 30 half-second steps, 15 s of looper time, stopping early once the text reads
        // "0".
        for (int i = 0; i < 30 && !"0".equals(text(R.id.instructionalview_progress_text)); i++) {
            advance(500);
        }
        boolean torch = false;
        // Forty samples: each has a 5 ms real sleep for work off the main thread and 25 ms of
        // looper time. One torch sample is enough to return true.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(5);
            advance(25);
            torch |= Camera.Parameters.FLASH_MODE_TORCH.equals(flash.getFlashMode());
        }
        // A further 5 s, then an idle, lets the return to the Live screen finish before it is
        // asserted.
        advance(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof CUELightShowFragment);
        return torch;
    }

    @Test
    public void triviaToneShowsRulesCountsDownAndEndsOnLiveWithStrobe() throws Exception {
        startTrivia(LiveScreen.API_KEY);
        assertEquals("Trivia time", text(R.id.instructionalview_title));
        assertEquals("Answer as fast as you can.", text(R.id.instructionalview_bodyright2));
        assertEquals("3", text(R.id.instructionalview_bodyleft3));
        final int start = Integer.parseInt(text(R.id.instructionalview_progress_text));
        // It may read 9 because a second can pass while the test waits for the rules.
        assertTrue("counts from the game's 10 s: " + start, start == 10 || start == 9);
        advance(5000);
        // Five seconds of looper time later, the count is five lower, give or take one.
        assertEquals(start - 5, Integer.parseInt(text(R.id.instructionalview_progress_text)), 1);
        loopUntil("sponsor image", 2000, () -> ((ImageView) activity.findViewById(R.id.sponsor_image)).getDrawable() != null);
        assertTrue("ending strobe", countDownToTheEnd());
    }

    @Test
    public void triviaWithoutRulesShowsBundledOnesAndNoStrobeWhenDisabled() throws Exception {
        TestServers.ensureCueServer();
        // Copies the sample data and changes it, then saves it as trivia-plain.json, which
        // startTrivia("trivia-plain") then loads.
        final JSONObject data = new JSONObject(new String(Files.readAllBytes(TestServers.SAMPLE_DATA), "UTF-8"));
        data.put("disableTriviaFlash", true);
        final JSONObject game = data.getJSONObject("services").getJSONArray("triviaGames").getJSONObject(0);
        for (String key : new String[]{"rulesTitle", "rulesBodyRight1", "rulesBodyLeft1"}) {
            game.remove(key);
        }
        Files.write(TestServers.DATA_DIR.resolve("trivia-plain.json"), data.toString().getBytes("UTF-8"));

        startTrivia("trivia-plain");
        assertEquals(activity.getString(R.string.trivia_game_instruction_title), text(R.id.instructionalview_title));
        assertEquals(activity.getString(R.string.trivia_game_instruction_01), text(R.id.instructionalview_bodyright1));
        // Only bodyRight1 was removed, so bodyRight2 still comes from the data.
        assertEquals("Answer as fast as you can.", text(R.id.instructionalview_bodyright2));
        assertFalse("no ending strobe", countDownToTheEnd());
    }
}
