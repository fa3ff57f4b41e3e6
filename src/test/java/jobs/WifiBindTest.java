// Binding phone and device, and the device's Wi-Fi setup over BLE, driven from the
// program's start (launcher -> main list -> the row's bind or Wi-Fi icon) as a user would.
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ble.scan.SpeedScanHelper;
import app.device.CommonUtils;
import host.AppHost;
import host.Devices;
import host.SensorStandIn;
import host.ShadowPhoneWifi;

/**
 * Drives the app under Robolectric, with a shadowed phone Wi-Fi and a simulated sensor, through
 * each bind or Wi-Fi scenario, then checks the visible text, the view state and the bytes the
 * sensor received. Each test builds a sensor with device(n), installs it and launches through
 * start, and reaches the screen behind an icon with open. waitFor then advances simulated time in
 * 200 ms steps until the expected state appears or its limit runs out. Static flags and singletons
 * outlive one activity and one test, so setUp and tearDown clear them, and setUp also seeds the
 * networks the phone can scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneWifi.class)
public class WifiBindTest {

    @Before
    public void setUp() throws Exception {
        // These statics persist across tests in the same JVM, so without this reset a test could
        // start with a dialog flag, scan helper or device screen left over from the previous one.
        CommonUtils.dialogShown = false;
        SpeedScanHelper.instance = null;
        SpeedScanHelper.meshMode = false;
        DeviceActivity.instance = null;
        AppHost.ensureBroker();
        // The phone sees 2.4 GHz open and PSK networks, a 5 GHz one and an enterprise one.
        ShadowPhoneWifi.inRange(
                ShadowPhoneWifi.ap("UNO-Test-AP", 2437, "[WPA2-PSK-CCMP][ESS]", -50),
                ShadowPhoneWifi.ap("Office-5G", 5180, "[WPA2-PSK-CCMP][ESS]", -45),
                ShadowPhoneWifi.ap("OpenCafe", 2412, "[ESS]", -70),
                ShadowPhoneWifi.ap("Corp", 2462, "[WPA2-EAP-CCMP][ESS]", -60));
    }

    @After
    public void tearDown() {
        CommonUtils.dialogShown = false;
        SpeedScanHelper.instance = null;
        DeviceActivity.instance = null;
        // Removes the installed sensor so the next test's start sees only the device it installs.
        Devices.reset();
    }

    // ------------------------------------------------------------------ bind

    @Test
    public void bindFromTheListMakesTheDeviceMonitored() {
        // device(1) sets bindPressDelayMs to 500, so once the long-press prompt shows, success is
        // expected within 3 s with no further action from the test.
        SensorStandIn d = device(1);
        Activity main = start(d);
        Activity da = open(main, R.id.bond_icon);
        waitFor(() -> texts(da).contains(da.getString(R.string.press_the_bind_button_to_start)), 3000);

        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> texts(da).contains(da.getString(R.string.long_press_the_bind_button_on_device)), 1000);
        waitFor(() -> texts(da).contains(da.getString(R.string.bind_success)), 3000);
        assertTrue(d.bound);
        // The bind screen must close itself within 3.1 s of showing success; the test never taps
        // cancel here.
        AppHost.idle(3100);
        assertTrue(da.isFinishing());

        // Returning to the list must show the serial and no longer the not-bound label, which is
        // how a monitored row is recognised.
        AppHost.resume(main);
        waitFor(() -> texts(main).contains(d.serial), 5000);
        assertFalse(texts(main).contains(main.getString(R.string.not_bound)));
    }

    @Test
    public void cancelWhileTheDeviceWaitsForItsButton() {
        SensorStandIn d = device(2);
        // Overrides device()'s 500 ms so the device stays waiting after the prompt; the only press
        // comes later from Devices.pressBindButton.
        d.bindPressDelayMs = -1;
        Activity main = start(d);
        Activity da = open(main, R.id.bond_icon);
        waitFor(() -> da.findViewById(R.id.bind_button).isEnabled(), 3000);
        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> texts(da).contains(da.getString(R.string.long_press_the_bind_button_on_device)), 1000);

        da.findViewById(R.id.cancel_button).performClick();
        AppHost.idle(300);
        assertTrue(da.isFinishing());
        // The last frame the sensor received must start with 10, the same byte the timeout test
        // expects as the cancel.
        assertEquals(10, d.received.get(d.received.size() - 1)[0]);
        Devices.pressBindButton(d);   // too late: the device no longer waits
        AppHost.idle(300);
        assertFalse(d.bound);
    }

    @Test
    public void bindFailsAfterTenSecondsWithoutAnAnswer() {
        SensorStandIn d = device(3);
        Activity main = start(d);
        Activity da = open(main, R.id.bond_icon);
        waitFor(() -> da.findViewById(R.id.bind_button).isEnabled(), 3000);
        d.inRange = false;            // the device hangs: the link stays, nothing answers
        da.findViewById(R.id.bind_button).performClick();
        // Timing trace: no failure at 9.5 s, failure by 10.2 s, so the timeout lies between the
        // two after the click.
        AppHost.idle(9500);
        assertFalse(texts(da).contains(da.getString(R.string.bind_fail)));

        AppHost.idle(700);
        assertTrue(texts(da).contains(da.getString(R.string.bind_fail)));
        // After the timeout the button must be usable again, which lets the retry below run on the
        // same screen.
        assertTrue(da.findViewById(R.id.bind_button).isEnabled());
        assertEquals(10, lastWritten(d)[0]);   // the cancel went out

        d.inRange = true;             // answering again: a second try binds
        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> texts(da).contains(da.getString(R.string.bind_success)), 3000);
        assertTrue(d.bound);
    }

    @Test
    public void bindDirectlyInEngineeringMode() {
        SensorStandIn d = device(4);
        Activity main = start(d);
        // Five taps on the list title open a dialog; confirming it is what makes btnBindDirectly
        // visible on the bind screen.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.tv_device_list).performClick();
        }
        AppHost.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity da = open(main, R.id.bond_icon);
        waitFor(() -> da.findViewById(R.id.bind_button).isEnabled(), 3000);
        View direct = da.findViewById(R.id.btnBindDirectly);
        assertEquals(View.VISIBLE, direct.getVisibility());

        direct.performClick();
        AppHost.idle(300);
        assertTrue(da.isFinishing());
        // The loop checks that no received frame starts with 6, the byte this test treats as a
        // bind request.
        assertFalse(d.bound);         // bound on the phone only: no bind request reached the device
        for (byte[] r : d.received) {
            assertTrue(r[0] != 6);
        }
        AppHost.resume(main);
        waitFor(() -> texts(main).contains(d.serial), 5000);
    }

    // ------------------------------------------------------------------ Wi-Fi setup

    @Test
    public void wifiSetupOnAListedNetwork() {
        SensorStandIn d = device(5);
        // The device starts off any network, so the setup screen shows no current network before
        // the list.
        d.wifiConnected = false;
        Activity da = wifiList(d);
        // 2.4 GHz open and PSK networks only, then "others"
        assertEquals(Arrays.asList("UNO-Test-AP", "OpenCafe", da.getString(R.string.others)), networks(da));

        pick(da, "UNO-Test-AP");
        type(da, R.id.password, "password123");
        da.findViewById(R.id.send_button).performClick();
        // Up to 8 s of simulated time is allowed between send and the connected result.
        waitFor(() -> result(da).equals(da.getString(R.string.wifi_connected)), 8000);
        assertEquals("UNO-Test-AP", d.wifiSsid);
        assertTrue(d.mqttConnected());
        da.findViewById(R.id.cancel_button).performClick();   // done: the screen closes
        AppHost.idle(200);
        assertTrue(da.isFinishing());
    }

    @Test
    public void othersTakesATypedSsidAndSecurity() {
        SensorStandIn d = device(6);
        d.wifiConnected = false;
        Activity da = wifiList(d);
        pick(da, da.getString(R.string.others));
        type(da, R.id.input_ssid, "OpenCafe");
        ((Spinner) da.findViewById(R.id.sec_type_spinner)).setSelection(0);   // Open
        AppHost.idle(100);
        assertEquals(View.GONE, da.findViewById(R.id.password).getVisibility());

        da.findViewById(R.id.send_button).performClick();
        waitFor(() -> result(da).equals(da.getString(R.string.wifi_connected)), 8000);
        assertEquals("OpenCafe", d.wifiSsid);
        assertEquals(1, d.wifiSecurity);
    }

    @Test
    public void shortPasswordAndOverlongSsidAreRefused() {
        SensorStandIn d = device(7);
        Activity da = wifiList(d);
        // wifiConnected keeps its default here, so the screen shows the device's current SSID
        // before the list.
        View current = da.findViewById(R.id.connected_status);   // the network the device is on
        waitFor(current::isShown, 6000);
        assertEquals(d.wifiSsid, ((TextView) current.findViewById(R.id.wifi_ssid)).getText().toString());
        pick(da, "UNO-Test-AP");
        View send = da.findViewById(R.id.send_button);
        // Seven characters keep send disabled and eight enable it, so eight is the shortest
        // password this PSK network accepts.
        type(da, R.id.password, "pass123");
        assertFalse(send.isEnabled());
        type(da, R.id.password, "pass1234");
        assertTrue(send.isEnabled());
        // Cancel on the password step goes back to the three-entry list instead of closing the
        // screen, unlike cancel after success.
        da.findViewById(R.id.cancel_button).performClick();
        waitFor(() -> networks(da).size() == 3, 3000);

        pick(da, da.getString(R.string.others));
        // The SSID field holds at most 32 UTF-8 bytes: 12 three-byte characters keep 10.
        type(da, R.id.input_ssid, "咖啡店咖啡店咖啡店咖啡店");
        assertEquals("咖啡店咖啡店咖啡店咖", text(da, R.id.input_ssid));
        // 36 ASCII characters are one byte each, so the first 32 remain.
        type(da, R.id.input_ssid, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345", text(da, R.id.input_ssid));
        // pasting over a selection of the full field keeps only what fits
        ((EditText) da.findViewById(R.id.input_ssid)).getText().replace(0, 2, "abcd");
        assertEquals("abCDEFGHIJKLMNOPQRSTUVWXYZ012345", text(da, R.id.input_ssid));
        assertFalse(da.findViewById(R.id.send_button).isEnabled());   // WPA/WPA2 still needs its password
        // No frame starting with 11 may reach the sensor, since neither entry was sent.
        for (byte[] r : d.received) {
            assertTrue(r[0] != 11);      // nothing was sent
        }
    }

    @Test
    public void wrongPasswordFailsThenNoCloudIsReported() {
        SensorStandIn d = device(8);
        d.wifiConnected = false;
        // With the broker unreachable the Wi-Fi join can succeed while the server step fails,
        // which the second attempt checks.
        d.brokerReachable = false;
        // bound first; the Wi-Fi icon of a monitored device opens the networks at once
        Activity main = start(d);
        Activity bind = open(main, R.id.bond_icon);
        waitFor(() -> bind.findViewById(R.id.bind_button).isEnabled(), 3000);
        bind.findViewById(R.id.bind_button).performClick();
        waitFor(bind::isFinishing, 5000);
        AppHost.resume(main);
        waitFor(() -> texts(main).contains(d.serial), 5000);
        // Once the device is bound the Wi-Fi icon opens the list directly, with no bind button to
        // press.
        Activity da = open(main, R.id.wifi_icon);
        waitFor(() -> networks(da).size() == 3, 6000);
        pick(da, "UNO-Test-AP");
        type(da, R.id.password, "wrong-pass");
        da.findViewById(R.id.send_button).performClick();
        // Trace: 45 s after send the line still reads sending; by 52 s it reads the Wi-Fi failure.
        AppHost.idle(45000);
        assertEquals(da.getString(R.string.sending), result(da));
        AppHost.idle(7000);   // 50 s after the device took the settings
        assertEquals("Wi-Fi " + da.getString(R.string.fail_to_connect), result(da));

        type(da, R.id.password, "password123");
        da.findViewById(R.id.send_button).performClick();
        AppHost.idle(52000);
        // Both lines appear joined by a newline: Wi-Fi joined, server not reached.
        assertEquals(da.getString(R.string.wifi_connected) + "\n" + da.getString(R.string.fail_to_connect_to_server), result(da));
        assertTrue(d.wifiConnected);
    }

    @Test
    public void phoneWifiOffAsksToTurnItOn() {
        SensorStandIn d = device(9);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Turned off before launch so the setup screen finds the radio already disabled.
        wifi.setWifiEnabled(false);
        Activity main = start(d);
        Activity da = open(main, R.id.wifi_icon);
        waitFor(() -> da.findViewById(R.id.bind_button).isEnabled(), 3000);
        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> String.join("\n", texts(da)).contains(da.getString(R.string.please_turn_on_wifi)), 8000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(networks(da).isEmpty());

        wifi.setWifiEnabled(true);    // the user turns the phone's Wi-Fi on
        // The list fills within 3 s with no further tap, so the screen reacts to the radio being
        // switched back on.
        waitFor(() -> networks(da).size() == 3, 3000);
    }

    // ------------------------------------------------------------------ helpers

    static SensorStandIn device(int n) {
        // Address and serial come from n; for example n=5 gives an address ending ":05" and serial
        // "UNOW00000005", so each test's device is distinct.
        SensorStandIn d = new SensorStandIn(String.format("C0:FF:EE:00:0A:%02X", n), String.format("UNOW%08d", n));
        d.bindPressDelayMs = 500;
        return d;
    }

    /** The device in range, the app started, its row on the main list. */
    static Activity start(SensorStandIn d) {
        // Installed before launch so the app's scan can find the device; the first list row must
        // appear within 8 s.
        Devices.install(d);
        Activity main = AppHost.launch();
        waitFor(() -> row(main) != null, 8000);
        return main;
    }

    /**
     * Takes the first RecyclerView in the window's view tree; null while it is missing or empty,
     * which start's waitFor polls for.
     */
    static View row(Activity main) {
        RecyclerView list = find(main.getWindow().getDecorView(), RecyclerView.class);
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    /** Taps an icon of the first row (confirming the dialog it may ask) and follows to the activity it opens. */
    static Activity open(Activity main, int iconId) {
        // After 300 ms the latest dialog is confirmed only if it is an AlertDialog still showing,
        // since getLatestDialog can return one already closed.
        row(main).findViewById(iconId).performClick();
        AppHost.idle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing()) {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(300);
        }
        return AppHost.follow(main);
    }

    /** From the list's Wi-Fi icon on an unbound device: confirm, bind, and wait for the phone's networks. */
    static Activity wifiList(SensorStandIn d) {
        // The Wi-Fi icon on an unbound device first shows the bind step; "others" appearing marks
        // the network list as ready.
        Activity main = start(d);
        Activity da = open(main, R.id.wifi_icon);
        waitFor(() -> da.findViewById(R.id.bind_button).isEnabled(), 3000);
        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> networks(da).contains(da.getString(R.string.others)), 8000);
        return da;
    }

    /** The network names the Wi-Fi list shows. */
    static List<String> networks(Activity da) {
        List<String> names = new java.util.ArrayList<>();
        RecyclerView list = da.findViewById(R.id.list);
        // A missing or hidden list yields an empty result, which phoneWifiOffAsksToTurnItOn relies
        // on, and only rows currently laid out are read.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.wifi_ssid)).getText().toString());
        }
        return names;
    }

    static void pick(Activity da, String name) {
        RecyclerView list = da.findViewById(R.id.list);
        // Clicks the first row whose SSID text matches exactly, then idles 500 ms so the next step
        // of the screen appears.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.wifi_ssid)).getText().toString())) {
                row.performClick();
                AppHost.idle(500);
                return;
            }
        }
        // Fails with the names actually shown so a mismatch is easy to read.
        throw new AssertionError("no network " + name + " in " + networks(da));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // The idle lets the send button's enabled state update before the caller checks it.
        AppHost.idle(100);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The Wi-Fi setup screen's result line. */
    static String result(Activity da) {
        return text(da, R.id.result_text);
    }

    static List<String> texts(Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView());
    }

    /** Idles the app until the condition holds, failing after maxMs of simulated time. */
    static void waitFor(BooleanSupplier condition, long maxMs) {
        // The condition is checked before each idle, so one that already holds costs no time; with
        // maxMs 1000 it idles at most five times, 1000 ms, and fails on the check at t=1000.
        for (long t = 0; !condition.getAsBoolean(); t += 200) {
            assertTrue("not within " + maxMs + " ms", t < maxMs);
            AppHost.idle(200);
        }
    }

    /** The last bytes the app wrote to the device over any link. */
    static byte[] lastWritten(SensorStandIn d) {
        // Looks through every GATT connection recorded for the device's address and keeps the last
        // non-null write in iteration order; null if nothing was written.
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address));
        byte[] last = null;
        for (BluetoothGatt g : device.getBluetoothGatts()) {
            ShadowBluetoothGatt s = Shadow.extract(g);
            if (s.getLatestWrittenBytes() != null) last = s.getLatestWrittenBytes();
        }
        return last;
    }

    /**
     * Depth-first search that includes v itself and returns the first match in child order, or
     * null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
