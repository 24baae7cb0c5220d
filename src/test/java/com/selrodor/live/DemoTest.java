/*
 * Drives the Demo screen, reached with "Try It" in the drawer, and checks what each demo does. The
 * light show demo plays on Live with the data's demo trigger or a bundled fallback, and the trivia
 * demo shows its rules and logs an analytics event. Choosing the item from the drawer leaves the
 * trivia demo, and the item is hidden when the microphone screen is off. tearDown stops whatever
 * activity mController holds and restores any edited sample data, so every test that starts an
 * activity stores its controller there.
 */
package com.selrodor.live;

import static com.selrodor.live.AppScreens.*;
import static org.junit.Assert.*;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.lightshow.CUELightShowViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Issue 9: the Demo screen plays its demos.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    /**
     * The controller the current test started, or null if none has been started.
     */
    private ActivityController<? extends CUEActivity> mController;

    @After
    public void tearDown() throws Exception {
        stop(mController);
        restoreData();
    }

    @Test
    public void lightShowDemoPlaysTheDataDemoOnLive() throws Exception {
        startServers();
        // With the sample data, the demo uses trigger 1.2.1 and plays light show 102.
        assertLightShowDemo("1.2.1", 102);
    }

    @Test
    public void lightShowDemoFallsBackToTheBundledTrigger() throws Exception {
        startServers();
        // Without demoTriggerLightShow in the data, the demo falls back to trigger 9.1.3 and light
        // show 101.
        editData(data -> data.remove("demoTriggerLightShow"));
        assertLightShowDemo("9.1.3", 101);
    }

    @Test
    public void triviaDemoShowsTheRulesAndLogsTheDemoEvent() throws Exception {
        startServers();
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Baseline: only events logged after this index are searched below.
        final int before = analytics.getLoggedEvents().size();
        final CUEActivity activity = openDemos();
        screen(activity).requireView().findViewById(R.id.cue_demo_trivia).performClick();

        final CUETriviaInstructionsFragment trivia = waitForScreen(activity, CUETriviaInstructionsFragment.class);
        final TextView title = trivia.requireView().findViewById(R.id.instructionalview_title);
        // The rules title is polled, because it is filled in after the fragment is shown.
        waitUntil("trivia rules", () -> "Trivia time".contentEquals(title.getText()));
        waitUntil("trivia_demo event", () -> {
            final List<Pair<String, Bundle>> events = analytics.getLoggedEvents();
            for (Pair<String, Bundle> event : events.subList(before, events.size())) {
                // The event matches only with both the name and its trigger param.
                if (event.first.equals("trivia_demo") && "3.1.1".equals(event.second.getString("trigger"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void demoChosenInTheDrawerLeavesTheTriviaDemo() throws Exception {
        startServers();
        final CUEActivity activity = openDemos();
        screen(activity).requireView().findViewById(R.id.cue_demo_trivia).performClick();
        waitForScreen(activity, CUETriviaInstructionsFragment.class);
        // While the trivia rules are showing, choosing the same drawer item must bring back the
        // demo list.
        choose(activity, "Try It");
        waitForScreen(activity, CUEDemoListFragment.class);
    }

    @Test
    public void demoItemHiddenWithoutTheMicrophoneScreen() throws Exception {
        startServers();
        grantPermissions();
        // cue_show_microphone_screen is a bundled bool: this activity reads it as false
        mController = Robolectric.buildActivity(NoMicrophoneActivity.class, splashIntent(true)).setup();
        final NavigationView navigation = mController.get().findViewById(R.id.cue_navigation_view);
        final Menu menu = navigation.getMenu();
        // The menu is empty until the data arrives, so the wait comes before the visibility
        // checks.
        waitUntil("drawer from the data", () -> menu.size() > 0);
        assertFalse(menu.findItem(R.id.nav_demo).isVisible());
        assertTrue(menu.findItem(R.id.nav_help).isVisible());
    }

    public static class NoMicrophoneActivity extends CUEActivity {
        /**
         * Built once on the first call and then reused for every later call.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (mResources == null) {
                // A Resources that shares the real one's assets, metrics and configuration, with
                // one boolean overridden.
                mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Only this id is forced to false; every other boolean comes from the
                        // bundled value.
                        return id != R.bool.cue_show_microphone_screen && super.getBoolean(id);
                    }
                };
            }
            return mResources;
        }
    }

    /**
     * Keeps the controller in mController, so tearDown stops it even when an assertion fails
     * later.
     */
    private CUEActivity openDemos() {
        mController = startOnLive();
        final CUEActivity activity = mController.get();
        choose(activity, "Try It");
        waitForScreen(activity, CUEDemoListFragment.class);
        return activity;
    }

    private void assertLightShowDemo(String trigger, int lightShowId) {
        final CUEActivity activity = openDemos();
        screen(activity).requireView().findViewById(R.id.cue_demo_light_show).performClick();

        final CUELightShowFragment live = waitForScreen(activity, CUELightShowFragment.class);
        // The light show view model is scoped to the Live fragment, not the activity.
        final CUELightShowViewModel show = new ViewModelProvider(live).get(CUELightShowViewModel.class);
        waitUntil("demo light show", () -> show.getLightShow() != null);
        assertEquals(lightShowId, show.getLightShow().getService().getId());
        // The tone view model is activity-scoped; the trigger it holds must be the expected one
        // and marked as a demo.
        final CUETone tone = ViewModelProviders.of(activity).get(CUEToneViewModel.class).getTrigger().getValue();
        assertEquals(trigger, tone.getTrigger());
        assertTrue(tone.isDemo());
    }
}
