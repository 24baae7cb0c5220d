/*
 * Tests how trigger codes become CUETone values in CUEToneViewModel and how CUEMqttToneSource
 * times MQTT messages. The first test uses the local CUE server and a Mosquitto broker from
 * TestServers. It checks that broadcast and MQTT triggers reach the view model's trigger LiveData
 * and that each heard trigger is reported on a "watcher" topic. The second test calls
 * onMessageArrived directly and advances the paused main looper to check scheduling, late delivery
 * and dry run. The third watches the stub event data file and checks which service type a tone
 * gets.
 */
package com.selrodor.live;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.selrodor.live.broadcast.CUEBroadcastToneReceiver;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.testing.TestServers;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEMqttToneSource;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Triggers (issue 5): broadcast and MQTT triggers become CUETones; MQTT timing and dry run. */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    /**
     * "live/" followed by the API key passed to CUEInit.initialize.
     */
    private static final String TOPIC = "live/demo-api-key";

    @Test
    public void broadcastAndMqttTriggersBecomeTonesOfTheirServiceAndAreWatched() throws Exception {
        TestServers.ensureCueServer();
        TestServers.startMosquitto();
        final Application app = RuntimeEnvironment.getApplication();
        CUEInit.initialize(app, "demo-api-key", false);
        final CUEDataViewModel data = new CUEDataViewModel(app);
        // The factory hands the data view model to the tone view model, so triggers are resolved
        // against the data loaded next.
        final CUEToneViewModel tones = new CUEViewModelFactory(data).create(CUEToneViewModel.class);
        final List<CUETone> heard = new ArrayList<>();
        // observeForever needs no lifecycle owner, and every value set on the trigger is recorded.
        tones.getTrigger().observeForever(tone -> heard.add(tone));
        data.loadData(false);
        await(() -> data.getCueData().getValue() != null);

        final List<String> watched = Collections.synchronizedList(new ArrayList<>());
        final MqttClient client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        try {
            client.subscribe("watcher", (topic, message) -> watched.add(new String(message.getPayload(), UTF_8)));
            // Only 1.1.1 is expected in heard, so 7.7.7 yields no tone with this data.
            CUEBroadcastToneReceiver.sendTone(app, "7.7.7");
            CUEBroadcastToneReceiver.sendTone(app, "1.1.1");
            // Waiting here makes the broadcast tone the first entry before the MQTT message is
            // sent.
            await(() -> !heard.isEmpty());
            // Retained, so it reaches the app's subscription whenever that is made.
            final MqttMessage message = new MqttMessage(("{\"trigger\":\"3.1.1\",\"timestamp\":"
                    + System.currentTimeMillis() + ",\"delay\":0}").getBytes(UTF_8));
            message.setRetained(true);
            client.publish(TOPIC, message);
            await(() -> heard.size() == 2);

            assertEquals("1.1.1", heard.get(0).getTrigger());
            // The type is the holding service's: 2 for the broadcast trigger, 4 for the MQTT one.
            assertEquals(2, heard.get(0).getType());
            assertEquals("3.1.1", heard.get(1).getTrigger());
            assertEquals(4, heard.get(1).getType());
            await(() -> watched.size() == 2);
            // For each tone heard, the trigger and API key are published as JSON to the watcher
            // topic, in the same order.
            assertEquals("{\"trigger\":\"1.1.1\",\"apiKey\":\"demo-api-key\"}", watched.get(0));
            assertEquals("{\"trigger\":\"3.1.1\",\"apiKey\":\"demo-api-key\"}", watched.get(1));
        } finally {
            // An empty retained payload clears the retained message, so later subscriptions don't
            // receive it.
            client.publish(TOPIC, new byte[0], 0, true);
            client.disconnect();
            client.close();
        }
    }

    @Test
    public void mqttTriggerFiresAtItsTimeALateOneAtOnceAndNoneInDryRun() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        CUEInit.initialize(app, "demo-api-key", false);
        final List<String> fired = new ArrayList<>();
        // Records trigger@latency; mode and from are ignored.
        final CUEMqttToneSource source = new CUEMqttToneSource(app,
                (mode, trigger, latency, from) -> fired.add(trigger + "@" + latency));

        final long now = System.currentTimeMillis();
        // The first message is due 5 s ahead and must wait. The second is already 2 s old and
        // fires on arrival with about 2000 ms latency, accepted within 1500..2500 to allow for
        // elapsed time.
        source.onMessageArrived(TOPIC, payload("1.1.1", now + 5000, 1000));
        source.onMessageArrived(TOPIC, payload("1.2.1", now - 2000, 500));
        assertEquals(1, fired.size());
        final String[] late = fired.get(0).split("@");
        assertEquals("1.2.1", late[0]);
        assertTrue(fired.get(0), Long.parseLong(late[1]) >= 1500 && Long.parseLong(late[1]) < 2500);
        // Nothing more has fired at 4.5 s; by 6.5 s the scheduled trigger has fired with latency
        // 0.
        idle(Duration.ofMillis(4500));
        assertEquals(1, fired.size());
        idle(Duration.ofMillis(2000));
        assertEquals("1.1.1@0", fired.get(1));

        // With dry run on, a message only 100 ms old still fires nothing within 5 s, but one
        // analytics event is logged.
        source.apply(new Gson().fromJson("{\"usesMqtt\": true, \"usesMqttDryRun\": true}", CUEData.class));
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // Events logged before the message, so only the new one is compared.
        final int events = analytics.getLoggedEvents().size();
        source.onMessageArrived(TOPIC, payload("1.1.1", now - 100, 0));
        idle(Duration.ofMillis(5000));
        assertEquals(2, fired.size());
        final List<Pair<String, Bundle>> logged = analytics.getLoggedEvents();
        assertEquals(events + 1, logged.size());
        assertEquals("event_mqtt_triggerHeard", logged.get(events).first);
        source.stop();
    }

    @Test
    public void toneTypeIsThatOfTheHoldingServiceAndNoDataOrNoHolderGivesNoTone() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        CUEInit.initialize(app, "demo-api-key", false);
        final CUEToneViewModel tones = new CUEToneViewModel(app);
        // Before watch has been given data, a trigger resolves to nothing and the value stays
        // null.
        tones.processTone("1.1.1");
        assertNull(tones.getTrigger().getValue());

        // Reads the stub server's data file relative to the working directory.
        tones.watch(new MutableLiveData<>(new Gson().fromJson(
                new String(Files.readAllBytes(Paths.get("stubs/server/data/demo-api-key.json")), UTF_8),
                CUEData.class)));
        // 5.0.1 gives a type 5 tone marked as demo.
        tones.processTone("5.0.1");
        assertEquals(5, tones.getTrigger().getValue().getType());
        assertTrue(tones.getTrigger().getValue().isDemo());
        // A trigger from the light show gives type 3, not demo.
        tones.processTriggerFromLightShow("4.1.1");
        assertEquals(3, tones.getTrigger().getValue().getType());
        assertFalse(tones.getTrigger().getValue().isDemo());
        // 8.8.8 matches no service, so the current value stays 4.1.1.
        tones.processTone("8.8.8");
        assertEquals("4.1.1", tones.getTrigger().getValue().getTrigger());
        // Cancelling clears the trigger to null.
        tones.onLightShowCanceledByUser();
        assertNull(tones.getTrigger().getValue());
    }

    /**
     * Same JSON shape as the message published in the first test.
     */
    private static String payload(String trigger, long timestamp, long delay) {
        return "{\"trigger\":\"" + trigger + "\",\"timestamp\":" + timestamp + ",\"delay\":" + delay + "}";
    }

    /**
     * Advances the paused main looper's clock and runs everything posted within that span.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Polls up to 400 times, each with 50 ms of real sleep for network threads and 50 ms of looper
     * time, about 20 s in all. It then checks the condition once more, so a timeout fails with
     * "Timed out".
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
        assertTrue("Timed out", condition.call());
    }
}
