/*
 * Represents an analytics event as a name plus a string-to-string param map, which
 * CUEAnalytics.logEvent turns into broadcast extras. Builder collects params into a HashMap, and
 * build wraps that same map in an event. The StringDef annotations list the allowed event names
 * and param keys for lint checks only.
 */
package com.selrodor.live.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class CUEAnalyticsEvent {

    public static final String EVENT_DEMO_TRIVIA = "trivia_demo";
    public static final String EVENT_DEMO_TRIVIA_TIMEOUT = "trivia_timeout_demo";
    public static final String EVENT_DEMO_LIGHT_SHOW = "light_show_demo";
    public static final String EVENT_DEMO_SELFIE_CAM = "selfie_cam_demo";
    public static final String EVENT_TRIGGER_DETECTED = "event_triggerHeard";
    public static final String EVENT_MQTT_TRIGGER = "event_mqtt_triggerHeard";
    public static final String EVENT_BLE_TRIGGER = "event_bleTrigger";
    public static final String EVENT_TRIVIA = "trivia";
    public static final String EVENT_TRIVIA_TIMEOUT = "trivia_timeout";
    public static final String EVENT_LIGHT_SHOW = "light_show";
    public static final String EVENT_SELFIE_CAM = "selfie_cam";
    public static final String EVENT_UPN = "upn";
    public static final String EVENT_RATING = "rating";

    public static final String PARAMETER_SERVICE_ID = "service";
    public static final String PARAMETER_RATING = "stars";
    public static final String PARAMETER_TIMESTAMP = "timestamp";
    public static final String PARAMETER_TIMESTAMP_TRIGGER = "timestampTrigger";
    public static final String PARAMETER_TITLE_TRIGGER = "trigger";

    /**
     * Source retention means these annotations only guide lint and are gone at runtime; the
     * constructor does not apply them, so any string is accepted as a name.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            EVENT_DEMO_TRIVIA,
            EVENT_DEMO_TRIVIA_TIMEOUT,
            EVENT_DEMO_LIGHT_SHOW,
            EVENT_DEMO_SELFIE_CAM,
            EVENT_TRIGGER_DETECTED,
            EVENT_MQTT_TRIGGER,
            EVENT_BLE_TRIGGER,
            EVENT_TRIVIA,
            EVENT_TRIVIA_TIMEOUT,
            EVENT_LIGHT_SHOW,
            EVENT_SELFIE_CAM,
            EVENT_UPN,
            EVENT_RATING
    })
    public @interface CUEAnalyticsEventName {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            PARAMETER_SERVICE_ID,
            PARAMETER_RATING,
            PARAMETER_TIMESTAMP,
            PARAMETER_TIMESTAMP_TRIGGER,
            PARAMETER_TITLE_TRIGGER
    })
    public @interface CUEAnaluticsEventParamTitle {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            CUEAnalytics.EXTRA_EVENT_NAME
    })
    public @interface CUEAnaluticsEventParamValue {
    }

    @NonNull
    public final String mName;
    @NonNull
    public final Map<String, String> mParams;

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show up in
     * getParams.
     */
    public CUEAnalyticsEvent(@NonNull String name, @NonNull Map<String, String> params) {
        mName = name;
        mParams = params;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public Map<String, String> getParams() {
        return mParams;
    }

    /**
     * Typical use: new Builder(EVENT_RATING).addParam(PARAMETER_RATING, "5").build() gives name
     * rating with params {stars=5}.
     */
    public static class Builder {

        @NonNull
        public final String mName;
        @NonNull
        public final Map<String, String> mParams;

        public Builder(@NonNull String name) {
            mName = name;
            mParams = new HashMap<>();
        }

        /**
         * A repeated key replaces the earlier value; for example addParam("stars", "4") followed
         * by addParam("stars", "5") leaves stars=5.
         */
        public Builder addParam(@NonNull String key, @NonNull String value) {
            mParams.put(key, value);
            return this;
        }

        /**
         * The builder's own map is handed over, so params added after build also appear in events
         * already built, and two builds from one builder share one map.
         */
        public CUEAnalyticsEvent build() {
            return new CUEAnalyticsEvent(mName, mParams);
        }

    }

}
