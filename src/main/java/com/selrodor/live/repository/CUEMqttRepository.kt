/*
 * Keeps one MQTT client connection to the broker URL from resources and routes each incoming
 * message, by topic, to the listeners registered through subscribe. Constructing the repository
 * starts an asynchronous connect with automatic reconnect and a persistent session. On success it
 * buffers at most one offline publish and subscribes every topic already registered. subscribe
 * always records the listener, but it asks the broker only once the connect has finished and the
 * client is connected, so earlier listeners are replayed by initSubscriptions. Publishing and
 * subscribing both use QoS 2.
 */
package com.selrodor.live.repository

import android.content.Context
import com.selrodor.live.R
import com.selrodor.live.utils.cue.CUELogger
import info.mqtt.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

internal class CUEMqttRepository(context: Context) {

    /**
     * Topic to listener set, filled even before the connection exists; as a set, adding the same
     * listener twice to a topic stores it once.
     */
    private val listeners = mutableMapOf<String, MutableSet<OnMessageListener>>()

    interface OnMessageListener {

        /**
         * Called when a message arrives
         *
         * @param topic topic which the message arrived to
         * @param payload message received from mqtt broker server
         */
        fun onMessageArrived(topic: String, payload: String)
    }

    private val mqttCallback = object : MqttCallbackExtended {

        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            CUELogger.i(TAG, "Connection to MQTT established. reconnect=$reconnect")
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            // The payload bytes are decoded as UTF-8 before dispatch.
            val payload = message.payload.toString(Charsets.UTF_8)
            // Lookup is by the exact topic string, so a message whose topic has no entry here
            // reaches no listener.
            listeners[topic]?.forEach { it.onMessageArrived(topic, payload) }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            // no-op
        }

        override fun connectionLost(e: Throwable?) {
            CUELogger.w(TAG, "Connection to MQTT server is lost", e)
        }
    }

    private val client = MqttAndroidClient(
        context.applicationContext,
        context.getString(R.string.cue_mqtt_connection_url),
        MqttAsyncClient.generateClientId()
    ).apply {
        setCallback(mqttCallback)
    }

    /**
     * Token of the pending connect; onSuccess clears it, and subscribe defers while it is
     * incomplete.
     */
    private var mqttToken: IMqttToken? = null

    init {
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            // With clean session off, the broker keeps the session's subscriptions across the
            // automatic reconnects.
            isCleanSession = false
        }
        try {
            mqttToken = client.connect(
                options,
                null,
                object : MqttActionListener("mqtt connection") {
                    override fun onSuccess(token: IMqttToken?) {
                        super.onSuccess(token)
                        client.setBufferOpts(
                            DisconnectedBufferOptions().apply {
                                isBufferEnabled = true
                                // Holds a single message published while the client is
                                // disconnected.
                                bufferSize = 1
                            }
                        )
                        // Cleared before initSubscriptions so the subscribe calls it makes are not
                        // stopped by the pending-token check.
                        mqttToken = null
                        initSubscriptions()
                    }
                }
            )
        } catch (e: MqttException) {
            CUELogger.e(TAG, "Failed to connect to server", e)
        }
    }

    fun publish(topic: String, payload: String) {
        client.publish(
            topic,
            payload.toByteArray(), QOS, false, null,
            MqttActionListener("publish-$topic")
        )
    }

    private fun initSubscriptions() {
        // Each topic and listener pair re-enters subscribe, where the add finds the listener
        // already present and leaves the iterated set unchanged. So a topic with two listeners
        // gets two subscribe requests.
        listeners.keys.forEach { topic ->
            listeners[topic]?.forEach {
                subscribe(topic, it)
            }
        }
    }

    fun subscribe(topic: String, listener: OnMessageListener) {
        try {
            listeners.getOrPut(topic) { mutableSetOf() }.add(listener)
            // Returns after recording the listener while the connect is pending or the client is
            // offline; initSubscriptions picks it up later.
            if (mqttToken?.isComplete == false || !client.isConnected) return
            client.subscribe(
                topic, QOS, null,
                MqttActionListener("subscription")
            )
        } catch (e: MqttException) {
            CUELogger.e(TAG, "Failed to subscribe to topic", e)
        }
    }

    fun unsubscribe(topic: String, listener: OnMessageListener) {
        val topicListeners = listeners[topic] ?: return
        topicListeners.remove(listener)
        // The broker subscription is dropped only when the last listener for the topic is removed;
        // the empty set stays as a key.
        if (topicListeners.isEmpty()) client.unsubscribe(topic)
    }

    /**
     * Open so the connect listener can extend onSuccess while keeping this logging.
     */
    private open class MqttActionListener(private val name: String) : IMqttActionListener {
        override fun onSuccess(token: IMqttToken?) {
            CUELogger.d(TAG, "$name success")
        }

        override fun onFailure(token: IMqttToken?, e: Throwable?) {
            CUELogger.e(TAG, "$name failed", e)
        }
    }

    private companion object {
        private const val TAG = "CUEMqttRepository"
        /**
         * QoS 2 is MQTT's exactly-once delivery level.
         */
        private const val QOS = 2
    }
}
