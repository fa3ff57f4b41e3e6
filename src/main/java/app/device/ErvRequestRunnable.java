/*
 * Publishes an ERV data request for MqttService.ervDevice over the service's MQTT client, then
 * rearms the service's ervDataRequestRunnable on its handler to run after ervRequestTimeoutMillis.
 * Requests are throttled through lastErvRequestTime. That time advances only after a publish
 * succeeds, so a failed publish is tried again on the next run.
 */
package app.device;

import android.util.Log;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.MqttService;

public final class ErvRequestRunnable implements Runnable {
    public final MqttService.ErvHandler owner;

    public ErvRequestRunnable(MqttService.ErvHandler ervHandler) {
        this.owner = ervHandler;
    }

    @Override
    public final void run() {
        MqttService service = this.owner.outer;
        // Holds the outcome of this run; it is written only after a successful publish.
        boolean requested = false;
        // Nothing is sent unless the client reports a connection; the log line still runs with
        // requested false.
        if (service.mqttClient.client.isConnected()) {
            SensorDevice device = service.ervDevice;
            if (device != null) {
                String sn = device.serialNumber;
                long now = System.currentTimeMillis();
                // Skip when the same device was already requested within the interval
                if (service.ervDevice != device ||
                        service.lastErvRequestTime < 0 ||
                        service.lastErvRequestTime < now - MqttService.dataRequestIntervalMillis) {
                    // Example payload: {"api":"devcmd", "clientId":"<client id>",
                    // "param1":"req_erv", "param2":<ervRequestPeriod>}. It is sent to the
                    // actionRequest topic under the device's serial number.
                    String data = new StringBuilder("{\"api\":\"devcmd\", \"clientId\":\"")
                            .append(service.mqttClient.client.getClientId())
                            .append("\", \"param1\":\"req_erv\", \"param2\":")
                            .append(MqttService.ervRequestPeriod)
                            .append("}")
                            .toString();
                    // getBytes uses the platform default charset.
                    byte[] payload = data.getBytes();
                    try {
                        String topic = "unonextw/" + sn + "/actionRequest";
                        // Sent with QoS 1 and not retained. Removing pending callbacks first keeps
                        // at most one ervDataRequestRunnable scheduled on this handler.
                        service.mqttClient.client.publish(topic, payload, 1, false, null, null);
                        // Cancel any existing erv data request runnable,
                        // then start new erv data request runnable
                        service.handler.removeCallbacks(service.ervDataRequestRunnable);
                        service.handler.postDelayed(service.ervDataRequestRunnable, MqttService.ervRequestTimeoutMillis);
                        service.lastErvRequestTime = now;
                        requested = true;
                    } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                        e.printStackTrace();
                        Log.e(MqttService.tag, "request ERV Data publish: " + data, e);
                    }
                }
            }
        }
        // requested is true only when a publish went out on this run.
        Log.e(MqttService.tag, "Recv ERV Data, check ERV NOTIFI COUNTER, isUpdate=" + requested);
    }
}
