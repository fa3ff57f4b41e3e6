package app.device;

import android.util.Log;

import app.util.StrBuilder;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

public class MqttHelper {
    public static final String TAG = MqttHelper.class.toString();
    public MqttAsyncClient client;
    public String clientId = "AndroidClient";
    public l.a.a.a.a.h_2 callback = null;
    public l.a.a.a.a.c_2 userCallback = null;

    public MqttHelper(l.a.a.a.a.h_2 callback, l.a.a.a.a.c_2 userCallback) {
        try {
            clientId = clientId + android.os.Process.myPid();
            client = new MqttAsyncClient("tcp://broker.example:1883", clientId, new l.a.a.a.a.u.a());
        } catch (l.a.a.a.a.l_2 e) {
            Log.e("mqtt", "MqttHelper init(MqttDefaultFilePersistence) fail:", e);
            return;
        }
        this.userCallback = userCallback;
        this.callback = callback;
        client.f = callback;
        client.d_4.h.b = callback;
        if (!client.k()) {
            connect();
        }
    }

    public void connect() {
        Log.d(TAG, "connect");
        l.a.a.a.a.j_2 options = new l.a.a.a.a.j_2();
        options.e = true;
        options.c = true;
        options.a_4 = "MQTT_USERNAME";
        options.b = "MQTT_PASSWORD".toCharArray().clone();

        try {

            client.d(options, null, new l.a.a.a.a.c_2() {
                @Override
                public void onSuccess(l.a.a.a.a.g_2 asyncActionToken) {
                    Log.d(TAG, "connect Success");
                    l.a.a.a.a.b_2 disconnectedBufferOptions = new l.a.a.a.a.b_2();
                    disconnectedBufferOptions.a = 100;
                    disconnectedBufferOptions.b = false;
                    disconnectedBufferOptions.c = false;
                    MqttHelper.this.client.d_4.r = new l.a.a.a.a.s.h_2(disconnectedBufferOptions);

                    if (userCallback != null) {
                        userCallback.onSuccess(asyncActionToken);
                    }
                }

                @Override
                public void onFailure(l.a.a.a.a.g_2 asyncActionToken, Throwable exception) {
                    Log.d("Mqtt", StrBuilder.of("@@~ Failed to connect to: tcp://broker.example:1883").append(exception.toString()).toString());
                    if (userCallback != null) {
                        userCallback.onFailure(asyncActionToken, exception);
                    }
                }
            });
        } catch (l.a.a.a.a.l_2 e) {
            boolean isConnected = false;
            if (client != null) {
                isConnected = client.k();
            }
            if (isConnected) {
                Log.d(TAG, "already connected");
                l.a.a.a.a.b_2 disconnectedBufferOptions = new l.a.a.a.a.b_2();
                disconnectedBufferOptions.a = 100;
                disconnectedBufferOptions.b = false;
                disconnectedBufferOptions.c = false;
                client.d_4.r = new l.a.a.a.a.s.h_2(disconnectedBufferOptions);

                if (userCallback != null) {
                    userCallback.onSuccess(null);
                }
            }
            Log.e(TAG, "MQTT FAIL", e);
        }
    }

    public void subscribe(final String topics[]) {
        if (topics == null || topics.length == 0) {
            return;
        }

        if (client == null) {
            return;
        }

        try {
            int[] qos = new int[topics.length];
            Arrays.fill(qos, 0);
            client.t(topics, qos, null, new l.a.a.a.a.c_2() {

                @Override
                public void onSuccess(l.a.a.a.a.g_2 asyncActionToken) {
                    Log.d("Mqtt", "Subscribed!");
                    for (int i = 0; i < topics.length; i++) {
                        Log.d("Mqtt", StrBuilder.of("topic = ").append(topics[i]).toString());
                    }
                }

                @Override
                public void onFailure(l.a.a.a.a.g_2 asyncActionToken,
                                      Throwable exception) {
                    Log.e("Mqtt", "@@~ Subscribed fail!");
                    for (int i = 0; i < topics.length; i++) {
                        Log.d("Mqtt", StrBuilder.of("topic = ").append(topics[i]).toString());
                    }
                }
            });
        } catch (l.a.a.a.a.l_2 e) {
            Log.e(TAG, "Exceptionst subscribing", e);
            e.printStackTrace();
        }
    }

    public void unsubscribe(final String topic) {
        try {
            client.v(topic);
        } catch (l.a.a.a.a.l_2 e) {
            System.err.println("Exceptionst subscribing");
            e.printStackTrace();
            Log.e(TAG, "unsubscribeTopic fail", e);
        }
    }
}
