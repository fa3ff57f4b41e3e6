/*
 * Drives the app end to end through a device's ventilation (ERV) screens and checks what the
 * device object ends up storing against what the screens show. Each test starts with setUp, which
 * gives the app a fresh MQTT client id and the device a fresh address and serial, and then
 * connects the device to the shared broker. openErvTab and openSchedules walk the UI from the
 * device list to the screen under test. fill, tapRow and press operate the dialogs that
 * Robolectric records. Assertions then compare dev's thresholds, schedule arrays and timer minutes
 * with the visible texts.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

import app.ble.scan.SpeedScanHelper;
import app.device.AppController;
import app.device.CommonUtils;
import host.AppHost;
import host.DeviceMqtt;
import host.Devices;
import host.SensorStandIn;

/** ERV thresholds, schedules and the timer, from the start (list -> bind -> ERV tab). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ErvScheduleTest {
    /**
     * Counts tests in this JVM and is shared by all instances; setUp increments it once per test
     * and uses the new value in the pid, the address and the serial.
     */
    static int run;
    SensorStandIn dev;
    DeviceMqtt cloud;
    Activity da;

    @Before
    public void setUp() throws Exception {
        // The app's MQTT client id ends in the process id: one of its own per test on the shared broker.
        ShadowProcess.setPid(50000 + (int) (System.nanoTime() % 9000) + run++);
        // Clears the static instance so each test gets a new scan helper.
        SpeedScanHelper.instance = null;   // the scan helper's devices outlive a test
        // Reset for the same reason: the static flag would otherwise carry one test's dialog state
        // into the next.
        CommonUtils.dialogShown = false;
        // a Lite Wi-Fi sensor with an ERV, a serial of its own per test so no late message of an
        // earlier test reaches it
        dev = new SensorStandIn(String.format("C0:FF:EE:00:05:%02X", run), String.format("UNOEL%07d", 500 + run));
        // run was already incremented on the pid line, so the first test gets address ...:05:01
        // and serial UNOEL0000501, and the second gets ...:05:02 and UNOEL0000502.
        dev.bindPressDelayMs = 300;
        // The broker must be up before the device connects on the next lines.
        AppHost.ensureBroker();
        cloud = new DeviceMqtt(dev);
        cloud.periodMs = 0;
        // Started before the app launches, so the device is already on the broker when the app
        // first asks it anything.
        cloud.start();
        // Installed last, once the device is fully configured.
        Devices.install(dev);
    }

    @After
    public void tearDown() {
        // Stops the device's MQTT side before Devices.reset, so nothing from this test reaches the
        // next one's broker session.
        cloud.stop();
        Devices.reset();
    }

    /** Start -> tap the device row -> Bind (the device confirms) -> Ventilation tab. */
    private void openErvTab() {
        // Each idle gives the app's background work and posted tasks time to finish before the
        // next tap; the 4000 ms after Bind covers the device's 300 ms press delay and the
        // confirmation.
        Activity main = AppHost.launch();
        AppHost.idle(4000);
        ((RecyclerView) main.findViewById(R.id.device_list)).getChildAt(0).performClick();
        AppHost.idle(300);
        da = AppHost.open(main);
        AppHost.idle(1500);
        da.findViewById(R.id.bind_button).performClick();
        AppHost.idle(4000);
        da.findViewById(R.id.erv_tab_group).performClick();
        AppHost.idle(1500);
    }

    /**
     * Every visible text in the device screen's window, used to check what the app currently
     * displays.
     */
    private List<String> screen() {
        return AppHost.visibleTexts(da.getWindow().getDecorView());
    }

    /**
     * Reads a spinner's value as the user would see it; when no row view exists, it falls back to
     * String.valueOf of the selected item.
     */
    private static String shown(Spinner spinner) {
        View v = spinner.getSelectedView();   // null while the spinner's row is hidden
        return v != null ? ((TextView) v).getText().toString() : String.valueOf(spinner.getSelectedItem());
    }

    private static List<String> texts(Dialog d) {
        return AppHost.visibleTexts(d.getWindow().getDecorView());
    }

    /**
     * measure and layout force the ListView to create its rows, because a dialog list in a test
     * has none until it is laid out. 1000×2000 px is tall enough to hold every row.
     */
    private static void tapRow(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Converts the adapter position into an index among the attached children, then clicks as
        // a user's tap would, so the dialog's item listener runs.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /**
     * which is one of AlertDialog's BUTTON_ constants; the 300 ms idle lets the click's follow-up
     * work and any new dialog appear.
     */
    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        AppHost.idle(300);
    }

    /** The schedule editor: the day rows to tick, the mode row and the time. */
    private static void fill(Dialog editor, int[] dayRows, int modeRow, int hour, int minute) {
        // null leaves the days as they are, a negative modeRow leaves the mode, and a negative
        // hour leaves the time; this lets a test change only some fields of an existing schedule.
        if (dayRows != null) {
            editor.findViewById(R.id.llDay).performClick();
            AppHost.idle(200);
            // The day picker is the newest dialog; each tapped row toggles that day, so passing a
            // row already ticked unticks it.
            AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
            for (int row : dayRows) tapRow(days.getListView(), row);
            press(days, AlertDialog.BUTTON_POSITIVE);
        }
        if (modeRow >= 0) {
            editor.findViewById(R.id.llMode).performClick();
            AppHost.idle(200);
            tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), modeRow);
            AppHost.idle(200);
        }
        // minute is used only when hour is not negative.
        if (hour >= 0) {
            editor.findViewById(R.id.llTime).performClick();
            AppHost.idle(200);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, minute);
            press(time, AlertDialog.BUTTON_POSITIVE);
        }
    }

    /**
     * Counts frames the device received with 17 as first byte and a non-zero third byte. The first
     * test expects none after only opening the settings and one per changed spinner.
     */
    private int thresholdWrites() {
        int n = 0;
        for (byte[] r : dev.received) if (r[0] == 17 && r[2] != 0) n++;
        return n;
    }

    /**
     * Opening the settings must show the device's own values, and each spinner change must send
     * exactly one write that the device stores.
     */
    @Test
    public void thresholdsShowTheDeviceValuesAndEachSetIsStored() {
        // A non-default value, so the first check proves the spinner reflects the device rather
        // than a built-in default.
        dev.co2Threshold = 800;
        openErvTab();
        da.findViewById(R.id.setting_icon).performClick();
        AppHost.idle(2500);
        Spinner co2 = da.findViewById(R.id.co2_spinner), pm25 = da.findViewById(R.id.pm2p5_spinner),
                pm10 = da.findViewById(R.id.pm10_spinner), maxSpeed = da.findViewById(R.id.maxspeed_spinner);
        assertEquals(Arrays.asList("800 ppm", "35 μg/m3", "75 μg/m3", "3 speed"),
                Arrays.asList(shown(co2), shown(pm25), shown(pm10), shown(maxSpeed)));
        // Opening the screen alone must not count as a write.
        assertEquals("reading sends no set", 0, thresholdWrites());

        pm25.setSelection(3);   // the user picks 42 in the drop-down
        AppHost.idle(1500);
        assertEquals(42, dev.pm25Threshold);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Setting saved"));
        // Dismisses "Setting saved" before the next change so each save gets its own dialog.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("42 μg/m3", shown(pm25));

        co2.setSelection(4);
        AppHost.idle(1500);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        pm10.setSelection(0);
        AppHost.idle(1500);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The other three changes are checked together afterwards; their final values are 1400
        // ppm, 45 μg/m3 and speed 2.
        maxSpeed.setSelection(1);   // its row is hidden by the screen; the spinner still works
        AppHost.idle(1500);
        assertEquals(Arrays.asList(1400, 45, 2), Arrays.asList(dev.co2Threshold, dev.pm10Threshold, dev.maxSpeed));
        assertEquals(Arrays.asList("1400 ppm", "42 μg/m3", "45 μg/m3", "2 speed"),
                Arrays.asList(shown(co2), shown(pm25), shown(pm10), shown(maxSpeed)));
        // One write each for PM2.5, CO2, PM10 and max speed.
        assertEquals(4, thresholdWrites());
    }

    /** Schedule icon -> the schedule list (MQTT) of the device. */
    private RecyclerView openSchedules() {
        // The expected count is read before the wait, so the list must match the device's
        // schedules at opening time.
        openErvTab();
        da.findViewById(R.id.iv_schedule).performClick();
        AppHost.idle(500);
        RecyclerView list = da.findViewById(R.id.lvSchedule);
        int count = dev.schedules.size();
        // Waits for the app's request to reach the device and for the list to fill from the reply;
        // a device with no schedules needs the request check too, since an empty adapter already
        // matches a count of 0.
        AppHost.await(() -> cloud.requests.size() > 0 && list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void addEditAndDisableASchedule() {
        RecyclerView list = openSchedules();
        // Creates a schedule, edits it and disables it, checking the stored array and the list row
        // after each step; the test ends by checking that the back press removes the MQTT
        // listener.
        da.findViewById(R.id.ivAddSchedule).performClick();
        AppHost.idle(300);
        Dialog editor = ShadowDialog.getLatestDialog();
        // Day rows 1 and 3, mode row 2, 07:30.
        fill(editor, new int[]{1, 3}, 2, 7, 30);   // Mon and Wed, Medium, 07:30
        assertEquals(Arrays.asList("Schedule", "Repeat on", "Mon,Wed", "Mode", "Medium", "Start time", "07:30", "Cancel", "OK"), texts(editor));
        press(editor, AlertDialog.BUTTON_POSITIVE);
        AppHost.await(() -> dev.schedules.size() == 1 && screen().contains("07:30|Mon,Wed"));
        assertEquals(1, dev.schedules.size());
        // The middle value is the start time in minutes: 7·60+30 = 450. The last value is 0x80
        // plus bits 1 and 3 for the day rows ticked: 128+2+8 = 138.
        assertEquals("[2, 450, 138]", Arrays.toString(dev.schedules.get(0)));   // enabled bit 0x80 + Mon, Wed
        assertTrue(screen().containsAll(Arrays.asList("Medium", "07:30|Mon,Wed")));

        list.getChildAt(0).performClick();   // edit: everyday smart mode
        AppHost.idle(300);
        editor = ShadowDialog.getLatestDialog();
        // Mon and Wed stay ticked, and rows 0, 2, 4, 5 and 6 are added, giving all seven days.
        // Mode row 5 is stored as 7, so the first value is not the row number. The time is kept.
        fill(editor, new int[]{0, 2, 4, 5, 6}, 5, -1, 0);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // 255 = 0x80 + 127, i.e. enabled with all seven day bits.
        AppHost.await(() -> dev.schedules.get(0)[0] == 7 && screen().contains("07:30|Every day"));
        assertEquals("[7, 450, 255]", Arrays.toString(dev.schedules.get(0)));
        assertTrue(screen().containsAll(Arrays.asList("Smart Smart", "07:30|Every day")));

        // The day bits stay at 127 while the 0x80 bit clears; the wait also requires "Sending…" to
        // disappear, so the switch is read after the app finished.
        list.getChildAt(0).findViewById(R.id.swSwitch).performClick();   // disable it
        AppHost.await(() -> dev.schedules.get(0)[2] == 127 && !screen().contains("Sending…"));
        assertEquals("[7, 450, 127]", Arrays.toString(dev.schedules.get(0)));
        assertTrue(!((android.widget.Switch) list.getChildAt(0).findViewById(R.id.swSwitch)).isChecked());

        // back to the ERV tab: the schedule screen no longer listens to the MQTT service
        MqttService.DeviceListener listener = ((DeviceActivity) da).ervThresholdFragment.mqttListener;
        // The listener is taken from the fragment, and the back press must unregister it from the
        // service.
        assertTrue(AppController.sService.listeners.contains(listener));
        da.onBackPressed();
        AppHost.idle(500);
        assertFalse(AppController.sService.listeners.contains(listener));
    }

    @Test
    public void aFifthScheduleAndOneWithoutDaysAreRefused() {
        // Three stored schedules; the third uses fan speed 9, which must make the list show "ERV
        // error".
        dev.schedules.add(new int[]{1, 60, 0x81});
        dev.schedules.add(new int[]{2, 120, 0x82});
        dev.schedules.add(new int[]{9, 180, 0x84});   // a fan speed the app has no name for
        RecyclerView list = openSchedules();
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(screen().contains("ERV error"));

        // A schedule saved with no day ticked must be refused without sending, and the editor must
        // keep what was entered. After a day is added, the save goes through as the fourth
        // schedule, and a fifth cannot be added.
        da.findViewById(R.id.ivAddSchedule).performClick();   // no day picked
        AppHost.idle(300);
        Dialog editor = ShadowDialog.getLatestDialog();
        fill(editor, null, 1, 6, 0);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(texts(refusal).contains("Please select at least one day."));
        assertEquals("nothing sent", 3, dev.schedules.size());
        // Confirming the refusal reopens the editor as the newest dialog, still showing Low and
        // 06:00.
        press(refusal, AlertDialog.BUTTON_POSITIVE);   // back to the editor with what was entered
        editor = ShadowDialog.getLatestDialog();
        assertTrue(texts(editor).containsAll(Arrays.asList("Low", "06:00")));
        // Only day row 6 is ticked; mode and time stay as entered.
        fill(editor, new int[]{6}, -1, -1, 0);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        AppHost.await(() -> dev.schedules.size() == 4);
        assertEquals(4, dev.schedules.size());
        // 6·60 = 360 minutes; 192 = 0x80 + 0x40, bit 6 for row 6.
        assertEquals("[1, 360, 192]", Arrays.toString(dev.schedules.get(3)));

        da.findViewById(R.id.ivAddSchedule).performClick();
        AppHost.idle(300);
        // With four schedules stored, the add button shows the limit instead of an editor.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("At most 4 schedules can be set."));
    }

    /**
     * Starts a 4 h timer, then cancels it, checking the device's minutes and the countdown text
     * each time.
     */
    @Test
    public void startATimerThenCancelIt() {
        openSchedules();
        // Emptied after the list has loaded; this part of the test does not use schedules.
        dev.schedules.clear();
        da.findViewById(R.id.ivTimer).performClick();
        AppHost.idle(500);
        Dialog timer = ShadowDialog.getLatestDialog();
        TextView remain = timer.findViewById(R.id.tvRemain);
        assertTrue(texts(timer).containsAll(Arrays.asList("1 h", "2 h", "4 h", "8 h", "12 h", "Start")));
        timer.findViewById(R.id.btnHour4).performClick();
        timer.findViewById(R.id.btnOK).performClick();
        // 4 h is stored as 240 minutes and shown as 04:00.
        AppHost.await(() -> remain.getText().toString().equals("04:00"));
        assertEquals(240, dev.timerMinutes);
        assertEquals("04:00", remain.getText().toString());
        assertTrue(texts(timer).contains("Cancel timer"));

        timer.findViewById(R.id.btnCancel).performClick();
        AppHost.await(() -> remain.getText().toString().equals("--:--"));
        assertEquals(0, dev.timerMinutes);
        assertEquals("--:--", remain.getText().toString());
        // After cancelling, minutes are 0, the text is "--:--" and the no-countdown row is shown
        // again.
        assertEquals(View.VISIBLE, timer.findViewById(R.id.llNoCountdown).getVisibility());
    }

    /**
     * With no MQTT reply from the device, opening the list, starting the timer and saving a
     * schedule must each end in an error dialog. Nothing may be stored on the device.
     */
    @Test
    public void withoutTheDeviceOnTheCloudTheScreenTheTimerAndASaveReportFailure() {
        dev.brokerReachable = false;   // the device's Wi-Fi has no cloud connection: nothing answers over MQTT
        openSchedules();
        // Five seconds with no answer brings up the no-Wi-Fi dialog.
        AppHost.idle(5000);
        Dialog noWifi = ShadowDialog.getLatestDialog();
        assertTrue(texts(noWifi).contains("The device has no Wi-Fi connection."));
        press(noWifi, AlertDialog.BUTTON_POSITIVE);

        da.findViewById(R.id.ivTimer).performClick();
        AppHost.idle(500);
        Dialog timer = ShadowDialog.getLatestDialog();
        timer.findViewById(R.id.btnOK).performClick();
        // 5.2 s, just past the wait after which the app reports the timer as failed.
        AppHost.idle(5200);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(texts(failed).contains("Failed to connect to the server."));
        press(failed, AlertDialog.BUTTON_POSITIVE);
        // Dismissing the failure dialog must also have closed the timer dialog.
        assertTrue(!timer.isShowing());

        da.findViewById(R.id.ivAddSchedule).performClick();
        AppHost.idle(300);
        Dialog editor = ShadowDialog.getLatestDialog();
        fill(editor, new int[]{2}, -1, -1, 0);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // Right after OK, the list shows the pending save.
        assertTrue(screen().contains("Sending…"));
        AppHost.idle(5200);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Setting failed"));
        // Neither the schedule nor the timer reached the device.
        assertEquals(0, dev.schedules.size());
        assertEquals(0, dev.timerMinutes);
    }
}
