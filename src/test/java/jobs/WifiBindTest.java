// Issue 8: binding phone and device, and the device's Wi-Fi setup over BLE, driven from the
// program's start (launcher -> main list -> the row's bind or Wi-Fi icon) as a user would.
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneWifi.class)
public class WifiBindTest {

    @Before
    public void setUp() throws Exception {
        CommonUtils.dialogShown = false;
        SpeedScanHelper.instance = null;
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
        Devices.reset();
    }

    // ------------------------------------------------------------------ bind

    @Test
    public void bindFromTheListMakesTheDeviceMonitored() {
        SensorStandIn d = device(1);
        Activity main = start(d);
        Activity da = open(main, R.id.bond_icon);
        waitFor(() -> texts(da).contains(da.getString(R.string.press_the_bind_button_to_start)), 3000);

        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> texts(da).contains(da.getString(R.string.long_press_the_bind_button_on_device)), 1000);
        waitFor(() -> texts(da).contains(da.getString(R.string.bind_success)), 3000);
        assertTrue(d.bound);
        AppHost.idle(3100);
        assertTrue(da.isFinishing());

        backTo(main);
        waitFor(() -> texts(main).contains(d.serial), 5000);
        assertFalse(texts(main).contains(main.getString(R.string.not_bound)));
    }

    @Test
    public void cancelWhileTheDeviceWaitsForItsButton() {
        SensorStandIn d = device(2);
        d.bindPressDelayMs = -1;
        Activity main = start(d);
        Activity da = open(main, R.id.bond_icon);
        waitFor(() -> da.findViewById(R.id.bind_button).isEnabled(), 3000);
        da.findViewById(R.id.bind_button).performClick();
        waitFor(() -> texts(da).contains(da.getString(R.string.long_press_the_bind_button_on_device)), 1000);

        da.findViewById(R.id.cancel_button).performClick();
        AppHost.idle(300);
        assertTrue(da.isFinishing());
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
        AppHost.idle(9500);
        assertFalse(texts(da).contains(da.getString(R.string.bind_fail)));

        AppHost.idle(700);
        assertTrue(texts(da).contains(da.getString(R.string.bind_fail)));
        assertTrue(da.findViewById(R.id.bind_button).isEnabled());
        assertEquals(10, lastWritten(d)[0]);   // the cancel went out
        assertFalse(da.isFinishing());
    }

    @Test
    public void bindDirectlyInEngineeringMode() {
        SensorStandIn d = device(4);
        Activity main = start(d);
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
        assertFalse(d.bound);         // bound on the phone only: no bind request reached the device
        for (byte[] r : d.received) {
            assertTrue(r[0] != 6);
        }
        backTo(main);
        waitFor(() -> texts(main).contains(d.serial), 5000);
    }

    // ------------------------------------------------------------------ helpers

    static SensorStandIn device(int n) {
        SensorStandIn d = new SensorStandIn(String.format("C0:FF:EE:00:0A:%02X", n), String.format("UNOW%08d", n));
        d.bindPressDelayMs = 500;
        return d;
    }

    /** The device in range, the app started, its row on the main list. */
    static Activity start(SensorStandIn d) {
        Devices.install(d);
        Activity main = AppHost.launch();
        waitFor(() -> row(main) != null, 8000);
        return main;
    }

    static View row(Activity main) {
        RecyclerView list = find(main.getWindow().getDecorView(), RecyclerView.class);
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    /** Taps an icon of the first row and follows to the activity it opens. */
    static Activity open(Activity main, int iconId) {
        row(main).findViewById(iconId).performClick();
        AppHost.idle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing()) {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(300);
        }
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        return AppHost.follow(main);
    }

    /** The activity on top finished: the list comes back to the front. */
    static void backTo(Activity main) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
    }

    static List<String> texts(Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView());
    }

    /** Idles the app until the condition holds, failing after maxMs of simulated time. */
    static void waitFor(BooleanSupplier condition, long maxMs) {
        for (long t = 0; !condition.getAsBoolean(); t += 200) {
            assertTrue("not within " + maxMs + " ms", t < maxMs);
            AppHost.idle(200);
        }
    }

    /** The last bytes the app wrote to the device over any link. */
    static byte[] lastWritten(SensorStandIn d) {
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address));
        byte[] last = null;
        for (BluetoothGatt g : device.getBluetoothGatts()) {
            ShadowBluetoothGatt s = Shadow.extract(g);
            if (s.getLatestWrittenBytes() != null) last = s.getLatestWrittenBytes();
        }
        return last;
    }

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
