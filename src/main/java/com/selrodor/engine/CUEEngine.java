/*
 * Wraps a native audio engine, loaded when the class initialises, and exposes it as a lazily
 * created process-wide singleton. Setup picks a recorder factory by type and creates a recorder
 * wired to an inner listener that pushes each audio buffer into feedJNI. It then checks the
 * recorder's required permissions and configures the native side with the API key and either a
 * config or settings. startListening and stopListening drive the recorder and register the engine
 * as a process lifecycle observer, so each return to the foreground triggers a native refresh.
 * Transmitting runs separately through a controller whose sound source is native getSoundBuf, and
 * every queue method requires that controller to be running.
 */
package com.selrodor.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selrodor.engine.audio.AudioDataReceivedListener;
import com.selrodor.engine.audio.MicAudioRecorderFactory;
import com.selrodor.engine.audio.Recorder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point to CUE.Engine
 */
@Keep
public class CUEEngine implements LifecycleObserver {
    private static final String LOG_TAG = "CUEEngine";

    /**
     * Result codes for the setup methods, zero on success and negative on failure; the value from
     * setupJNI is passed through unchanged.
     */
    @Keep
    public static final int SUCCESS = 0;

    @Keep
    public static final int ERROR_ENGINE_INIT_FAILED = -1;

    @Keep
    public static final int ERROR_PERMISSION_NOT_GRANTED = -2;

    @Keep
    public static final int ERROR_RECORDER_INIT_FAILED = -3;

    @Keep
    public static final int ERROR_UNKNOWN_RECORDER_TYPE = -4;

    // singleton
    static private CUEEngine sInstance = null;

    static {
        // Loading JNI library
        System.loadLibrary("CUEEngine");
    }

    /**
     * useSettings tells the native side which input to use: the overloads pass an empty config
     * with settings, or null settings with a config.
     */
    private native int setupJNI(String apiKey, String config, CUEEngineSettings settings, boolean useSettings);

    private native int feedJNI(float[] buffer, int length, double timestamp);

    /**
     * Returns a JSON string for the trigger, which getPayload then parses.
     */
    private native String getPayloadJNI(String trigger);

    /* trigger transmitting */
    private native short[] getSoundBuf(int bufferSize, int sampleRate);


    /**
     * Get the current engine configuration
     *
     * @return the engine configuration
     */
    public native String getConfig();

    /**
     * Refreshes payloads
     * <p>
     * If completion is passed, then it is executed with an appropriate payload result.
     * </p>
     */
    public native void refreshPayloads(@Nullable CUERefreshPayloadsCompletionHandlerInterface completion);

    /**
     * Allow or disallow reporting
     */
    public native void setAllowReporting(boolean enabled);

    /**
     * Set default generation
     */
    public native void setDefaultGeneration(int gen);

    /**
     * Returns the device id known to the engine
     */
    public native String getEngineDeviceId();

    /**
     * Guards changes to the recorder in setup, startListening, stopListening and release, and the
     * read in isReady.
     */
    private final Object setupLock = new Object();

    /**
     * Because the constructor is private, only CUEEngine creates this bridge from recorder
     * callbacks to the native engine.
     */
    public class OnAudioDataReceivedListener implements AudioDataReceivedListener {
        private OnAudioDataReceivedListener() {
        }

        @Override
        public void onAudioDataReceived(float[] buffer, int length, int timestamp) {
            // The int timestamp widens to the double parameter of feedJNI.
            feedJNI(buffer, length, timestamp);
        }
    }

    /**
     * One listener is reused for every recorder that setup creates.
     */
    private final OnAudioDataReceivedListener audioDataReceivedListener = new OnAudioDataReceivedListener();

    /**
     * Set by setup whenever the factory returns a recorder, even if a permission check then fails;
     * isReady reports on this field and release clears it.
     */
    @Nullable
    private Recorder recorder = null;

    /**
     * Factories are keyed by their type string in a concurrent map, so registration and lookup may
     * happen on different threads.
     */
    private final Map<String, Recorder.Factory> recorderFactory = new ConcurrentHashMap<>();
    /**
     * Type of the built-in microphone factory, used by the overloads that take no recorder type.
     */
    private final String defaultRecorder;

