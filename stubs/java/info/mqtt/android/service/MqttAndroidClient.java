/*
 * Stand-in for info.mqtt.android.service.MqttAndroidClient (not served by the registry): a
 * replacement with only the members the project calls, handing on to paho's MqttAsyncClient
 * (org.eclipse.paho.client.mqttv3, served) with in-memory persistence. As the Android client
 * does, every callback (MqttCallback / MqttCallbackExtended and each IMqttActionListener) is
 * delivered on the Android main thread. Failures of connect, publish, subscribe and unsubscribe
 * (no broker, not connected, ...) are reported through the listener's onFailure, not thrown;
 * only connect with a server URI that paho cannot use throws MqttException.
 */
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private static final String TAG = "MqttAndroidClient";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String clientId;
    /** Null when paho refused the server URI; connect then throws the kept error. */
    private final MqttAsyncClient client;
    private final MqttException createError;
    private volatile MqttCallback callback;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        this.clientId = clientId;
        MqttAsyncClient created = null;
        MqttException error = null;
        try {
            created = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
            created.setCallback(new MainThreadCallback());
        } catch (MqttException e) {
            error = e;
        } catch (IllegalArgumentException e) {
            error = new MqttException(e);
        }
        if (error != null) {
            Log.e(TAG, "Cannot use server URI " + serverURI, error);
        }
        this.client = created;
        this.createError = error;
    }

    /** The callback for messages, connection loss and completion, called on the main thread. */
    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Starts connecting; the result reaches the listener on the main thread (onFailure when no
     * broker answers).
     */
    public IMqttToken connect(MqttConnectOptions options, Object userContext,
            IMqttActionListener callback) throws MqttException {
        if (client == null) {
            throw createError;
        }
        try {
            return client.connect(options, userContext, onMainThread(callback));
        } catch (MqttException e) {
            return failed(new MqttToken(clientId), userContext, callback, e);
        }
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        if (client != null) {
            client.setBufferOpts(bufferOpts);
        }
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained,
            Object userContext, IMqttActionListener callback) {
        try {
            checkClient();
            return client.publish(topic, payload, qos, retained, userContext,
                    onMainThread(callback));
        } catch (MqttException | IllegalArgumentException e) {
            return failed(new MqttDeliveryToken(clientId), userContext, callback, e);
        }
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext,
            IMqttActionListener callback) {
        try {
            checkClient();
            return client.subscribe(topic, qos, userContext, onMainThread(callback));
        } catch (MqttException | IllegalArgumentException e) {
            return failed(new MqttToken(clientId), userContext, callback, e);
        }
    }

    public IMqttToken unsubscribe(String topic) {
        try {
            checkClient();
            return client.unsubscribe(topic);
        } catch (MqttException | IllegalArgumentException e) {
            return failed(new MqttToken(clientId), null, null, e);
        }
    }

    private void checkClient() throws MqttException {
        if (client == null) {
            throw createError;
        }
    }

    /** Reports a failure that paho threw at once, as it would report a later one. */
    private <T extends MqttToken> T failed(T token, Object userContext,
            IMqttActionListener callback, Exception e) {
        Log.w(TAG, "MQTT action failed", e);
        token.setUserContext(userContext);
        if (callback != null) {
            mainHandler.post(() -> callback.onFailure(token, e));
        }
        return token;
    }

    private IMqttActionListener onMainThread(final IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                mainHandler.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                mainHandler.post(() -> listener.onFailure(token, exception));
            }
        };
    }

    /** Takes paho's callbacks from its own thread and hands them to the main thread. */
    private final class MainThreadCallback implements MqttCallbackExtended {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            mainHandler.post(() -> {
                MqttCallback target = callback;
                if (target instanceof MqttCallbackExtended) {
                    ((MqttCallbackExtended) target).connectComplete(reconnect, serverURI);
                }
            });
        }

        @Override
        public void connectionLost(Throwable cause) {
            mainHandler.post(() -> {
                MqttCallback target = callback;
                if (target != null) {
                    target.connectionLost(cause);
                }
            });
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            mainHandler.post(() -> {
                MqttCallback target = callback;
                if (target == null) {
                    return;
                }
                try {
                    target.messageArrived(topic, message);
                } catch (Exception e) {
                    Log.e(TAG, "messageArrived failed for " + topic, e);
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            mainHandler.post(() -> {
                MqttCallback target = callback;
                if (target != null) {
                    target.deliveryComplete(token);
                }
            });
        }
    }
}
