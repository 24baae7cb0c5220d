/*
 * Drives CUEScoreViewModel against the server replacement from TestServers. Two simulated devices
 * submit scores for a fresh service and read back their ranks, then one submits a form that must
 * land in the server's uploads. With the server stopped, real submissions must fail while
 * simulated ones still answer. Each view model gets its device identity from a shared preference
 * written just before it is built. await registers an observer, runs the submit and waits for a
 * non-null LiveData value. The @After hook restarts the server, so the test that stops it leaves
 * nothing broken for later tests.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.testing.LiveScreen.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository.Results;
import com.selrodor.live.testing.TestServers;
import com.selrodor.live.view.ScoreView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CUEScoreViewModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short delay, retry and timeout values, so the waits inside ranking end quickly.
     */
    private final CUEData data = new Gson().fromJson("{\"rankQueryDelayTime\":200,\"rankQueryRetryInterval\":100,"
            + "\"triviaMaxDelayTime\":100,\"rankerQueryTimeout\":1000}", CUEData.class);
    // A service of its own, so that scores of earlier runs on the same server do not count.
    private final CUEService service = new Gson().fromJson("{\"id\":" + (1000 + System.nanoTime() % 100_000)
            + ",\"modifiedDate\":\"2024-06-01T20:00:00Z\"}", CUEService.class);

    /**
     * Runs after every test because one test stops the server on purpose.
     */
    @After
    public void restartServer() throws Exception {
        TestServers.ensureCueServer();
    }

    /** A view model as on a device of its own. */
    private CUEScoreViewModel device(String id) {
        // commit() writes synchronously, so the id is stored before the view model is constructed
        // on the next line.
        app.getSharedPreferences("cue_device", Context.MODE_PRIVATE).edit().putString("cue:deviceId", id).commit();
        return new CUEScoreViewModel(app);
    }

    private static <T> T await(LiveData<T> live, Runnable submit) throws InterruptedException {
        final AtomicReference<T> value = new AtomicReference<>();
        // Kept in a variable so this exact observer can be removed once a value has arrived.
        final Observer<T> observer = value::set;
        live.observeForever(observer);
        value.set(null); // the last result, handed to every new observer
        submit.run();
        loopUntil("result", 10_000, () -> value.get() != null);
        live.removeObserver(observer);
        return value.get();
    }

    @Test
    public void scoresOfTwoDevicesAreRankedAndFormIsStored() throws Exception {
        TestServers.ensureCueServer();
        // Distinct ids make the server count two entries for the same service.
        final CUEScoreViewModel low = device("device-low"), high = device("device-high");
        final AtomicReference<Results> lowResult = new AtomicReference<>();
        // Low's result is observed before anything is submitted, because only high's result goes
        // through await; low's is polled afterwards.
        low.getWinnerResult().observeForever(lowResult::set);
        // Whatever the random score is, high's Integer.MAX_VALUE cannot be beaten, so high ranks 1
        // and low ranks 2.
        low.submitRndScore(data, service, false, 1);
        final Results highResult = await(high.getWinnerResult(),
                () -> high.submitScore(data, service, false, Integer.MAX_VALUE, 1));
        loopUntil("low result", 5000, () -> lowResult.get() != null);

        assertTrue(highResult.isWinner());
        assertEquals(1, highResult.getRank());
        assertEquals(Integer.MAX_VALUE, highResult.getScore());
        assertFalse(lowResult.get().isWinner());
        assertEquals(2, lowResult.get().getRank());
        // Total is exactly 2 only because the service id is new for this run.
        assertEquals(2, lowResult.get().getTotal());

        // Putting the service id in the address lets the forms.jsonl check find this run's line,
        // not one left by an earlier run.
        final String email = "fan" + service.getId() + "@example.com";
        assertTrue(await(low.getFormSubmittedResult(), () -> low.submitForm(service, "Ada", "Lovelace", email)));
        assertTrue(new String(Files.readAllBytes(TestServers.UPLOAD_DIR.resolve("forms.jsonl")), "UTF-8").contains(email));
    }

    @Test
    public void withoutTheServerScoreFailsFormIsRefusedAndSimulationStillAnswers() throws Exception {
        TestServers.stopCueServer();
        final CUEScoreViewModel vm = device("device-alone");
        // With simulation off the request goes to the stopped server, so the result is marked
        // failed instead of a rank.
        final Results failed = await(vm.getWinnerResult(), () -> vm.submitScore(data, service, false, 5, 2));
        assertTrue(failed.isFailed());
        assertFalse(failed.isWinner());
        assertFalse(await(vm.getFormSubmittedResult(), () -> vm.submitForm(service, "A", "B", "a@example.com")));

        // With simulation on no server is needed: score 5 wins among a total of 1, while score 0
        // below does not win.
        final Results simulated = await(vm.getWinnerResult(), () -> vm.submitScore(data, service, true, 5, 1));
        assertTrue(simulated.isWinner());
        assertEquals(1, simulated.getTotal());
        assertFalse(simulated.isFailed());
        assertFalse(await(vm.getWinnerResult(), () -> vm.submitScore(data, service, true, 0, 1)).isWinner());
    }

    @Test
    public void scoreViewPadsWithZerosAndCapsAtItsDigits() {
        final ScoreView view = new ScoreView(app);
        // 42 has fewer than four digits and is padded on the left: "0042".
        view.setScore(42);
        assertEquals("0042", digits(view));
        // 123456 does not fit in four digits, so the display shows "9999" while getScore still
        // returns the full value.
        view.setScore(123_456);
        assertEquals("9999", digits(view));
        assertEquals(123_456, view.getScore());
    }

    private static String digits(ScoreView view) {
        final StringBuilder shown = new StringBuilder();
        // Reads the view's mScoreText field directly, one TextView per shown digit.
        for (TextView digit : view.mScoreText) {
            shown.append(digit.getText());
        }
        return shown.toString();
    }
}