    /**
     * Should be singleton. Please, use getInstance method to retrieve main entry point
     */
    private CUEEngine() {
        // The microphone factory is registered under its own type and becomes the default, so
        // setup works without any call to registerFactory.
        Recorder.Factory micFactory = new MicAudioRecorderFactory();
        defaultRecorder = micFactory.getType();
        recorderFactory.put(micFactory.getType(), micFactory);
        // The controller pulls PCM from the native generator through getSoundBuf on its own worker
        // thread.
        transmittingController = new CUETransmittingController() {
            @Override
            public short[] readSoundBuffer(int bufferSize, int sampleRate) {
                return getSoundBuf(bufferSize, sampleRate);
            }
        };
        userData = null;
        isListening = false;
        receiverCallback = null;

        // Device build details are logged once, when the singleton is first created.
        Log.i(LOG_TAG, "Build.BRAND:            " + Build.BRAND);
        Log.i(LOG_TAG, "Build.MANUFACTURER:     " + Build.MANUFACTURER);
        Log.i(LOG_TAG, "Build.MODEL:            " + Build.MODEL);
        Log.i(LOG_TAG, "Build.DEVICE:           " + Build.DEVICE);
        Log.i(LOG_TAG, "Build.PRODUCT:          " + Build.PRODUCT);
        //noinspection deprecation
        Log.i(LOG_TAG, "Build.CPU_ABI:          " + Build.CPU_ABI);
        //noinspection deprecation
        Log.i(LOG_TAG, "Build.CPU_ABI2:         " + Build.CPU_ABI2);
        Log.i(LOG_TAG, "Build.VERSION.SDK_INT:  " + Build.VERSION.SDK_INT);
        Log.i(LOG_TAG, "Build.VERSION.RELEASE:  " + Build.VERSION.RELEASE);
        Log.i(LOG_TAG, "Build.TYPE:             " + Build.TYPE);
    }

    /**
     * A factory with an already known type replaces the earlier one, including the microphone
     * default.
     */
    public void registerFactory(@NonNull Recorder.Factory factory) {
        recorderFactory.put(factory.getType(),factory);
    }

    /**
     * Should be singleton. Please, use getInstance method to retrieve main entry point
     */
    @Keep
    @NonNull
    public static CUEEngine getInstance() {
        // The instance is created on the first call. The static block has already loaded the
        // native library by then.
        if (sInstance == null) {
            sInstance = new CUEEngine();
        }
        return sInstance;
    }

    /**
     * Defines if SDK is ready to perform pattern decoding and etc.
     */
    @Keep
    public boolean isReady() {
        // The lock keeps this check consistent with a setup or release in progress.
        synchronized (setupLock) {
            return recorder != null;
        }
    }

