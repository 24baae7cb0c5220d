/*
 * Checks under Robolectric that the analytics helpers reach the Firebase test doubles, that the
 * Sentry filter drops JSON parse failures when privacy is on, that trivia result broadcasts reach
 * the receiver registered at startup, that the messaging token reaches an observer, and when the
 * review controller asks for a review. The Firebase doubles keep everything logged so far,
 * including entries from app startup and earlier tests. For that reason each test first reads a
 * baseline count and then asserts only on the entries added after it. After each group of actions
 * the private idle helper runs the main looper, so that work the helpers posted has happened
 * before the checks.
 */
package com.selrodor.lightshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selrodor.live.CUEInit;
import com.selrodor.live.CUETriviaBroadcastReceiver;
import com.selrodor.live.analytics.CUEAnalytics;
import com.selrodor.live.analytics.CUEAnalyticsEvent;
import com.selrodor.live.iam.CUEInAppMessaging;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.CUEReviewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.sentry.Sentry;
import io.sentry.SentryOptions;

/** Analytics, Sentry privacy, trivia result broadcast, messaging token and review (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The Robolectric application for the current test; every helper call below passes it as the
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eventsErrorsAndBreadcrumbsReachFirebase() {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Baselines: the counts are compared as offsets from these sizes, never as absolute sizes.
        final int events = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        final int errors = crashlytics.getRecordedExceptions().size();

        CUEAnalytics.logEvent(app, new CUEAnalyticsEvent.Builder("light_show")
                .addParam("service", "101").addParam("trigger", "1.1.1").build());
        CUEAnalytics.logError(app, "show failed", new IllegalStateException("boom"));
        // The value includes the baseline count, so a breadcrumb left by another run would not
        // match it.
        CUEAnalytics.setBreadcrumb(app, "screen", "live-" + events);
        idle();

        final List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        assertEquals(events + 1, logged.size());
        // The new event sits at index events, the first slot after the baseline, and its bundle
        // must hold exactly the two params added, with no extra keys.
        final Pair<String, Bundle> event = logged.get(events);
        assertEquals("light_show", event.first);
        assertEquals(new HashSet<>(Arrays.asList("service", "trigger")), event.second.keySet());
        assertEquals("1.1.1", event.second.getString("trigger"));
        final List<String> logs = crashlytics.getLogs();
        // logError writes its message as the newest Crashlytics log line and records the throwable
        // as exactly one new exception.
        assertEquals("show failed", logs.get(logs.size() - 1));
        assertEquals(errors + 1, crashlytics.getRecordedExceptions().size());
        assertEquals("boom", crashlytics.getRecordedExceptions().get(errors).getMessage());
        // A breadcrumb appears as a Crashlytics custom key with the same name.
        assertEquals("live-" + events, crashlytics.getCustomKeys().get("screen"));
    }

    @Test
    public void errorWithoutThrowableIsOnlyLoggedClearedBreadcrumbIsEmptyAndOtherActionsAreIgnored() {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        final int errors = crashlytics.getRecordedExceptions().size();
        final int logs = crashlytics.getLogs().size();
        final int events = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();

        // With no throwable, logError adds one log line but records no exception, as the counts
        // below show.
        CUEAnalytics.logError(app, "no throwable");
        CUEAnalytics.setBreadcrumb(app, "cleared", "x");
        // A null value leaves the key present with the empty string, as asserted below.
        CUEAnalytics.setBreadcrumb(app, "cleared", null);
        final CUEFirebaseAnalyticsReceiver receiver = new CUEFirebaseAnalyticsReceiver(app);
        // The receiver gets an action it does not handle, carrying the same key as an extra; it
        // must neither log an event nor overwrite the cleared key.
        receiver.onReceive(app, new Intent("com.selrodor.live.analytics.OTHER").putExtra("cleared", "y"));
        // An intent with no action at all must be ignored as well.
        receiver.onReceive(app, new Intent());
        idle();

        assertEquals(logs + 1, crashlytics.getLogs().size());
        assertEquals(errors, crashlytics.getRecordedExceptions().size());
        assertEquals("", crashlytics.getCustomKeys().get("cleared"));
        assertEquals(events, FirebaseAnalytics.getInstance(app).getLoggedEvents().size());
    }

    @Test
    public void parseFailureReachesSentryOnlyWithoutPrivacy() {
        // initSentry installs the library's beforeSend filter. The wrapper below calls that
        // filter, records the throwable of each event it lets through, and always returns null, so
        // nothing is sent to the DSN.
        CUEInit.INSTANCE.initSentry("https://key@localhost/1");
        final SentryOptions options = Sentry.getCurrentHub().getOptions();
        final SentryOptions.BeforeSendCallback cueFilter = options.getBeforeSend();
        final List<Throwable> passed = new ArrayList<>();
        options.setBeforeSend((event, hint) -> {
            if (cueFilter.execute(event, hint) != null) {
                passed.add(event.getThrowable());
            }
            return null;
        });
        try {
            // Third argument false: with privacy off, one parse failure passes the filter and its
            // message carries the raw JSON text.
            CUEInit.initialize(app, "demo-api-key", false);
            new CUEAnalytics(app).logJsonParseException("{\"type\":", new JsonSyntaxException("end of input"));
            assertEquals(1, passed.size());
            assertTrue(passed.get(0).getMessage(), passed.get(0).getMessage().contains("{\"type\":"));

            // Third argument true: the same failure is now dropped, so the count stays at 1.
            CUEInit.initialize(app, "demo-api-key", true);
            new CUEAnalytics(app).logJsonParseException("{\"type\":", new JsonSyntaxException("end of input"));
            assertEquals(1, passed.size());
        } finally {
            // Resets privacy to off and closes Sentry, so later tests start without this filter.
            CUEInit.initialize(app, "demo-api-key", false);
            Sentry.close();
        }
    }

    @Test
    public void triviaResultBroadcastReachesTheReceiverRegisteredAtStart() {
        int registered = 0;
        // Counts the receivers of that class that the app registered at start; a second
        // registration would log each result twice.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof CUEDebugTriviaBroadcastReceiver) {
                registered++;
            }
        }
        assertEquals(1, registered);

        // setPackage limits delivery to this app's package; the score and maximum travel as extras
        // and come back in the log line.
        app.sendBroadcast(new Intent(CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE)
                .putExtra(CUETriviaBroadcastReceiver.EXTRA_TRIVIA_SCORE, 7)
                .putExtra(CUETriviaBroadcastReceiver.EXTRA_TRIVIA_MAX_SCORE, 10)
                .setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(CUETriviaBroadcastReceiver.ACTION_TRIVIA_CANCELED).setPackage(app.getPackageName()));
        idle();

        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CUEDebugTriviaBroadcastReceiver.TAG)) {
            messages.add(item.msg);
        }
        // Both broadcasts are logged once each, in the order they were sent.
        assertEquals(Arrays.asList("onTriviaComplete: score=7 maxScore=10", "onTriviaCanceled"), messages);
    }

    @Test
    public void messagingTokenReachesAnObserver() {
        final List<String> tokens = new ArrayList<>();
        // observeForever needs no lifecycle owner, so the observer is active at once.
        CUEInAppMessaging.getToken().observeForever(tokens::add);
        idle();
        // Exactly one value arrives, and it equals the token the Firebase messaging double
        // returns.
        assertEquals(Arrays.asList(FirebaseMessaging.getInstance().getToken().getResult()), tokens);
    }

    @Test
    public void reviewIsAskedUntilARequestCompletes() {
        final CUEData data = new Gson().fromJson("{\"requestReview\": true}", CUEData.class);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The supplier builds a FakeReviewManager, so the review flow runs without the store.
        final CUEReviewController controller = new CUEReviewController(activity, FakeReviewManager::new);
        // For this data, first arguments 11 and 6 give false and 2 gives true, while requestReview
        // false gives false even with 2.
        assertFalse(controller.askReview(11, data));
        assertFalse(controller.askReview(6, data));
        assertFalse(controller.askReview(2, new Gson().fromJson("{\"requestReview\": false}", CUEData.class)));
        assertTrue(controller.askReview(2, data));

        // Once a request has completed through the fake, the same arguments give false, and a new
        // controller for the same activity also answers false.
        controller.request(activity, 2);
        idle();
        assertFalse(controller.askReview(2, data));
        assertFalse(new CUEReviewController(activity).askReview(4, data));
    }

    @Test
    public void reviewWithoutPlayStoreOpensTheStoreOnceAndIsAskedAgain() {
        final CUEData data = new Gson().fromJson("{\"requestReview\": true}", CUEData.class);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the fake supplier, the review flow cannot run here, so the request falls back to
        // opening the store.
        final CUEReviewController controller = new CUEReviewController(activity);

        controller.request(activity, 2);
        idle();
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        // The store intent is started exactly once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Opening the store does not count as a completed review, so the controller still asks.
        assertTrue(controller.askReview(2, data));
    }

    /**
     * Advances the main looper clock five times by 50 ms, 250 ms in all, running whatever falls
     * due at each step.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
