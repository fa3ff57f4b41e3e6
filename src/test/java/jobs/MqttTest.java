package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import app.ble.scan.DeviceDatabase;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.device.AppController;
import app.device.CommonUtils;
import app.device.settings.FirmwareItem;
import host.AppHost;
import host.DeviceMqtt;
import host.Devices;
import host.SensorStandIn;

/** Issue 9: cloud data and ERV control over MQTT, schedules/timer/history over MQTT, broker settings, reconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MqttTest {
    DeviceMqtt cloud;
    Process broker;
    String brokerProperty;

    @Before
    public void setUp() throws Exception {
        AppHost.ensureBroker();
        brokerProperty = System.getProperty("mqtt.broker.uri");
        MqttService.skipUntilMillis = 0;
        SpeedScanHelper.instance = null;
        CommonUtils.dialogShown = false;
        DeviceActivity.instance = null;
        AppController.sService = null;
        FirmwareItem.items.clear();
    }

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
        for (Service s : AppHost.services) {
            if (s instanceof MqttService) s.onDestroy();
        }
        AppHost.services.clear();
        if (broker != null) broker.destroy();
        if (brokerProperty == null) System.clearProperty("mqtt.broker.uri");
        else System.setProperty("mqtt.broker.uri", brokerProperty);
        Devices.reset();
    }

    /** A device bound earlier: stored in the app's database as the bind job stores it, out of BLE range. */
    static SensorStandIn storedDevice(String address, String serial, String name) {
        SensorStandIn d = new SensorStandIn(address, serial);
        new DeviceDatabase(RuntimeEnvironment.getApplication()).insertDevice(d.address, d.serial, 0xFF, name,
                0, -60, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        return d;
    }

    DeviceMqtt cloudOf(SensorStandIn d, String uri) throws Exception {
        cloud = new DeviceMqtt(d, uri);
        cloud.periodMs = 1000;
        cloud.start();
        return cloud;
    }

    static View firstRow(Activity main) {
        RecyclerView list = main.findViewById(R.id.device_list);
        return list.getChildAt(0);
    }

    /** Lets real time pass (the broker and the device stand-in run in it) with the main looper following, until done or maxMs. */
    static boolean await(java.util.function.BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs; t += 50) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
            AppHost.idle(50);
        }
        return done.getAsBoolean();
    }

    static List<String> texts(Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView());
    }

    @Test
    public void cloudLiveDataShowsInListAndDeviceScreen() throws Exception {
        SensorStandIn dev = storedDevice("C0:FF:EE:00:4D:01", "UNONM0000001", "Office");
        dev.co2 = 777;
        dev.temperature = 21.5f;
        cloudOf(dev, DeviceMqtt.DEFAULT_BROKER);
        Activity main = AppHost.launch();
        assertTrue(texts(main).toString(), await(() -> texts(main).containsAll(List.of("Office", "777", "21.5°C", "45%")), 5000));

        firstRow(main).performClick();
        Activity screen = AppHost.open(main);
        assertTrue(texts(screen).toString(), await(() -> texts(screen).containsAll(List.of("Office", "777ppm", "21.5°C", "45%")), 5000));
        dev.co2 = 812;
        assertTrue(texts(screen).toString(), await(() -> texts(screen).contains("812ppm"), 5000));
    }

    @Test
    public void ervControlOverMqttReachesDeviceAndItsStateComesBack() throws Exception {
        SensorStandIn dev = storedDevice("C0:FF:EE:00:4D:02", "UNONM0000002", "Hall");
        cloudOf(dev, DeviceMqtt.DEFAULT_BROKER);
        Activity main = AppHost.launch();
        assertTrue(await(() -> texts(main).containsAll(List.of("Hall", "45%")), 5000));   // the cloud data counts the ERV
        firstRow(main).findViewById(R.id.erv_btn).performClick();
        Activity screen = AppHost.open(main);
        View mid = screen.findViewById(R.id.mid_speed_mask), turbo = screen.findViewById(R.id.turbo_mask);
        assertTrue(await(() -> mid.getVisibility() == View.GONE, 5000));   // manual mode, speed 2

        screen.findViewById(R.id.turbo_background).performClick();
        assertTrue(await(() -> turbo.getVisibility() == View.GONE, 5000));
        assertTrue(cloud.requests.toString(), cloud.requests.stream().anyMatch(r -> r.contains("\"ctl_erv\"")));
        assertEquals(0, dev.ervMode);
        assertEquals(View.VISIBLE, mid.getVisibility());
        assertTrue(await(() -> screen.findViewById(R.id.dialog).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void dataFlowsAgainAfterTheBrokerRestarts() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String uri = "tcp://127.0.0.1:" + port;
        startBroker(port);
        System.setProperty("mqtt.broker.uri", uri);
        SensorStandIn dev = storedDevice("C0:FF:EE:00:4D:05", "UNONM0000005", "Lab");
        dev.co2 = 700;
        cloudOf(dev, uri);
        Activity main = AppHost.launch();
        assertTrue(await(() -> texts(main).contains("Lab"), 5000));
        firstRow(main).performClick();
        Activity screen = AppHost.open(main);
        assertTrue(texts(screen).toString(), await(() -> texts(screen).contains("700ppm"), 5000));

        broker.destroy();
        broker.waitFor();
        await(() -> false, 6000);   // the app's first reconnect, 5 s after the loss, still fails
        startBroker(port);
        dev.co2 = 910;
        assertTrue(texts(screen).toString(), await(() -> texts(screen).contains("910ppm"), 20000));
    }

    void startBroker(int port) throws Exception {
        broker = new ProcessBuilder("mosquitto", "-p", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto-" + port + ".log")).start();
        for (int i = 0; i < 50 && !AppHost.listening(port); i++) Thread.sleep(100);
    }
}