    @Keep
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        Log.d(LOG_TAG, "onForeground");
        // Runs on each process ON_START while the engine is registered; only startListening
        // registers it.
        refresh();
    }

    @Keep
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        // Logs only; the recorder is left as it is.
        Log.d(LOG_TAG, "onBackground");
    }

    /**
     * With SOURCE retention, this marker for setup return codes is absent at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface SetupResult {
    }

    @SetupResult
    @Keep
    public int setupWithAPIKey(@NonNull Context context, @NonNull String apiKey) {
        // Uses the microphone recorder, an empty config and no settings.
        return setupWithAPIKey(context, apiKey, defaultRecorder);
    }

    @SetupResult
    @Keep
    public int setupWithAPIKey(@NonNull Context context, @NonNull String apiKey, @NonNull String recorderType) {
        return setupWithAPIKeyAndConfigOrSettings(context, apiKey, "", null, false, recorderType);
    }

    @SetupResult
    @Keep
    public int setupWithAPIKeyAndConfig(@NonNull Context context, @NonNull String apiKey, @NonNull String config) {
        return setupWithAPIKeyAndConfigOrSettings(context, apiKey, config, null, false, defaultRecorder);
    }

    @SetupResult
    @Keep
    public int setupWithAPIKeyAndSettings(@NonNull Context context, @NonNull String apiKey, @NonNull CUEEngineSettings settings) {
        return setupWithAPIKeyAndConfigOrSettings(context, apiKey, "", settings, true, defaultRecorder);
    }

    @SetupResult
    @Keep
    public int setupWithAPIKeyAndConfigOrSettings(
            @NonNull Context context,
            @NonNull String apiKey,
            @NonNull String config,
            @Nullable CUEEngineSettings settings,
            boolean useSettings,
            @NonNull String recorderType) {

        // An unknown type returns before anything changes, so an existing recorder is untouched.
        Recorder.Factory factory = recorderFactory.get(recorderType);
        if (factory == null) {
            return ERROR_UNKNOWN_RECORDER_TYPE;
        }
        // UserData is initialised with the context on every setup, but the instance is created
        // only once.
        UserData.init(context);
        if (userData == null) {
            userData = new UserData();
        }
        // An existing recorder is released before the new one is built, so repeated setup calls
        // leave one recorder.
        synchronized (setupLock) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            // The factory may return null, which maps to ERROR_RECORDER_INIT_FAILED.
            recorder = factory.newInstance(context, audioDataReceivedListener);
            if (recorder != null) {
                // The first missing permission ends setup with ERROR_PERMISSION_NOT_GRANTED. The
                // new recorder stays assigned and setupJNI is not called.
                for (String permission : recorder.requiredPermissions()) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(LOG_TAG, "You don't have permission. Please handle a " + permission + " permission in your application");
                        return ERROR_PERMISSION_NOT_GRANTED;
                    }
                }
                // The native return code goes straight back to the caller.
                return setupJNI(apiKey, config, settings, useSettings);
            } else {
                return ERROR_RECORDER_INIT_FAILED;
            }
        }
    }

    /**
     * Try to decode trigger value
     *
     * @param triggerValue trigger struct object
     * @return payload object
     * @throws IllegalArgumentException if the decoded payload is not valid JSON
     */
    @NonNull
    @Keep
    public JSONObject getPayload(@NonNull String triggerValue) {
        // Any JSONException from parsing the native string becomes IllegalArgumentException, so
        // callers see one unchecked failure type.
        try {
            String jsonString = getPayloadJNI(triggerValue);
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Input JSON is not a trigger");
        }
    }

    @Keep
    public void startListening() {
        synchronized (setupLock) {
            // After this, each process ON_START calls refresh. Adding an observer that is already
            // registered has no effect.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            // Without a recorder, only the observer is registered and isListening stays false.
            if (recorder != null) {
                recorder.startRecording();
                isListening = true;
            }
        }
    }

    @Keep
    public void feed(float[] buffer, int length, double timestamp) {
        // Callers can push their own samples here, bypassing the recorder; nothing here checks
        // whether setup has run.
        feedJNI(buffer, length, timestamp);
    }

    @Keep
    public void stopListening() {
        synchronized (setupLock) {
            // Removing the observer stops the foreground refreshes.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            if (recorder != null) {
                recorder.stopRecording();
                isListening = false;
            }
        }
    }

    @Keep
    public void release() {
        synchronized (setupLock) {
            // release also unregisters the observer; afterwards isReady is false until setup runs
            // again.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            if (recorder != null) {
                recorder.release();
                recorder = null;
                isListening = false;
            }
        }
    }

    /**
     * Created in the constructor. Its running flag is the one switch every queue method checks.
     */
    private final CUETransmittingController transmittingController;

    /**
     * Called from native code with received data
     */
    @SuppressWarnings("unused")
    @Keep
    private void receiverCallbackJNI(String json) {
        // Data is dropped when no callback is set.
        if (receiverCallback == null) return;
        receiverCallback.run(json);
    }

    @Nullable
    private UserData userData;

    /**
     * Written under setupLock, but isListening() reads it without the lock.
     */
    private boolean isListening;

    @Keep
    public boolean isListening() {
        return isListening;
    }

    @Nullable
    private CUEReceiverCallbackInterface receiverCallback;

    /**
     * Can set a receiver callback to interact with JNI callbacks
     *
     * @param callback receiver of data passed from native code
     */
    @Keep
    public void setReceiverCallback(@Nullable CUEReceiverCallbackInterface callback) {
        // Passing null clears the callback, and later native data is then discarded.
        receiverCallback = callback;
    }

    /**
     * transmitting side
     */
    @Keep
    public int queueLive(String message) {
        // Each queue method throws IllegalStateException unless setTransmittingEnabled(true) has
        // started the controller; otherwise it returns the native queue result.
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueLive(*) can be used ");
        }
        return queueLiveJNI(message);
    }

    @Keep
    public int queueLL(String message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueLL(*) can be used ");
        }
        return queueLLJNI(message);
    }

    @Keep
    public int queueTrigger(String message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueTrigger(*) can be used ");
        }
        return queueTriggerJNI(message);
    }

    @Keep
    public int queueMultiTrigger(String message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueMultiTrigger(*) can be used ");
        }
        return queueMultiTriggerJNI(message);
    }

    /**
     * The numeric variants take a long and go to separate native entry points.
     */
    @Keep
    public int queueTriggerAsNumber(long message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueTriggerAsNumber(*) can be used ");
        }
        return queueTriggerAsNumberJNI(message);
    }

    @Keep
    public int queueMultiTriggerAsNumber(long message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueMultiTriggerAsNumber(*) can be used ");
        }
        return queueMultiTriggerAsNumberJNI(message);
    }

    @Keep
    public int queueData(String message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueData(*) can be used ");
        }
        return queueDataJNI(message);
    }

    @Keep
    public int queueMessage(String message) {
        if (!isTransmittingEnabled()) {
            throw new IllegalStateException("Transmitting mode should be enabled by setTransmittingEnabled(true) method call before queueMessage(*) can be used ");
        }
        return queueMessageJNI(message);
    }

    private native int queueLiveJNI(String message);

    private native int queueLLJNI(String message);

    private native int queueTriggerJNI(String message);

    private native int queueMultiTriggerJNI(String message);

    private native int queueTriggerAsNumberJNI(long message);

    private native int queueMultiTriggerAsNumberJNI(long message);

    private native int queueDataJNI(String message);

    private native int queueMessageJNI(String message);

    /**
     * Refreshes the native engine; called when the app comes to the foreground.
     */
    private native void refresh();

    /**
     * The controller's start and stop return at once if it is already in the requested state.
     */
    public void setTransmittingEnabled(boolean enable) {
        if (enable) {
            transmittingController.start();
        } else {
            transmittingController.stop();
        }
    }

    /**
     * True from start until stop clears the flag, even if the audio track failed to open.
     */
    public boolean isTransmittingEnabled() {
        return transmittingController.isRunning();
    }
}
