// The engineering menu, driven from the start as a user does it: five taps on the list
// title (engineering mode), the device row, Bind, the engineering icon, then the menu's entries.
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;
import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.device.CommonUtils;
import app.device.SettingSendFragment;
import host.AppHost;
import host.Devices;
import host.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // Material buttons' shapes take minutes under legacy graphics
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class EngineeringMenuTest {
    /**
     * Aliases for the AlertDialog button ids that press takes. What each button does depends on
     * the dialog, e.g. NEUTRAL is Reset on the CO2 calibration dialog and "Filter lifespan
     * Disable" on the filter dialog.
     */
    static final int OK = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE,
            NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

    /**
     * Both fields are set only by openEngineeringMenu and stay null until a test calls it.
     */
    DeviceActivity screen;
    SensorStandIn device;

    @Before
    public void setUp() {
        // The flag is static and outlives a test, so it is cleared here; openEngineeringMenu's
        // check on it can then only pass if this test's engineering-mode dialog set it.
        CommonUtils.dialogShown = false;
    }

    @After
    public void tearDown() {
        Devices.reset();
        CommonUtils.dialogShown = false;
    }

    @Test
    public void calibrationShowsTheDeviceValuesAndEachEntryReachesTheDevice() {
        openEngineeringMenu(next("UNONE6000001"));
        // Set after the menu opens but before Calibrate, so the calibration screen reads 345 when
        // it asks the device.
        device.calTvocBaseline = 345;
        tapMenu("Calibrate");
        AppHost.idle(1500);
        assertShows(calibration(), "650 ppm", "24.5 °C", "Baseline: 345");
        // a Next has no TVOC calibrate button: the label and value keep their room beside RESET
        TextView baseline = screen.findViewById(R.id.tvTVOCBaseline);
        // The label must be measured after layout; a view narrower than the text's width means the
        // text was cut.
        assertTrue(baseline.getWidth() >= baseline.getPaint().measureText("Baseline: 345"));

        calibrate(R.id.co2_calibrate, "800");
        assertEquals(800, device.reportedCo2());
        calibrate(R.id.temp_calibrate, "22");
        assertEquals(22f, device.reportedTemperature(), 0.01f);
        calibrate(R.id.btnPMCalibration, "30");
        calibrate(R.id.btnHcho, "30");
        calibrate(R.id.btnCo, "3");
        calibrate(R.id.btnHumi, "50");
        calibrate(R.id.btnO3, "20");
        click(R.id.btnResetTVOC);
        // OK confirms the TVOC reset, which the later assertion sees as calTvocBaseline 0.
        press(OK);
        AppHost.idle(1500);

        assertEquals(150, device.calPmCoefficient);
        assertEquals(150, device.calHchoCoefficient);
        assertEquals(2, device.calCoDelta);
        assertEquals(500, device.calHumidityDelta);
        assertEquals(5, device.calO3Delta);
        assertEquals(0, device.calTvocBaseline);
        assertShows(calibration(), "800 ppm", "22 °C", "COEFF:150", "HCHO: 0.03 ppm\nCOEFF: 150",
                "Delta: 2", "Delta: 500", "Delta: 5", "Baseline: 0");
    }

    @Test
    public void liteCalibrationResetsCo2SwitchesSelfCalibrationAndSetsTvoc() {
        SensorStandIn lite = lite("UNOLLE000002");
        lite.calCo2Offset = 100;
        openEngineeringMenu(lite);
        tapMenu("Calibrate");
        AppHost.idle(1500);
        // With calCo2Offset 100 the screen shows 750 ppm; after Reset clears the offset it shows
        // 650, as the last assertion checks.
        assertShows(calibration(), "750 ppm", "(ASC): Enable", "COEFF: 100");

        click(R.id.co2_calibrate);
        press(NEUTRAL);                     // Reset
        AppHost.idle(1500);
        click(R.id.btnCo2ASC);
        press(NO);                          // Disable
        AppHost.idle(1500);
        calibrate(R.id.btnTVOC, "300");

        assertEquals(0, device.calCo2Offset);
        assertEquals(0, device.calCo2Asc);
        assertEquals(120, device.calTvocCoefficient);
        assertShows(calibration(), "650 ppm", "(ASC): Disable", "ppb\nCOEFF: 120");
    }

    @Test
    public void liteSensorDumpShowsTheDevicesOwnText() {
        SensorStandIn lite = lite("UNOLLE000004");
        lite.co2 = 812;
        openEngineeringMenu(lite);
        tapMenu("Calibrate");
        AppHost.idle(1500);
        screen.findViewById(R.id.btnCo2ASC).performLongClick();   // the mcumgr shell's "uno sensor dump"
        // The dump arrives asynchronously through the log, so the test polls until dumpText finds
        // it instead of idling a fixed time.
        AppHost.await(() -> dumpText() != null);
        assertShows(dumpText(), "serial UNOLLE000004", "co2 812 ppm", "asc on");
    }

    /**
     * Scans the captured log lines of SettingSendFragment.TAG and returns the first one starting
     * "line:", or null while none is logged. Only that first entry is returned, so all expected
     * parts must be in one log message.
     */
    static String dumpText() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SettingSendFragment.TAG)) {
            if (item.msg.startsWith("line:")) return item.msg;
        }
        return null;
    }

    @Test
    public void maxSpeedIsSetOnTheDevice() {
        openEngineeringMenu(lite("UNOLLE000003"));
        tapMenu("Max speed");
        assertTrue(((MaterialButton) dialog().findViewById(R.id.btnSpeed3)).isChecked());

        setMaxSpeed(R.id.btnSpeed2);

        assertEquals(2, device.maxSpeed);
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iaqLedThresholdsAreReadAndSetAndZeroDisables() {
        SensorStandIn next = next("UNONE6000004");
        next.ledCo2 = 1200;
        openEngineeringMenu(next);
        tapMenu("IAQ LED thresholds");
        Dialog d = dialog();
        // field returns the dialog's first EditText, one field shared by all pollutants. The
        // pollutant buttons switch what it shows, starting with CO2.
        assertEquals("1200", field(d).getText().toString());   // CO2 is shown first

        // Each value typed before switching is kept for its pollutant: 1100 stays for CO2, 70 is
        // PM10's device value replaced by 0, and 40 is typed for PM2.5. OK then sends all three.
        field(d).setText("1100");
        d.findViewById(R.id.btnPM10).performClick();
        assertEquals("70", field(d).getText().toString());
        field(d).setText("0");
        d.findViewById(R.id.btnPM25).performClick();
        assertEquals("35", field(d).getText().toString());
        field(d).setText("40");
        press(OK);
        AppHost.idle(1000);

        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1100, device.ledCo2);
        assertEquals(0, device.ledPm10);
        assertEquals(40, device.ledPm25);
    }

    @Test
    public void baudRateResetAndTheErvFilterDialog() {
        SensorStandIn next = next("UNONE6000005");
        next.filterUsedHours = 600;
        openEngineeringMenu(next);

        tapMenu("Reset baud rate");
        press(OK);
        AppHost.idle(1000);
        assertEquals(1, device.baudResets);
        // One second after OK the "Sending…" indicator is still up; the reboot prompt only shows
        // after the further 10 s idle.
        assertTrue(AppHost.visibleTexts(screen.getWindow().getDecorView()).contains("Sending…"));
        AppHost.idle(10000);
        assertShows(texts(dialog()), "Please reboot the device");
        press(OK);

        // The ERV v3 dialog names the lifespan setting it would change to, read from the device.
        tapMenu("Reset filter");
        assertShows(texts(dialog()), "Filter lifespan:Disable");
        press(NEUTRAL);                     // Filter lifespan Disable
        AppHost.idle(1000);
        // After Disable the device's lifespan flag is false, so the next opening of the dialog
        // offers Enable instead.
        assertFalse(device.filterLifespan);
        tapMenu("Reset filter");
        assertShows(texts(dialog()), "Filter lifespan:Enable");
        press(OK);                          // Reset filter
        AppHost.idle(1000);
        assertEquals(0, device.filterUsedHours);
    }

    @Test
    public void liteFilterResetResetMenuAndLowPowerModeReachTheDevice() {
        SensorStandIn lite = lite("UNOLLE000006");
        lite.meshProvisioned = true;
        lite.filterUsedHours = 600;
        openEngineeringMenu(lite);

        // On a Lite the reset goes out without a dialog, and no "Sending…" indicator stays on
        // screen.
        tapMenu("Reset filter");            // without the ERV v3 dialog: reset at once
        assertEquals(0, device.filterUsedHours);
        assertFalse(AppHost.visibleTexts(screen.getWindow().getDecorView()).contains("Sending…"));

        tapMenu("System operation");
        pick("RESET_MESH_NODE");
        assertFalse(device.meshProvisioned);
        tapMenu("System operation");
        pick("SWITCH_POWER_MODE");
        assertTrue(device.lowPower);
        tapMenu("Low power mode");
        pick("LOW_POWER_MODE");
        assertFalse(device.lowPower);
        tapMenu("System operation");
        pick("REBOOT");
        tapMenu("System operation");
        pick("FACTORY_RESET");

        assertFalse(device.bound);
        List<Integer> options = new ArrayList<>();
        // Collects the third byte of each sent frame that starts with 0x27, in send order. The
        // five expected values match the five picks above in order, so both power-mode picks send
        // 5 and toggle lowPower on, then off.
        for (byte[] frame : device.received) {
            if (frame[0] == 0x27) options.add((int) frame[2]);
        }
        assertEquals(List.of(4, 5, 5, 0, 1), options);
    }

    @Test
    public void wifiErrorLogShowsTheStoredEntriesWithTheirCodes() {
        SensorStandIn next = next("UNONE6000007");
        next.errorLog.add(new SensorStandIn.LogEntry(2, "Office-2G", 0));
        next.errorLog.add(new SensorStandIn.LogEntry(3, "Office-2G", 0));
        next.errorLog.add(new SensorStandIn.LogEntry(5, "Office-2G", 0));
        openEngineeringMenu(next);

        tapMenu("Wi-Fi error codes");
        AppHost.idle(1500);

        assertShows(texts(dialog()), "SN:UNONE6000007",
                " 0 WIFI CONN OK, SSID:UNO-Test-AP, RSSI : -48",
                " 1 MQTT CONN: SERVER:127.0.0.1, STATUS:1",
                " 2 WIFI DISCONNT, SSID:Office-2G",
                " 3 DHCP NO IP, SSID:Office-2G",
                "WIFI_CONN_HWFAIL(5)");
    }

    @Test
    public void debugViewShowsDeviceWifiAndBrokerFieldsRefreshed() {
        openEngineeringMenu(next("UNONE6000008"));

        // The "Firmware version" row opens the debug view read by debugLines.
        tapMenu("Firmware version");
        AppHost.idle(1000);
        assertShows(debugLines(), "Sn:UNONE6000008", "Wifi Ssid:UNO-Test-AP", "Wifi Rssi:-48");
        // The device's Wi-Fi changes while the view is open; the 6 s idle lets the view refresh
        // without reopening it.
        device.joinWifi("Office-2G", "office-pass", 2);
        device.wifiRssi = -61;
        AppHost.idle(6000);
        assertShows(debugLines(), "Wifi Ssid:Office-2G", "Wifi Rssi:-61");
        press(OK);

        // The view asks for the broker once its address is known, e.g. after the broker settings.
        tapMenu("MQTT broker settings");
        // Visiting the broker settings and going back makes the broker address known, so the debug
        // view then also shows the MQTT URL and port.
        AppHost.idle(1000);
        screen.onBackPressed();
        AppHost.idle(500);
        tapMenu("Firmware version");
        AppHost.idle(1000);
        assertShows(debugLines(), "MQTT URL:127.0.0.1", "MQTT port:1883");
        device.brokerPort = 8883;
        // The port change shows after 4 s, again without reopening the view.
        AppHost.idle(4000);
        assertShows(debugLines(), "MQTT port:8883");
    }

    @Test
    public void outOfRangeCalibrationAndLedValuesAreRefused() {
        openEngineeringMenu(next("UNONE6000009"));
        tapMenu("Calibrate");

        // Rows of button id, typed value and expected toast. Ids are kept as strings so all three
        // fit one String[][], and they are parsed back below.
        String[][] refused = {
                {"" + R.id.co2_calibrate, "3000", "Input out of range"},   // 400 ~ 2000 ppm on a Next
                {"" + R.id.co2_calibrate, "399", "Input out of range"},
                {"" + R.id.co2_calibrate, "12.5", "Wrong input value"},
                {"" + R.id.temp_calibrate, "25", "Input out of range"},    // 15.5 ~ 24.5 °C
                {"" + R.id.btnPMCalibration, "41", "Input out of range"},  // 10 ~ 40 (PM 20)
                {"" + R.id.btnHumi, "81", "Input out of range"},           // 45 ~ 80 %
        };
        for (String[] r : refused) {
            // Clears earlier toasts so a stale one from the previous row cannot satisfy this row's
            // check.
            ShadowToast.reset();
            calibrate(Integer.parseInt(r[0]), r[1]);
            // The typed value is the failure message, naming the row that failed.
            assertEquals(r[1], r[2], ShadowToast.getTextOfLatestToast());
        }
        // Back leaves the calibration screen so tapMenu finds the menu list again.
        screen.onBackPressed();
        AppHost.idle(500);
        tapMenu("IAQ LED thresholds");
        d(R.id.btnPM25).performClick();
        field(dialog()).setText("20");                             // 21 ~ 1000
        press(OK);
        AppHost.idle(500);

        // The refused value keeps the dialog open with its range text instead of closing it.
        assertTrue(dialog().isShowing());
        assertShows(texts(dialog()), "PM2.5 Input out of range\nRange: 21 ~ 1000");
        // Per the assertion messages, no calibration or LED-threshold frame may have reached the
        // device for any refused input.
        for (byte[] frame : device.received) {
            assertFalse("calibration command sent", frame[0] == 21 && frame[2] != 0);
            assertFalse("LED thresholds sent", frame[0] == '#' && frame[2] == 1);
        }
    }

    @Test
    public void maxSpeedRefusalsShowTheirReason() {
        SensorStandIn lite = lite("UNOLLE000010");
        // With two speed levels, asking for speed 3 is refused and the device keeps 3.
        lite.ervSpeedLevels = 2;
        openEngineeringMenu(lite);

        tapMenu("Max speed");
        setMaxSpeed(R.id.btnSpeed3);
        assertEquals("Wrong input value", ShadowToast.getTextOfLatestToast());
        assertEquals(3, device.maxSpeed);

        // Now the device refuses, and the toast carries its reason after the app's own failure
        // text.
        device.maxSpeedSupported = false;
        tapMenu("Max speed");
        setMaxSpeed(R.id.btnSpeed2);
        assertEquals("Failed to send the command The firmware is too old.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, device.maxSpeed);
    }

    @Test
    public void olderFirmwareGetsTheUpdatePromptAndNothingIsSent() {
        SensorStandIn old = new SensorStandIn(address("UNONE6000011"), "UNONE6000011");
        old.firmwareVersion = SensorStandIn.ver(0, 2, 8);    // no baud-rate reset before 0.2.09
        old.wifiVersion = SensorStandIn.ver(0, 1, 17);       // no error log before Wi-Fi 0.1.18
        openEngineeringMenu(old);                            // sensor 0.1.05: no IAQ LED before 1.1.62

        tapMenu("Reset baud rate");
        assertShows(texts(dialog()), "Firmware too old", "Needs firmware 0.2.09 or newer.");
        press(OK);
        tapMenu("IAQ LED thresholds");
        assertShows(texts(dialog()), "Update needed", "UNONext Sensor: >= 1.1.62");
        press(OK);
        tapMenu("Wi-Fi error codes");
        assertShows(texts(dialog()), "Update needed", "UNONext Wi-Fi: >= 0.1.18");
        press(OK);

        for (byte[] frame : device.received) {
            // None of the refused entries may send its frame.
            assertFalse("sent " + frame[0], frame[0] == 25 || frame[0] == '#' || frame[0] == '%');
        }
    }

    // ------------------------------------------------------------------ the user's steps

    /** A Next sensor whose sensor firmware (1.1.71) offers every Next calibration entry. */
    static SensorStandIn next(String serial) {
        SensorStandIn d = new SensorStandIn(address(serial), serial);
        d.sensorVersion = SensorStandIn.ver(1, 1, 71);
        return d;
    }

    /** A Lite Wi-Fi sensor (the fifth serial character 'L'; model UNO-LWD). */
    static SensorStandIn lite(String serial) {
        return new SensorStandIn(address(serial), serial);
    }

    /**
     * Uses the serial's last two characters, e.g. "UNONE6000001" gives "C0:FF:EE:06:00:01", so
     * each test's device has its own address.
     */
    static String address(String serial) {
        return "C0:FF:EE:06:00:" + serial.substring(10);
    }

    /** Start, engineering mode (five taps on the list title), the device row, Bind, the engineering icon. */
    void openEngineeringMenu(SensorStandIn d) {
        // device must be set before any helper reads it. A zero bind delay lets the bind confirm
        // within the 4 s idle below.
        device = d;
        d.bindPressDelayMs = 0;
        Devices.install(d);
        Activity main = AppHost.launch();
        AppHost.idle(2000);
        TextView title = main.findViewById(R.id.tv_device_list);
        // Five taps on the list title bring up the engineering-mode prompt that press(OK) accepts.
        for (int i = 0; i < 5; i++) title.performClick();
        press(OK);                          // "Engineering mode enable"
        assertTrue(CommonUtils.dialogShown);
        RecyclerView list = main.findViewById(R.id.device_list);
        list.getChildAt(0).performClick();
        // The cast fails the test unless the row tap led to a DeviceActivity.
        screen = (DeviceActivity) AppHost.follow(main);
        AppHost.idle(1500);
        screen.findViewById(R.id.bind_button).performClick();
        AppHost.idle(4000);
        assertTrue(d.bound);
        screen.findViewById(R.id.eng_icon).performClick();
        AppHost.idle(1000);
    }

    /** Taps the engineering menu row whose text holds label (scrolling to it). */
    void tapMenu(String label) {
        // Looked up on each call, so it still works after back navigation rebuilds the fragment's
        // view.
        RecyclerView rv = screen.engModeFragment.getView().findViewById(R.id.list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = row(rv, i);
            // The first row whose joined visible texts contain label wins, so a label must not be
            // part of an earlier row's text.
            if (AppHost.visibleTexts(row.itemView).toString().contains(label)) {
                row.itemView.performClick();
                AppHost.idle(1000);
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** The list's row at position i, scrolled into view if it is not laid out. */
    static RecyclerView.ViewHolder row(RecyclerView rv, int i) {
        // A row off screen has no holder until scrolled to; idle(0) lets the layout run. The
        // holder can still be null, which fails in the caller.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(i);
        if (row == null) {
            rv.scrollToPosition(i);
            AppHost.idle(0);
            row = rv.findViewHolderForAdapterPosition(i);
        }
        return row;
    }

    /** Taps a calibration button, types value in its dialog and presses Calibrate. */
    void calibrate(int button, String value) {
        // The dialog's first EditText takes value, and OK sends it; 1.5 s lets the reply reach the
        // screen.
        click(button);
        field(dialog()).setText(value);
        press(OK);
        AppHost.idle(1500);
    }

    void setMaxSpeed(int button) {
        dialog().findViewById(button).performClick();
        press(OK);
        AppHost.idle(1000);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle(100);
    }

    View d(int id) {
        return dialog().findViewById(id);
    }

    /**
     * Only the latest dialog counts; if it was dismissed, the check fails even when an older
     * dialog is still showing.
     */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", d != null && d.isShowing());
        return d;
    }

    /**
     * Handles both the platform and the AppCompat AlertDialog; any other dialog type fails with a
     * ClassCastException.
     */
    static void press(int which) {
        Dialog d = dialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        AppHost.idle(100);
    }

    /** Taps the entry named item in the list dialog that shows. */
    static void pick(String item) {
        Dialog d = dialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                Shadows.shadowOf(list).performItemClick(i);
                AppHost.idle(1000);
                return;
            }
        }
        throw new AssertionError("no entry " + item);
    }

    static EditText field(Dialog d) {
        EditText e = find(d.getWindow().getDecorView(), EditText.class);
        assertTrue("an input field", e != null);
        return e;
    }

    /**
     * Depth-first, parent before children; returns the first view of type found, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static String texts(Dialog d) {
        return String.join("\n", AppHost.visibleTexts(d.getWindow().getDecorView()));
    }

    /**
     * The calibration screen's visible texts, one per line, for assertShows.
     */
    String calibration() {
        return String.join("\n", AppHost.visibleTexts(screen.sensorFragment2.getView()));
    }

    /** The debug view's lines as the user reads them, scrolling through the list ("title:value"). */
    static String debugLines() {
        RecyclerView rv = dialog().findViewById(R.id.rvDebug);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = row(rv, i);
            TextView title = row.itemView.findViewById(R.id.tvTitle), value = row.itemView.findViewById(R.id.tvSubTitle);
            out.append(title.getText()).append(':').append(value.getText()).append('\n');
        }
        return out.toString();
    }

    /**
     * Substring checks against the whole shown text; the failure message prints that text.
     */
    static void assertShows(String shown, String... parts) {
        for (String p : parts) {
            assertTrue("'" + p + "' in:\n" + shown, shown.contains(p));
        }
    }
}
