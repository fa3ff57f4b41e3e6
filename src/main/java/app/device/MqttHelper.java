/*
 * Wraps a single Paho MqttAsyncClient. The constructor builds the client with in-memory
 * persistence and a per-process id, installs the caller's MqttCallback for broker events, and
 * starts connecting at once. The connect outcome is reported to userCallback, and subscribe and
 * unsubscribe act on the same client. If the client can't be created, the constructor returns
 * early: client, callback and userCallback stay null and no connection is attempted.
 */
package app.device;

import android.util.Log;

import app.util.StrBuilder;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttHelper {
    /**
     * Class.toString adds the "class " prefix, so log tags read "class app.device.MqttHelper".
     */
    public static final String TAG = MqttHelper.class.toString();
    /** The broker URI; the system property "mqtt.broker.uri" (read for each new client) points it elsewhere (e.g. tcp://127.0.0.1:1883). */
    public final String brokerUri = System.getProperty("mqtt.broker.uri", "tcp://broker.example:1883");
    public MqttAsyncClient client;
    public String clientId = "AndroidClient";
    public MqttCallback callback = null;
    public IMqttActionListener userCallback = null;

    public MqttHelper(MqttCallback callback, IMqttActionListener userCallback) {
        try {
            // Appending the process id gives each process its own client id; a broker drops an
            // existing session when another connects with the same id.
            clientId = clientId + android.os.Process.myPid();
            client = new MqttAsyncClient(brokerUri, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            Log.e("mqtt", "MqttHelper init(MqttDefaultFilePersistence) fail:", e);
            return;
        }
        this.userCallback = userCallback;
        this.callback = callback;
        client.setCallback(callback);
        if (!client.isConnected()) {
            connect();
        }
    }

    public void connect() {
        Log.d(TAG, "connect");
        MqttConnectOptions options = new MqttConnectOptions();
        // Paho reconnects on its own after a drop. Clean session makes the broker start every
        // connection without stored subscriptions or queued messages.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());

        try {

            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "connect Success");
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferSize(100);
                    // Buffering is disabled, so publishes attempted while disconnected are not
                    // queued.
                    disconnectedBufferOptions.setBufferEnabled(false);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    MqttHelper.this.client.setBufferOpts(disconnectedBufferOptions);

                    if (userCallback != null) {
                        userCallback.onSuccess(asyncActionToken);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d("Mqtt", StrBuilder.of("@@~ Failed to connect to: " + brokerUri).append(exception.toString()).toString());
                    if (userCallback != null) {
                        userCallback.onFailure(asyncActionToken, exception);
                    }
                }
            });
        } catch (MqttException e) {
            // connect can throw synchronously instead of calling onFailure. If the client turns
            // out to be connected anyway, the same buffer setup runs and userCallback gets
            // onSuccess with a null token, so it must cope with null. In every other case
            // userCallback hears nothing.
            boolean isConnected = false;
            if (client != null) {
                isConnected = client.isConnected();
            }
            if (isConnected) {
                Log.d(TAG, "already connected");
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferSize(100);
                disconnectedBufferOptions.setBufferEnabled(false);
                disconnectedBufferOptions.setPersistBuffer(false);
                client.setBufferOpts(disconnectedBufferOptions);

                if (userCallback != null) {
                    userCallback.onSuccess(null);
                }
            }
            Log.e(TAG, "MQTT FAIL", e);
        }
    }

    public void subscribe(final String topics[]) {
        // Nothing to subscribe, or no client because construction failed: returns silently.
        if (topics == null || topics.length == 0) {
            return;
        }

        if (client == null) {
            return;
        }

        try {
            // One QoS entry per topic, all 0 (at most once).
            int[] qos = new int[topics.length];
            Arrays.fill(qos, 0);
            // The outcome is only logged; callers are not told whether the subscription succeeded.
            client.subscribe(topics, qos, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d("Mqtt", "Subscribed!");
                    for (int i = 0; i < topics.length; i++) {
                        Log.d("Mqtt", StrBuilder.of("topic = ").append(topics[i]).toString());
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    Log.e("Mqtt", "@@~ Subscribed fail!");
                    for (int i = 0; i < topics.length; i++) {
                        Log.d("Mqtt", StrBuilder.of("topic = ").append(topics[i]).toString());
                    }
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "Exceptionst subscribing", e);
            e.printStackTrace();
        }
    }

    public void unsubscribe(final String topic) {
        try {
            // Fire and forget: the returned token is ignored, and failures are only logged.
            client.unsubscribe(topic);
        } catch (MqttException e) {
            System.err.println("Exceptionst subscribing");
            e.printStackTrace();
            Log.e(TAG, "unsubscribeTopic fail", e);
        }
    }
}
