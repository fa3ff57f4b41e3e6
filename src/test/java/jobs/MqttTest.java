package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import app.ble.scan.DeviceDatabase;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.ble.scan.UnoSchedule;
import app.device.AppController;
import app.device.CommonUtils;
import app.device.settings.FirmwareItem;
import host.AppHost;
import host.DeviceMqtt;
import host.Devices;
import host.SensorStandIn;

/** Cloud data and ERV control over MQTT, refused MQTT requests, the device's broker settings, reconnect (schedules, timer and history over MQTT: ErvScheduleTest, HistoryChartTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MqttTest {
    DeviceMqtt cloud;
    /**
     * Set only by startBroker, so it stays null in tests that use the shared broker.
     */
    Process broker;
    /**
     * The value of mqtt.broker.uri before the test, so tearDown can restore it, or clear the
     * property if it was unset.
     */
    String brokerProperty;

    @Before
    public void setUp() throws Exception {
        AppHost.ensureBroker();
        // Read after ensureBroker, so tearDown restores the value as it stood at that point.
        brokerProperty = System.getProperty("mqtt.broker.uri");
        // These statics survive from one Robolectric test to the next, so each is reset to its
        // starting value.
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
        // Every MqttService the host registered is destroyed before any broker process is killed,
        // and the list is then cleared so the next test starts with no services.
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
        // Only the database row is written and Devices.install is not called, so the app can hear
        // this device through MQTT alone.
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
        // Returns null while the list has no attached row, so callers first await the device's
        // name.
        return list.getChildAt(0);
    }

    /** Lets real time pass (the broker and the device stand-in run in it) with the main looper following, until done or maxMs. */
    static boolean await(java.util.function.BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs; t += 50) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
            AppHost.idle(50);
        }
        // One final check after maxMs means a condition met on the last step still counts;
        // await(() -> false, ms) serves as a plain wait.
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
        // The failure message adds the latest dialog's texts, if any, to show what opened in place
        // of the device screen.
        assertTrue(texts(main) + " " + (ShadowDialog.getLatestDialog() == null ? "" : AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())),
                screen instanceof DeviceActivity);
        View mid = screen.findViewById(R.id.mid_speed_mask), turbo = screen.findViewById(R.id.turbo_mask);
        assertTrue(await(() -> mid.getVisibility() == View.GONE, 5000));   // manual mode, speed 2

        // Tapping turbo must send a request whose JSON contains the "ctl_erv" key, and the state
        // coming back must hide the turbo mask.
        screen.findViewById(R.id.turbo_background).performClick();
        assertTrue(await(() -> turbo.getVisibility() == View.GONE, 5000));
        assertTrue(cloud.requests.toString(), cloud.requests.stream().anyMatch(r -> r.contains("\"ctl_erv\"")));
        assertEquals(0, dev.ervMode);
        assertEquals(View.VISIBLE, mid.getVisibility());
        // R.id.dialog must be gone within 5 s of the answer.
        assertTrue(await(() -> screen.findViewById(R.id.dialog).getVisibility() == View.GONE, 5000));
    }

    static MqttService mqttService() {
        // Returns the first MqttService the host started; fails when none was registered.
        for (Service s : AppHost.services) if (s instanceof MqttService) return (MqttService) s;
        throw new AssertionError("no MqttService");
    }

    @Test
    public void requestsForAnotherThanTheErvDeviceOrAnUnknownSensorAreNotSent() throws Exception {
        SensorStandIn dev = storedDevice("C0:FF:EE:00:4D:04", "UNONM0000004", "Loft");
        cloudOf(dev, DeviceMqtt.DEFAULT_BROKER);
        Activity main = AppHost.launch();
        assertTrue(await(() -> texts(main).contains("Loft") && texts(main).contains("45%"), 5000));
        MqttService service = mqttService();
        // The device from MainActivity.devices is passed straight to the service methods,
        // bypassing the UI.
        SensorDevice device = ((MainActivity) main).devices.get(0);

        assertEquals(MqttService.noResult, service.sendErvControl(device, 0, -1, -1));
        // A schedule is added first, so the refusal of sendErvSchedule cannot come from an empty
        // schedule list.
        device.scheduleList.add(new UnoSchedule(1, 60, 0x81));
        assertEquals(MqttService.noResult, service.sendErvSchedule(device));
        assertEquals(MqttService.noResult, service.sendTimerStart(device, 60));
        // sendDataRequest returns nothing to assert on, so its effect is checked through
        // cloud.requests after a 1 s wait.
        service.sendDataRequest(device, 9, 432);
        await(() -> false, 1000);
        assertEquals(List.of(), cloud.requests);
        assertEquals(List.of(0, 0), List.of(dev.schedules.size(), dev.timerMinutes));
    }

    @Test
    public void dataFlowsAgainAfterTheBrokerRestarts() throws Exception {
        int port;
        // Port 0 asks the system for a free port; the socket is closed at once so mosquitto can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String uri = "tcp://127.0.0.1:" + port;
        startBroker(port);
        // Set before launch so the app connects to this broker on its own port.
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
        // waitFor blocks until the process has exited, so the port is free before the restart.
        broker.waitFor();
        await(() -> false, 6000);   // the app's first reconnect, 5 s after the loss, still fails
        // The same port gets a new process; the app must reconnect by itself within 20 s for the
        // new value 910 to show.
        startBroker(port);
        dev.co2 = 910;
        assertTrue(texts(screen).toString(), await(() -> texts(screen).contains("910ppm"), 20000));
    }

    @Test
    public void brokerSettingsShowAndAreSentNestedOrFlatAndReset() throws Exception {
        SensorStandIn dev = new SensorStandIn("C0:FF:EE:00:4D:06", "UNONM0000006");
        DeviceActivity screen = openBrokerSettings(dev);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("127.0.0.1", "1883", "Flat mode")));

        // Structure 0 selects nested, so the fifth entry of broker(dev) is "false".
        sendBroker(screen, "mqtt.example.org", "8883", "user1", "secret1", 0);
        assertEquals(List.of("mqtt.example.org", "8883", "user1", "secret1", "false"), broker(dev));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("mqtt.example.org", "8883", "Nested mode")));

        // Empty user and password are sent as empty strings; structure 1 selects flat, giving
        // "true".
        sendBroker(screen, "cloud.example.org", "1884", "", "", 1);
        assertEquals(List.of("cloud.example.org", "1884", "", "", "true"), broker(dev));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("cloud.example.org", "1884", "Flat mode")));

        screen.findViewById(R.id.reset_btn).performClick();
        pressOk();
        AppHost.idle(3500);
        assertEquals(List.of("127.0.0.1", "1883", "", "", "true"), broker(dev));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("127.0.0.1", "1883", "Flat mode")));
    }

    @Test
    public void liteWifiTurnsTlsOffAfterAReset() throws Exception {
        SensorStandIn dev = new SensorStandIn("C0:FF:EE:00:4D:07", "UNOLLM000007");   // a Lite Wi-Fi sensor
        dev.brokerUrl = "tls.example.org";
        dev.brokerPort = 8883;
        DeviceActivity screen = openBrokerSettings(dev);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("tls.example.org", "8883", "TLS")));

        // Confirming the TLS button first resets URL and port while brokerTls is still true; TLS
        // is off only after a further 2500 ms.
        screen.findViewById(R.id.btnTLS).performClick();
        pressOk();
        AppHost.idle(1000);
        assertEquals(List.of("127.0.0.1", "1883"), broker(dev).subList(0, 2));
        assertTrue(dev.brokerTls);
        AppHost.idle(2500);
        assertTrue(!dev.brokerTls);
        // The two broker requests that changed something carry option 2 and then option 4.
        assertEquals(List.of(2, 4), brokerOptions(dev));
    }

    @Test
    public void anInvalidPortIsRefusedAndOlderFirmwareOffersNestedOnly() throws Exception {
        SensorStandIn dev = new SensorStandIn("C0:FF:EE:00:4D:08", "UNONM0000008");
        dev.firmwareVersion = SensorStandIn.ver(0, 2, 8);   // flat mode needs firmware 0.2.09
        DeviceActivity screen = openBrokerSettings(dev);
        Spinner structure = screen.findViewById(R.id.data_struct_spinner);
        // In edit mode the structure spinner holds a single entry for this firmware, and the
        // version note is shown.
        screen.findViewById(R.id.edit_btn).performClick();
        assertEquals(1, structure.getAdapter().getCount());
        assertTrue(texts(screen).toString(), screen.findViewById(R.id.flat_mode_version_info).isShown());

        // 70000 is above the 65535 port limit, -1 is below 0 and the empty string is no number;
        // each must bring up the "valid port" dialog, which is closed with OK before the next try.
        for (String port : List.of("70000", "-1", "")) {
            ((EditText) screen.findViewById(R.id.edit_url)).setText("mqtt.example.org");
            ((EditText) screen.findViewById(R.id.edit_port)).setText(port);
            screen.findViewById(R.id.ok_btn).performClick();
            AppHost.idle(500);
            assertTrue(port, AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please enter a valid port."));
            pressOk();
        }
        // No broker request changed anything, and the URL is still the default.
        assertEquals(List.of(), brokerOptions(dev));
        assertEquals("127.0.0.1", dev.brokerUrl);

        // with the UNO switch on, the hidden port stays 1883 through cancel and edit
        ((android.widget.Switch) screen.findViewById(R.id.swUNO)).setChecked(true);
        // Cancel and then Edit reopen the form with the switch still on; only the URL is typed,
        // yet port 1883 is sent.
        screen.findViewById(R.id.cancel_btn).performClick();
        screen.findViewById(R.id.edit_btn).performClick();
        ((EditText) screen.findViewById(R.id.edit_url)).setText("mqtt.example.org");
        screen.findViewById(R.id.ok_btn).performClick();
        AppHost.idle(3500);
        assertEquals(List.of("mqtt.example.org", "1883"), broker(dev).subList(0, 2));
    }

    /** The options of the broker requests (type 23) that changed something, in order. */
    static List<Integer> brokerOptions(SensorStandIn d) {
        List<Integer> out = new java.util.ArrayList<>();
        synchronized (d) {
            // A frame counts when byte 0 is 23, it has at least three bytes, and byte 2 is not 0;
            // byte 2 is the option recorded. A frame {23, x, 2} adds 2, and {23, x, 0} adds
            // nothing.
            for (byte[] f : d.received) if (f[0] == 23 && f.length > 2 && f[2] != 0) out.add((int) f[2]);
        }
        return out;
    }

    static List<String> broker(SensorStandIn d) {
        // Gives five strings in a fixed order: URL, port, user, password, flat flag. List.of
        // throws NullPointerException if any field is null.
        return List.of(d.brokerUrl, Integer.toString(d.brokerPort), d.brokerUser, d.brokerPassword, Boolean.toString(d.brokerFlat));
    }

    /** Start, engineering mode (five taps on the list title), the device row, Bind, the engineering icon, "MQTT broker settings". */
    DeviceActivity openBrokerSettings(SensorStandIn d) {
        d.bindPressDelayMs = 0;
        // Installed here, unlike storedDevice, because these tests reach the device over BLE to
        // bind it.
        Devices.install(d);
        Activity main = AppHost.launch();
        AppHost.idle(2000);
        View title = main.findViewById(R.id.tv_device_list);
        for (int i = 0; i < 5; i++) title.performClick();
        // The fifth tap on the title enables engineering mode and shows a dialog, which is closed
        // with OK.
        pressOk();
        firstRow(main).performClick();
        DeviceActivity screen = (DeviceActivity) AppHost.open(main);
        AppHost.idle(1500);
        // The device is bound first, and the engineering icon is tapped only after the 4 s idle.
        screen.findViewById(R.id.bind_button).performClick();
        AppHost.idle(4000);
        screen.findViewById(R.id.eng_icon).performClick();
        AppHost.idle(1000);
        RecyclerView menu = screen.engModeFragment.getView().findViewById(R.id.list);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view and laid out with idle(0) so its view holder
            // exists before its texts are matched.
            menu.scrollToPosition(i);
            AppHost.idle(0);
            RecyclerView.ViewHolder row = menu.findViewHolderForAdapterPosition(i);
            if (AppHost.visibleTexts(row.itemView).toString().contains("MQTT broker settings")) {
                row.itemView.performClick();
                AppHost.idle(1500);
                return screen;
            }
        }
        throw new AssertionError("no MQTT broker settings in " + texts(screen));
    }

    /** Edit, fill in the fields, pick the data structure (0 nested, 1 flat), OK, and the device's answer. */
    static void sendBroker(DeviceActivity screen, String url, String port, String user, String password, int structure) {
        screen.findViewById(R.id.edit_btn).performClick();
        ((EditText) screen.findViewById(R.id.edit_url)).setText(url);
        ((EditText) screen.findViewById(R.id.edit_port)).setText(port);
        ((EditText) screen.findViewById(R.id.edit_user)).setText(user);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        ((Spinner) screen.findViewById(R.id.data_struct_spinner)).setSelection(structure);
        screen.findViewById(R.id.ok_btn).performClick();
        // The 3500 ms idle lets the device's answer reach the screen before the caller asserts.
        AppHost.idle(3500);
    }

    static void pressOk() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Handles both dialog types; with no dialog shown, d is null and the button lookup throws
        // NullPointerException.
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        b.performClick();
        AppHost.idle(100);
    }

    void startBroker(int port) throws Exception {
        // Uses /usr/sbin/mosquitto when it is executable, and otherwise relies on the PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        // Output and errors go to one log file per port under target.
        broker = new ProcessBuilder(mosquitto, "-p", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto-" + port + ".log")).start();
        // Waits up to 50 × 100 ms = 5 s for the port to accept connections; after that it returns
        // anyway, and the later awaits fail.
        for (int i = 0; i < 50 && !AppHost.listening(port); i++) Thread.sleep(100);
    }
}
