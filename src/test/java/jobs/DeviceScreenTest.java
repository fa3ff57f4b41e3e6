/*
 * Robolectric tests that drive the whole app against a SensorStandIn installed through Devices.
 * Each test binds the device from the main list, opens its device screen, and checks two
 * directions: that taps reach the device, and that device changes reach the screen. This includes
 * lost links, refused or unanswered commands, and the cloud path over MQTT. setUp and tearDown
 * reset app statics that would otherwise carry from one test into the next. idleUntil and
 * awaitReal advance the app clock until a condition holds and return false when it never does,
 * which the tests assert.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.function.BooleanSupplier;

import app.ble.scan.SpeedScanHelper;
import app.device.AppController;
import app.device.CommonUtils;
import host.AppHost;
import host.DeviceMqtt;
import host.Devices;
import host.SensorStandIn;

/** The device screen (IAQ tab, ERV tab, device settings), reached from the main list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceScreenTest {
    SensorStandIn sensor;

    @Before
    public void setUp() {
        // Setting TEST_LOG in the environment sends the app's Log output to standard output.
        if (System.getenv("TEST_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Cleared so each test starts without the service or scan helper that a previous test left
        // in these statics.
        AppController.sService = null;
        SpeedScanHelper.instance = null;
        SpeedScanHelper.meshMode = false;                  // set by the mesh screens
        CommonUtils.dialogShown = false;                   // engineering mode off
        BleDeviceService.debugDiscovery = false;   // set by the control-mode switch; outlives a test
        MqttService.skipUntilMillis = 0;           // so is this pause of the cloud messages
        sensor = device("C0:FF:EE:00:0D:01", "UNOND0000001");
        // commit writes synchronously, so the flag is stored before the app launches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("UNOnext_intro", true).commit();   // the user has seen the first-run guide
    }

    @After
    public void tearDown() {
        // Devices.reset removes the installed device, so the next test's setUp starts from none.
        Devices.reset();
        AppController.sService = null;
        SpeedScanHelper.instance = null;
        BleDeviceService.debugDiscovery = false;
        MqttService.skipUntilMillis = 0;
    }

    /** A device in range of the phone, instead of the one set up by default. */
    static SensorStandIn device(String address, String serial) {
        // Reset first so only this device is in range; a test that calls this again replaces the
        // one from setUp.
        Devices.reset();
        SensorStandIn d = new SensorStandIn(address, serial);
        d.bindPressDelayMs = 500;
        Devices.install(d);
        return d;
    }

    /** Idles in small steps until the condition holds (at most maxMs of simulated time). */
    static boolean idleUntil(long maxMs, BooleanSupplier done) {
        // The condition is checked before each step, so maxMs 3000 allows at most 12 steps of 250
        // ms. The final check after the loop lets a condition met on the last step pass.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 250) {
            AppHost.idle(250);
        }
        return done.getAsBoolean();
    }

    static String texts(Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView()).toString();
    }

    /**
     * Binds the device as the program joins it (main list -> bind icon -> bind screen -> Bind; the
     * device answers 0, then 1 once its button is pressed), back on the list, then opens it from
     * its row: the device screen on the IAQ tab with the first readings.
     */
    private DeviceActivity openBound() {
        Activity main = AppHost.launch();
        RecyclerView list = main.findViewById(R.id.device_list);
        // Each wait is asserted, so a step that never happens fails here instead of at a later
        // click.
        assertTrue(idleUntil(8000, () -> list.getChildCount() > 0));
        list.getChildAt(0).findViewById(R.id.bond_icon).performClick();
        DeviceActivity binding = (DeviceActivity) AppHost.open(main);
        View bind = binding.findViewById(R.id.bind_button);
        assertTrue(idleUntil(3000, bind::isEnabled));
        bind.performClick();
        assertTrue(idleUntil(6000, binding::isFinishing));
        assertTrue(sensor.bound);
        // AppHost.open put the binding screen on top of main; resuming main lets its list scan and
        // fill again.
        AppHost.resume(main);
        AppHost.idle(3000);                                   // the list scans again
        list.getChildAt(0).performClick();
        DeviceActivity da = (DeviceActivity) AppHost.open(main);
        // The visible texts are the failure message, so a failing wait prints what the screen
        // showed.
        assertTrue(texts(da), idleUntil(6000, () -> da.sensorFragment != null && texts(da).contains("CO2")));
        return da;
    }

    /** The settings screen, opened with the gear of the IAQ tab, once the device has answered. */
    private static void openSettings(DeviceActivity da) {
        da.findViewById(R.id.setting_icon).performClick();
        assertTrue(idleUntil(3000, () -> da.findViewById(R.id.device_info_text) != null
                && da.settingsFragment.dialogView.getVisibility() == View.GONE));
    }

    /** The dim 'mask' over each ERV card is gone on the selected card only. */
    static boolean selected(DeviceActivity da, int maskId) {
        View mask = da.findViewById(maskId);
        // A mask that is not in the layout counts as not selected.
        return mask != null && mask.getVisibility() == View.GONE;
    }

    static boolean overlay(DeviceActivity da) {
        return da.settingsFragment.dialogView.getVisibility() == View.VISIBLE;
    }

    static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty text when no dialog was shown or the latest one is dismissed, so contains
        // checks simply fail.
        return d == null || !d.isShowing() ? "" : AppHost.visibleTexts(d.getWindow().getDecorView()).toString();
    }

    static int signalLevel(DeviceActivity da) {
        Drawable d = ((ImageView) da.findViewById(R.id.ble_rssi)).getDrawable();
        // -1 means no drawable; otherwise this is the drawable's level, which these tests expect
        // to be 200 plus the RSSI.
        return d == null ? -1 : d.getLevel();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void iaqTabShowsLiveReadingsThenNoSignalWhenTheLinkDropsAndReconnects() {
        DeviceActivity da = openBound();
        String shown = texts(da);
        assertTrue(shown, shown.contains("650ppm") && shown.contains("24.5°C") && shown.contains("45%")
                && shown.contains("12μg/m3") && shown.contains("0.25ppm") && shown.contains("320 lux") && shown.contains("Good"));
        // An RSSI of -55 gives level 145; after the change below, -70 gives 130.
        assertEquals(200 - 55, signalLevel(da));

        sensor.co2 = 1234;
        sensor.temperature = 21.0f;
        sensor.rssi = -70;
        assertTrue(idleUntil(6000, () -> texts(da).contains("1234ppm")));
        shown = texts(da);
        // A temperature of 21.0 is shown without decimals, and a CO2 of 1234 ppm falls in the
        // Unhealthy band.
        assertTrue(shown, shown.contains("21°C") && shown.contains("Unhealthy"));
        assertEquals(200 - 70, signalLevel(da));

        Devices.drop(sensor);
        // Allows up to 20 s of app time for the screen to notice the lost link and replace the
        // readings with dashes.
        assertTrue(idleUntil(20000, () -> texts(da).contains("No signal") && texts(da).contains("-- μg/m3")));
        assertFalse(texts(da).contains("1234ppm"));
        // Level 0 is the drawable state for no signal.
        assertEquals(0, signalLevel(da));

        sensor.co2 = 900;
        Devices.restore(sensor);
        // Restoring the device brings readings back on the same screen without reopening it; 900
        // ppm is Moderate.
        assertTrue(idleUntil(8000, () -> texts(da).contains("900ppm")));
        assertTrue(texts(da).contains("Moderate"));
        assertFalse(texts(da).contains("No signal"));
    }

    @Test
    public void ervSpeedCardsAndOffReachTheDeviceAndTheTabShowsItsState() {
        DeviceActivity da = openBound();
        da.findViewById(R.id.erv_tab_group).performClick();
        // Without any tap, the mid card is selected, matching the device's own speed of 2.
        assertTrue(idleUntil(3000, () -> selected(da, R.id.mid_speed_mask)));   // the device runs manual, speed 2

        da.findViewById(R.id.low_background).performClick();
        assertTrue(idleUntil(3000, () -> sensor.ervSpeed == 1));
        // The device is checked first, then the cards: the low card is selected and the mid card
        // no longer is.
        assertTrue(idleUntil(2000, () -> selected(da, R.id.low_speed_mask) && !selected(da, R.id.mid_speed_mask)));

        da.findViewById(R.id.hi_background).performClick();
        assertTrue(idleUntil(3000, () -> sensor.ervSpeed == 3));               // its top speed
        assertTrue(idleUntil(2000, () -> selected(da, R.id.hi_speed_mask)));

        da.findViewById(R.id.off_background).performClick();
        assertTrue(idleUntil(3000, () -> !sensor.ervPower));
        assertTrue(idleUntil(2000, () -> selected(da, R.id.off_mask) && !selected(da, R.id.hi_speed_mask)));

        da.findViewById(R.id.smart_background).performClick();
        assertTrue(idleUntil(3000, () -> sensor.ervMode == 2));
        assertTrue(idleUntil(2000, () -> selected(da, R.id.smart_mask)));

        // the device changes by itself (its own button): the tab follows
        sensor.ervMode = 0;
        // ervMode 0 selects the turbo card, and the smart card loses its selection without any
        // tap.
        assertTrue(idleUntil(2000, () -> selected(da, R.id.turbo_mask) && !selected(da, R.id.smart_mask)));
    }

    @Test
    public void ervErrorListAndFilterLifeFollowTheDevice() {
        DeviceActivity da = openBound();
        da.findViewById(R.id.erv_tab_group).performClick();
        assertTrue(idleUntil(3000, () -> texts(da).contains("25%")));          // filter: 300 of 1200 hours
        assertFalse(texts(da).contains("ERV error"));

        sensor.slotErrors[0] = 5;
        // 1260 hours of 1200 is 105%, which the tab shows as 100% and marks with the filter error
        // icon.
        sensor.filterUsedHours = 1260;
        assertTrue(idleUntil(3000, () -> texts(da).contains("ERV error")));
        assertTrue(texts(da).contains("100%"));
        assertEquals(View.VISIBLE, da.findViewById(R.id.filter_error_icon).getVisibility());
        assertEquals(View.VISIBLE, da.findViewById(R.id.erv_error_icon).getVisibility());

        da.findViewById(R.id.erv_error_code).performClick();
        // The slot at index 0 is listed as error #1, with the code 5 set above.
        assertTrue(idleUntil(3000, () -> texts(da).contains("ERV error #1")));
        assertTrue(texts(da).contains("5"));
        sensor.slotErrors[0] = 7;
        // Changing the code to 7 while the list is open shows up in the open list.
        assertTrue(idleUntil(3000, () -> texts(da).contains("7")));

        da.findViewById(R.id.toolbar_back_icon).performClick();
        assertTrue(idleUntil(3000, () -> texts(da).contains("Filter lifespan")));

        // the user resets the filter: the device starts counting again
        da.findViewById(R.id.filter_life_value).performClick();
        AppHost.idle(300);
        // The filter reset confirmation is a platform AlertDialog, unlike the androidx dialog of
        // the unit setting.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(3000, () -> sensor.filterUsedHours == 0));
        TextView filter = da.findViewById(R.id.filter_life_value);
        // After the reset the value reads 0%, and the filter error icon hides again.
        assertTrue(idleUntil(2000, () -> filter.getText().toString().equals("0%")));
        assertEquals(View.GONE, da.findViewById(R.id.filter_error_icon).getVisibility());
    }

    @Test
    public void settingsReachTheDeviceAndShowItsInfo() {
        // ver(1, 1, 50) shows in the info text as Sensor version: 1.1.50.
        sensor.sensorVersion = SensorStandIn.ver(1, 1, 50);   // new enough for the unit setting
        sensor.controlMode = 1;
        DeviceActivity da = openBound();
        openSettings(da);
        String info = ((TextView) da.findViewById(R.id.device_info_text)).getText().toString();
        assertTrue(info, info.contains("SN: UNOND0000001") && info.contains("Firmware version: 0.3.15")
                && info.contains("Sensor version: 1.1.50") && info.contains("Wi-Fi version: 0.1.19")
                && info.contains("Wi-Fi MAC: 24:0A:C4:12:34:56"));

        // night mode: the device's lights go off, and on again
        Switch night = da.findViewById(R.id.swNightMode);
        assertFalse(night.isChecked());
        night.performClick();
        assertTrue(idleUntil(3000, () -> !sensor.lightsOn));
        AppHost.idle(2500);                                   // the next light poll
        // After the poll, the switch shows night mode on, as read back from the device.
        assertTrue(night.isChecked());
        night.performClick();
        assertTrue(idleUntil(3000, () -> sensor.lightsOn));

        // temperature unit on the device
        da.findViewById(R.id.temp_unit_layout).performClick();
        AppHost.idle(300);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second unit in the list, and the device then reports tempUnit 1.
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertTrue(idleUntil(3000, () -> sensor.tempUnit == 1));
        assertTrue(idleUntil(3000, () -> !overlay(da)));
        // No failure dialog may follow a command the device answered.
        assertFalse(latestDialogText().contains("Failed"));

        // automatic update preference
        SwitchCompat auto = da.findViewById(R.id.swAutoUpdate);
        assertTrue(auto.isChecked());
        auto.performClick();
        assertEquals("Disable", auto.getText().toString());
        // The preference is stored per serial; 0 is the disabled value, and -1 would mean it was
        // never written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(da).getInt("AUTO_UPDATE_PREFIX_UNOND0000001", -1));

        // ERV control mode off: the device leaves it, and the ERV tab goes away
        Switch control = da.findViewById(R.id.swControlMode);
        assertTrue(control.isChecked());
        control.performClick();
        assertTrue(idleUntil(2000, () -> sensor.controlMode == 0));
        assertFalse(control.isChecked());
        // Once control mode is off, the tab bar hides at once, while the overlay may take up to 11
        // s to clear.
        assertEquals(View.GONE, da.findViewById(R.id.tab).getVisibility());
        assertTrue(idleUntil(11000, () -> !overlay(da)));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void ervCommandRefusedOrUnansweredLeavesTheTabOnTheDeviceState() {
        DeviceActivity da = openBound();
        da.findViewById(R.id.erv_tab_group).performClick();
        assertTrue(idleUntil(3000, () -> selected(da, R.id.mid_speed_mask)));

        sensor.ervLocked = true;                              // the device refuses commands
        da.findViewById(R.id.low_background).performClick();
        AppHost.idle(2000);
        // A locked device ignores the command: its speed stays 2 and the mid card stays selected.
        assertEquals(2, sensor.ervSpeed);
        assertTrue(selected(da, R.id.mid_speed_mask));
        assertFalse(selected(da, R.id.low_speed_mask));

        sensor.ervLocked = false;
        sensor.inRange = false;                               // the device stops answering, the link stays
        da.findViewById(R.id.low_background).performClick();
        AppHost.idle(7000);
        // 7 s after the tap, with no reply, the screen still shows the sending state.
        assertTrue(texts(da).contains("Sending…"));
        sensor.inRange = true;
        assertTrue(idleUntil(3000, () -> !texts(da).contains("Sending…")));
        // Once the device answers again the sending state clears, but the earlier low command was
        // not applied, so the speed is still 2.
        assertEquals(2, sensor.ervSpeed);
        assertTrue(selected(da, R.id.mid_speed_mask));
    }

    @Test
    public void settingsUnitWithoutReplyFailsAndADroppedLinkCoversTheScreenUntilReconnected() {
        sensor.sensorVersion = SensorStandIn.ver(1, 1, 50);
        DeviceActivity da = openBound();
        openSettings(da);

        sensor.inRange = false;                               // the device stops answering, the link stays
        da.findViewById(R.id.temp_unit_layout).performClick();
        AppHost.idle(300);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        AppHost.idle(1000);
        // 1 s after the unit is chosen, the overlay covers the settings while the command waits
        // for a reply.
        assertTrue(overlay(da));
        assertTrue(texts(da).contains("Sending…"));
        AppHost.idle(4500);
        // By 5.8 s the failure dialog appears, and the device's unit is unchanged at 0.
        assertTrue(latestDialogText(), latestDialogText().contains("Failed to send the command"));
        assertEquals(0, sensor.tempUnit);
        ShadowDialog.getLatestDialog().dismiss();
        sensor.inRange = true;
        // Closing the dialog and letting the device answer again lets the overlay clear.
        assertTrue(idleUntil(5000, () -> !overlay(da)));

        Devices.drop(sensor);
        // A dropped link, unlike a silent device, shows the overlay with a stay-close hint until
        // the link is back.
        assertTrue(idleUntil(3000, () -> overlay(da)));
        assertTrue(texts(da).contains("Please stay close to the device."));
        Devices.restore(sensor);
        assertTrue(idleUntil(5000, () -> !overlay(da)));
    }

    @Test
    public void liteWifiLowLightAndNightModeExcludeEachOther() {
        sensor = device("C0:FF:EE:00:0D:02", "UNOLLD000002");   // a Lite with Wi-Fi (UNO-LWD)
        DeviceActivity da = openBound();
        openSettings(da);
        // This model has no ERV control mode row, while both light switches are shown.
        assertEquals(View.GONE, da.findViewById(R.id.llControlMode).getVisibility());
        Switch low = da.findViewById(R.id.swLowLight);
        Switch night = da.findViewById(R.id.swNightMode);
        assertTrue(low.isShown() && night.isShown());

        low.performClick();
        assertTrue(idleUntil(3000, () -> sensor.lowLight));
        // Turning low light on hides the night switch and shows a note in its place.
        assertFalse(night.isShown());
        assertTrue(texts(da).contains("Not available while low light is on."));

        low.performClick();
        assertTrue(idleUntil(3000, () -> !sensor.lowLight));
        assertTrue(night.isShown());

        night.performClick();
        assertTrue(idleUntil(3000, () -> !sensor.lightsOn));
        assertFalse(low.isShown());
        assertTrue(texts(da).contains("Not available while night mode is on."));
        // Turning night mode on leaves low light off and hides the low-light switch in turn.
        assertFalse(sensor.lowLight);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text widths as a phone measures them
    public void iaqTabShowsOnlyTheSensorsOfTheDeviceAndItsAqiBand() {
        // The mask ORs three sensor bits: the tab shows those rows and hides TVOC, HCHO, O3 and
        // light.
        sensor.sensorMask = SensorStandIn.S_TH | SensorStandIn.S_CO2 | SensorStandIn.S_PM;
        // AQI 401 falls in the Very unhealthy band; 100 is Moderate and 80 is Good.
        sensor.aqi = 401;
        DeviceActivity da = openBound();
        String shown = texts(da);
        assertTrue(shown, shown.contains("CO2") && shown.contains("PM2.5") && shown.contains("Temperature"));
        assertFalse(shown, shown.contains("TVOC") || shown.contains("HCHO") || shown.contains("O3") || shown.contains("Light"));
        assertTrue(shown, shown.contains("Very unhealthy"));
        // The longest band name is checked with native text measurement.
        assertAqiLabelWhole(da);

        sensor.aqi = 100;
        assertTrue(idleUntil(6000, () -> texts(da).contains("Moderate")));
        assertAqiLabelWhole(da);
        sensor.aqi = 80;
        assertTrue(idleUntil(6000, () -> texts(da).contains("Good")));
    }

    /** The AQI label shows on one line, clear of the status icons beside it. */
    static void assertAqiLabelWhole(DeviceActivity da) {
        TextView label = da.findViewById(R.id.iaq_text);
        View icons = (View) da.findViewById(R.id.ble).getParent();
        // Both rectangles come from getLeft and getTop, which are relative to each view's parent.
        Rect l = new Rect(label.getLeft(), label.getTop(), label.getRight(), label.getBottom());
        Rect i = new Rect(icons.getLeft(), icons.getTop(), icons.getRight(), icons.getBottom());
        assertEquals(label.getText().toString(), 1, label.getLineCount());
        // The first line's measured width must fit within the view width, so the label is not cut
        // off.
        assertTrue(label.getText() + " " + l + " " + label.getLayout().getLineWidth(0), label.getLayout().getLineWidth(0) <= label.getWidth());
        assertFalse(label.getText() + " " + l + " under the icons " + i, Rect.intersects(l, i));
    }

    @Test
    public void ervCardsGoOverTheCloudWhileTheLinkIsDown() throws Exception {
        ShadowProcess.setPid(60000 + (int) (System.nanoTime() % 9000));   // an MQTT client id of its own on the shared broker
        AppHost.ensureBroker();
        DeviceMqtt cloud = new DeviceMqtt(sensor);
        cloud.periodMs = 0;
        cloud.start();
        try {
            DeviceActivity da = openBound();
            da.findViewById(R.id.erv_tab_group).performClick();
            assertTrue(idleUntil(3000, () -> selected(da, R.id.mid_speed_mask)));
            Devices.drop(sensor);
            AppHost.idle(1000);
            // 1 s after the drop, the ERV fragment's state is BLE_CONNECTING; awaitReal follows
            // because the cloud replies arrive in real time.
            assertEquals(AppController.ControlState.BLE_CONNECTING, da.ervFragment.state);
            assertTrue(awaitReal(() -> da.ervFragment.dialogView.getVisibility() == View.GONE));   // the cloud's ERV data came

            da.findViewById(R.id.low_background).performClick();
            assertTrue(awaitReal(() -> sensor.ervSpeed == 1 && selected(da, R.id.low_speed_mask) && !selected(da, R.id.mid_speed_mask)));
            // The cloud saw a request containing ctl_erv, so the speed change went over MQTT.
            assertTrue(cloud.requests.stream().anyMatch(r -> r.contains("ctl_erv")));
        } finally {
            // The client is stopped in finally, so it does not keep running into later tests.
            cloud.stop();
        }
    }

    /** Lets the app run (its clock too) while MQTT answers come in real time; at most 10 s. */
    static boolean awaitReal(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass advances the app clock 100 ms and sleeps 20 ms of real time, so the app
            // clock moves about five times faster than the wall clock.
            AppHost.idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it, and the wait
                // goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }
}
