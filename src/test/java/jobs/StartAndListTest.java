// The start and the main device list, driven from LauncherActivity as a user would.
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.IntroViewPagerActivity;
import com.cynorix.isd.uno_next.LauncherActivity;
import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import app.ble.scan.DeviceDatabase;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.device.CommonUtils;
import app.device.settings.FirmwareItem;
import app.device.settings.RemoteLogger;
import host.AppHost;
import host.Devices;
import host.HttpStandIn;
import host.SensorStandIn;

/**
 * setUp builds two devices, starts the HTTP server and the broker, resets static state of app
 * classes and marks the guide as seen; tearDown undoes the static changes, so each test starts
 * from a fresh install of both devices.
 */
@RunWith(RobolectricTestRunner.class)
// The app's own classes are instrumented too, so that their System.currentTimeMillis() reads the
// same simulated clock as their Handler delays (as on a phone, where both follow one clock).
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"app.", "com.cynorix."})
public class StartAndListTest {
    // Bound devices are listed by serial (or by a stored name), unbound ones by a label such as
    // "UNO.02", so rows are looked up by either.
    static final String SN1 = "UNOSN0000001", SN2 = "UNOSN0000002";
    static final String ADDR1 = "C0:FF:EE:53:00:01", ADDR2 = "C0:FF:EE:53:00:02";

    // Gives setUp the method name to print before each test's output.
    @Rule
    public TestName name = new TestName();

    SensorStandIn first, second;
    HttpStandIn http;
    // Kept so tearDown can put back the default uncaught exception handler that was in place
    // before the test.
    Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        // Setting START_LOG sends Robolectric's log to standard output.
        if (System.getenv("START_LOG") != null) ShadowLog.stream = System.out;
        // A broker address already given on the command line is kept; otherwise the local default
        // on port 1883 is used.
        System.setProperty("mqtt.broker.uri", System.getProperty("mqtt.broker.uri", "tcp://127.0.0.1:1883"));
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Static state of app classes is reset so each test starts clean; for example,
        // firmwareListIsReadAtStart waits for exactly five items, which needs an empty list first.
        SpeedScanHelper.instance = null;
        CommonUtils.dialogShown = false;
        FirmwareItem.items.clear();
        RemoteLogger.requestQueue = null;
        System.out.println("=== " + name.getMethodName());
        // the simulated wall clock starts at today's date, as a phone's does
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        first = new SensorStandIn(ADDR1, SN1);
        second = new SensorStandIn(ADDR2, SN2);
        // Only the second device is given readings; the first keeps the SensorStandIn defaults,
        // which the tests read as 24.5°C, 45%, 650, 12 and 20.
        second.temperature = 21.0f;
        second.humidity = 60f;
        second.co2 = 1250;
        second.pm25 = 40;
        second.pm10 = 80;
        // The HTTP server is given both devices and started before the app launches, since the app
        // asks it for data at start.
        http = new HttpStandIn(first, second);
        http.start();
        AppHost.ensureBroker();
        Devices.install(first, second);
        // the guide was seen in an earlier session (the guide's own test clears this)
        prefs().edit().putBoolean("UNOnext_intro", true).commit();
    }

    @After
    public void tearDown() {
        // Devices first, then the server, then the statics, so no device or request outlives the
        // test.
        Devices.reset();
        http.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        CommonUtils.dialogShown = false;
        // a night mode set by the app is static; setting it back through the API would recreate
        // activities of finished tests
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // ------------------------------------------------------------------ helpers

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The devices were bound in an earlier session: the app's database has their rows. */
    static void bound(SensorStandIn... devices) {
        // Each device gets a row with no name, as boundAs(d, null).
        for (SensorStandIn d : devices) boundAs(d, null);
    }

    /** Bound and renamed in an earlier session (name null: not renamed). */
    static void boundAs(SensorStandIn d, String name) {
        // The row stores address, serial, sensor mask and name; the remaining arguments are the
        // same fixed values for every row.
        new DeviceDatabase(RuntimeEnvironment.getApplication()).insertDevice(d.address, d.serial, d.sensorMask, name,
                0, -60, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    // Serials of every stored device in load order; an empty list when loadDevices returns null.
    static List<String> storedSerials() {
        List<String> out = new ArrayList<>();
        List<SensorDevice> rows = new DeviceDatabase(RuntimeEnvironment.getApplication())
                .loadDevices(BluetoothAdapter.getDefaultAdapter());
        if (rows != null) for (SensorDevice d : rows) out.add(d.serialNumber);
        return out;
    }

    static View row(MainActivity main, int position) {
        // The holder is null for a position the RecyclerView has not laid out, and the assertion
        // then names that position.
        RecyclerView.ViewHolder h = main.deviceList.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    // Matches the row whose name text equals name, which is a serial, a stored name or an unbound
    // label; the error lists the texts on screen.
    static View rowOf(MainActivity main, String name) {
        for (int i = 0; i < main.deviceList.getAdapter().getItemCount(); i++) {
            View r = row(main, i);
            if (name.equals(text(r, R.id.device_name))) return r;
        }
        throw new AssertionError("no row " + name + " in " + AppHost.visibleTexts(main.deviceList));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        // Dialogs shown by these screens are cast to the AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the ⋮ menu and picks the item. */
    static void menu(MainActivity main, int itemId) {
        // The popup's listener is called directly with the item, as a tap on it would, and 100 ms
        // lets the chosen action run.
        main.findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppHost.idle(100);
    }

    /** Class names (or actions) of the activities started since the last call. */
    static List<String> started(Activity from) {
        // Drains the queue of started intents, so a second call only sees starts since the first;
        // an implicit intent such as the Bluetooth settings action is listed by its action.
        List<String> out = new ArrayList<>();
        Intent i;
        while ((i = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
            out.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return out;
    }

    static void choose(AlertDialog dialog, int index) {
        // Clicks the list row at index; the row must already be laid out in the dialog's list.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        AppHost.idle(100);
    }

    MainActivity launchMain() {
        // The guide was marked as seen in setUp, so launching ends on MainActivity unless a test
        // clears that flag.
        Activity shown = AppHost.launch();
        assertTrue("shows " + shown, shown instanceof MainActivity);
        return (MainActivity) shown;
    }

    // ------------------------------------------------------------------ job 1: splash -> list

    @Test
    public void splashThenMainList() {
        // Services, permissions, Bluetooth on and the BLE feature together make the path on which
        // the splash leads straight to the list.
        AppHost.registerServices();
        AppHost.grantPermissions();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // After 1.5 s nothing has been started yet; after 0.7 s more, 2.2 s in all, the launcher
        // is finishing.
        AppHost.idle(1500);
        assertNull("still the splash", Shadows.shadowOf(launcher).peekNextStartedActivity());
        AppHost.idle(700);
        assertTrue(launcher.isFinishing());
        MainActivity main = (MainActivity) AppHost.follow(launcher);
        // 5 s lets the scan find both devices and the list show them.
        AppHost.idle(5000);
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("My devices"));
        // both devices in range are listed, not bound yet
        assertEquals(2, main.deviceList.getAdapter().getItemCount());
        assertTrue(texts.toString(), texts.contains("UNO.01") && texts.contains("UNO.02"));
    }

    @Test
    public void aTapDuringTheSplashOpensTheListOnce() {
        AppHost.registerServices();
        AppHost.grantPermissions();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The tap comes at 500 ms, before the splash timer would fire; started() lists
        // MainActivity just once, so the tap and the timer do not both open it.
        AppHost.idle(500);
        launcher.findViewById(R.id.btnDebug).performClick();
        AppHost.idle(5000);
        assertEquals(List.of(MainActivity.class.getName()), started(launcher));
    }

    @Test
    public void bluetoothOffShowsPromptThatOpensSettings() {
        AppHost.registerServices();
        AppHost.grantPermissions();
        // With Bluetooth off, the launcher shows its prompt within 2.5 s and does not open the
        // list.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppHost.idle(2500);
        AlertDialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Bluetooth is not enabled", message(prompt));
        assertFalse("no list while Bluetooth is off", started(launcher).contains(MainActivity.class.getName()));
        // The positive button opens the system's Bluetooth settings, seen as an implicit intent
        // with that action.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(started(launcher).contains(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Test
    public void missingPermissionIsRequestedThenTheListOpens() {
        // Permissions are not granted here, so the launcher requests them with request code 2
        // instead of opening the list.
        AppHost.registerServices();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppHost.idle(2500);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(launcher).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(started(launcher).contains(MainActivity.class.getName()));
        // the user allows
        AppHost.grantPermissions();
        // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this
        // reports every permission as allowed.
        int[] granted = new int[request.requestedPermissions.length];
        launcher.onRequestPermissionsResult(2, request.requestedPermissions, granted);
        assertTrue(started(launcher).contains(MainActivity.class.getName()));
    }

    // ------------------------------------------------------------------ job 2: first-run guide

    @Test
    public void firstRunGuideShownOncePagedToItsEndAndFromTheMenu() {
        // With the flag cleared, MainActivity starts the guide on top of itself.
        prefs().edit().putBoolean("UNOnext_intro", false).commit();
        MainActivity main = launchMain();
        Activity guide = AppHost.follow(main);
        assertTrue("guide: " + guide, guide instanceof IntroViewPagerActivity);
        TextView button = guide.findViewById(R.id.next_button_text);
        assertTrue(AppHost.visibleTexts(guide.getWindow().getDecorView()).contains("Wi-Fi setup"));
        assertEquals("Next", button.getText().toString());
        View next = guide.findViewById(R.id.next_button);
        List<String> shown = new ArrayList<>();
        // Four taps on Next go through the pages, collecting the visible texts of each.
        for (int i = 0; i < 4; i++) {
            next.performClick();
            AppHost.idle(400);
            shown.addAll(AppHost.visibleTexts(guide.getWindow().getDecorView()));
        }
        // the pages tell the app's own controls
        String pages = shown.toString();
        assertTrue(pages, pages.contains("reload button") && pages.contains("rename icon") && pages.contains("bind icon"));
        assertEquals("Finish", button.getText().toString());
        assertFalse(guide.isFinishing());
        // On the last page the button reads Finish; tapping it closes the guide and stores the
        // flag as seen.
        next.performClick();
        AppHost.idle(400);
        assertTrue(guide.isFinishing());
        assertTrue(prefs().getBoolean("UNOnext_intro", false));
        // the next start shows the list only
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle(200);
        assertFalse(started(again).contains(IntroViewPagerActivity.class.getName()));
        // the menu's "App guide" opens it again
        menu(again, R.id.app_guide);
        assertTrue(started(again).contains(IntroViewPagerActivity.class.getName()));
    }

    // ------------------------------------------------------------------ job 3: scan and list

    @Test
    public void boundDevicesAreListedWithTheirReadings() {
        bound(first, second);
        MainActivity main = launchMain();
        // 8 s lets both bound devices be read and their rows filled.
        AppHost.idle(8000);
        View r1 = rowOf(main, SN1);
        assertEquals("24.5°C", text(r1, R.id.text_temp));
        assertEquals("45%", text(r1, R.id.text_humidity));
        assertEquals("650", text(r1, R.id.text_co2));
        assertEquals("12", text(r1, R.id.text_pm2_5));
        assertEquals("20μg/m3", text(r1, R.id.text_pm10));
        View r2 = rowOf(main, SN2);
        // 21.0f is shown as "21°C", without a decimal, while 24.5 keeps its decimal.
        assertEquals("21°C", text(r2, R.id.text_temp));
        assertEquals("60%", text(r2, R.id.text_humidity));
        assertEquals("1250", text(r2, R.id.text_co2));
        assertEquals("40", text(r2, R.id.text_pm2_5));
        assertEquals("80μg/m3", text(r2, R.id.text_pm10));
    }

    @Test
    public void reloadScansAgainAndReReadsBoundDevicesThenListModeShowsCompactRows() {
        SensorStandIn third = new SensorStandIn("C0:FF:EE:53:00:03", "UNOSN0000003");
        bound(first);
        boundAs(second, "Kitchen");
        // The third device is installed and dropped at once, so the first scan cannot find it.
        Devices.install(third);
        Devices.drop(third);
        MainActivity main = launchMain();
        AppHost.idle(8000);
        assertEquals(2, main.deviceList.getAdapter().getItemCount());
        // the third device is switched on after the scan: the reload button finds it
        Devices.restore(third);
        AppHost.idle(3000);
        assertEquals(2, main.deviceList.getAdapter().getItemCount());
        View reload = main.findViewById(R.id.reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        AppHost.idle(500);
        // 500 ms after the tap, the scan's progress bar is showing.
        assertEquals("scanning", View.VISIBLE, main.findViewById(R.id.pbLoading).getVisibility());
        AppHost.idle(5000);
        assertEquals(View.VISIBLE, rowOf(main, "UNO.03").findViewById(R.id.rlUnBind).getVisibility());
        // each reload in a row reads both bound devices again
        for (int i = 1; i <= 3; i++) {
            AppHost.idle(11000);   // a device read less than 10 s ago is not read again
            // Each round gives new CO2 values, e.g. round 1 sets 701 and 1301, which both rows
            // must show after the reload.
            first.co2 = 700 + i;
            second.co2 = 1300 + i;
            reload.performClick();
            AppHost.idle(8000);
            assertEquals("reload " + i, String.valueOf(700 + i), text(rowOf(main, SN1), R.id.text_co2));
            assertEquals("reload " + i, String.valueOf(1300 + i), text(rowOf(main, "Kitchen"), R.id.text_co2));
        }
        // list mode: one line per device, kept for the next start
        Shadows.shadowOf(main).clickMenuItem(R.id.list_mode);
        AppHost.idle(200);
        View r = rowOf(main, SN1);
        assertEquals(View.GONE, r.findViewById(R.id.sensor_data1).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.rl_list_sensor_data1).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.text_temp_list).getVisibility());
        assertTrue(prefs().getBoolean("is_list_mode", false));
        Shadows.shadowOf(main).clickMenuItem(R.id.card_mode);
        AppHost.idle(200);
        assertEquals(View.VISIBLE, rowOf(main, SN1).findViewById(R.id.sensor_data1).getVisibility());
    }

    @Test
    public void afterTheMeshScreensScanTheListShowsNewReadings() {
        bound(first);
        MainActivity main = launchMain();
        AppHost.idle(8000);
        assertEquals("650", text(rowOf(main, SN1), R.id.text_co2));
        Activity manage = MeshSteps.menuMesh(main);
        // The mesh screen's scan is opened and closed with the positive button before going back
        // to the main list.
        MeshSteps.scan(manage);
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        manage.onBackPressed();
        AppHost.resume(main);
        first.co2 = 777;
        // After the mesh scan, a reload must still read the bound device again, shown by the new
        // CO2 value 777.
        AppHost.idle(11000);   // a device read less than 10 s ago is not read again
        main.findViewById(R.id.reload).performClick();
        AppHost.idle(8000);
        assertEquals("777", text(rowOf(main, SN1), R.id.text_co2));
    }

    // ------------------------------------------------------------------ job 4: rename and unbind

    @Test
    public void renameWithSaveDisabledWhenEmptyAndUnbind() {
        bound(first, second);
        MainActivity main = launchMain();
        AppHost.idle(8000);
        View rename = rowOf(main, SN1).findViewById(R.id.rename);
        assertEquals(View.VISIBLE, rename.getVisibility());
        rename.performClick();
        AlertDialog dialog = latestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The rename field starts with the serial, the row's current name.
        assertEquals(SN1, field.getText().toString());
        // An empty name disables Save, and any text enables it again.
        field.setText("");
        assertFalse(save.isEnabled());
        field.setText("Kitchen");
        assertTrue(save.isEnabled());
        save.performClick();
        AppHost.idle(200);
        assertEquals("24.5°C", text(rowOf(main, "Kitchen"), R.id.text_temp));
        assertEquals("Kitchen", storedName(SN1));
        // unbind the second one
        rowOf(main, SN2).findViewById(R.id.bond_icon).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Remove this device from the list?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 8 s lets the removal reach the database; only the first serial is left.
        AppHost.idle(8000);
        assertEquals(List.of(SN1), storedSerials());
    }

    static EditText findEditText(View v) {
        // Depth-first search in child order; the first EditText found is returned, or null when
        // there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static String storedName(String serial) {
        // Returns the stored name of the device with that serial, or null when its row has no name
        // or there is no such row.
        for (SensorDevice d : new DeviceDatabase(RuntimeEnvironment.getApplication()).loadDevices(BluetoothAdapter.getDefaultAdapter())) {
            if (serial.equals(d.serialNumber)) return d.deviceName;
        }
        return null;
    }

    // ------------------------------------------------------------------ job 5: settings, engineering mode

    @Test
    public void temperatureUnitAndNightModeFromTheMenu() {
        bound(first);
        MainActivity main = launchMain();
        AppHost.idle(8000);
        menu(main, R.id.temp_unit);
        // Item 1 of the unit dialog picks Fahrenheit: 24.5 × 9 / 5 + 32 = 76.1, shown as "76.1°F",
        // and the preference stores 1.
        choose(latestDialog(), 1);
        assertEquals("76.1°F", text(rowOf(main, SN1), R.id.text_temp));
        assertEquals(1, prefs().getInt("UNOnext_temp_unit", -1));
        menu(main, R.id.menu_night);
        // Item 1 of the night-mode dialog stores 2, then closes the list and restarts through the
        // launcher.
        choose(latestDialog(), 1);
        assertEquals(2, prefs().getInt("UNOnext_NIGHT_MODE", 0));
        assertTrue(main.isFinishing());
        Activity launcher = AppHost.follow(main);
        assertTrue(launcher instanceof LauncherActivity);
        // The launcher needs 2.5 s before it opens MainActivity again, now in night mode.
        AppHost.idle(2500);
        Activity night = AppHost.follow(launcher);
        assertTrue(night instanceof MainActivity);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void engineeringModeAfterFiveTapsOnTheTitle() {
        MainActivity main = launchMain();
        View title = main.findViewById(R.id.tv_device_list);
        // Four taps show no dialog; the fifth turns on engineering mode with a dialog.
        for (int i = 0; i < 4; i++) title.performClick();
        assertFalse(CommonUtils.dialogShown);
        title.performClick();
        AppHost.idle(100);
        assertTrue(CommonUtils.dialogShown);
        assertEquals("Engineering mode Enable", message(latestDialog()));
        main.findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's version item title ends with "build 70".
        assertTrue(popup.getMenu().findItem(R.id.app_version).getTitle().toString().endsWith("build 70"));
    }

    // ------------------------------------------------------------------ job 6: firmware list

    @Test
    public void firmwareListIsReadAtStart() {
        launchMain();
        // The firmware list is read from the HTTP server in the background, so the test waits for
        // its five items.
        waitFor(() -> FirmwareItem.items.size() == 5);
        FirmwareItem sensor = FirmwareItem.items.get(0);
        assertEquals("next", sensor.series);
        assertEquals(1, sensor.deviceType);
        // Versions are compared as the values CommonUtils.parseVersion gives, not as text.
        assertEquals(CommonUtils.parseVersion("0.1.06"), sensor.maxVersion);
        assertEquals(CommonUtils.parseVersion("0.1.00"), sensor.minVersion);
        // note holds the firmware file's address on the HTTP server.
        assertEquals(http.baseUrl() + "/fw/UNOSNR_v0.1.06.bin", sensor.note);
        FirmwareItem lite = FirmwareItem.items.get(3);
        assertEquals("lite", lite.series);
        assertEquals(2, lite.deviceType);
        assertEquals(3, FirmwareItem.items.get(4).deviceType);
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        // Up to 100 rounds, each idling 100 ms of simulated time and sleeping 50 ms of real time,
        // so that real background threads such as HTTP requests can finish; about 5 s of real time
        // in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppHost.idle(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // ------------------------------------------------------------------ job 7: crash report

    @Test
    public void crashRestartsTheLauncherWhichSendsTheReport() throws Exception {
        MainActivity main = launchMain();
        // Drains the starts from the launch, so the loop below only sees what the crash started.
        started(main);
        SecurityManager before = System.getSecurityManager();
        // The security manager turns a process exit into a SecurityException so the test JVM
        // survives; checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the app's process ends here");
            }
        });
        try {
            // The uncaught exception is thrown on a worker thread, which reaches the app's
            // handler.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("list thread broke");
            }, "worker");
            crash.start();
            crash.join();
        } finally {
            // The earlier security manager is put back even if the thread fails to start.
            System.setSecurityManager(before);
        }
        Intent restart = null;
        Intent i;
        // Every started intent is scanned, and the last one aimed at LauncherActivity is kept.
        while ((i = Shadows.shadowOf(main).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LauncherActivity.class.getName())) restart = i;
        }
        assertNotNull("launcher restarted", restart);
        // Starting the launcher with the restart intent makes it send the crash report to the HTTP
        // server's log.
        Robolectric.buildActivity(LauncherActivity.class, restart).setup();
        waitFor(() -> !http.logMessages().isEmpty());
        String report = http.logMessages().get(0);
        assertTrue(report, report.contains("java.lang.IllegalStateException: list thread broke"));
        // The report contains the exception line and a "__" line between newlines.
        assertTrue(report, report.contains("\n__\n"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void boundDeviceOutOfRangeShowsNoSignalAfterTheConnectTimeout() {
        bound(first);
        // The device is bound in the database but not in range, so the app tries to connect and
        // fails.
        Devices.drop(first);
        MainActivity main = launchMain();
        AppHost.idle(2000);
        View r = rowOf(main, SN1);
        assertEquals("Connecting…", text(r, R.id.loading_detail_text));
        // 30 s more covers the scan window, after which the row shows No signal, hides its
        // readings and the reload button shows.
        AppHost.idle(30000);   // the scan window
        r = rowOf(main, SN1);
        assertEquals(View.GONE, r.findViewById(R.id.sensor_layout).getVisibility());
        assertEquals("No signal", text(r, R.id.loading_detail_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.reload).getVisibility());
    }

    @Test
    public void renameIsOfferedForBoundDevicesOnlyAndCutAt16Characters() {
        bound(first);
        MainActivity main = launchMain();
        AppHost.idle(8000);
        // the unbound device shows no readings and offers no rename
        View unbound = rowOf(main, "UNO.02");
        // The unbound device shows the unbound part of its row, no rename and no readings.
        assertEquals(View.VISIBLE, unbound.findViewById(R.id.rlUnBind).getVisibility());
        assertEquals(View.GONE, unbound.findViewById(R.id.rename).getVisibility());
        assertEquals(View.GONE, unbound.findViewById(R.id.sensor_data1).getVisibility());
        rowOf(main, SN1).findViewById(R.id.rename).performClick();
        AlertDialog dialog = latestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText("Living room by the window");
        // The field keeps at most 16 characters: "Living room by the window" is cut to "Living
        // room by t".
        assertEquals("Living room by t", field.getText().toString());
        // Cancel keeps the old name
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(200);
        assertNotNull(rowOf(main, SN1));
        assertNull(storedName(SN1));
    }

    @Test
    public void storedSettingsAreAppliedAtStartAndAnUnknownUnitMeansCelsius() {
        bound(first);
        // 7 is no known unit, so the list shows Celsius and the stored value becomes 0; list mode
        // is applied from the start.
        prefs().edit().putInt("UNOnext_temp_unit", 7).putBoolean("is_list_mode", true).commit();
        MainActivity main = launchMain();
        AppHost.idle(8000);
        View r = rowOf(main, SN1);
        assertEquals("24.5°C", text(r, R.id.text_temp_list));
        assertEquals(View.GONE, r.findViewById(R.id.sensor_data1).getVisibility());
        assertEquals(0, prefs().getInt("UNOnext_temp_unit", -1));
    }

    @Test
    public void firmwareListSkipsMalformedEntriesAndIsKeptWhenTheServerFails() throws Exception {
        // Of the three entries written to pro.json, the list keeps two; the checks show which
        // fields of the kept ones are read as 0.
        java.io.File dir = java.nio.file.Files.createTempDirectory("fwlist").toFile();
        java.nio.file.Files.write(new java.io.File(dir, "pro.json").toPath(), ("{\"list\":["
                + "[\"next\", \"0.3.16\", \"BETA\"],"
                + "[\"lite\", \"0.2.05\", \"WIFI\", \"http://HOST/fw/a.bin\", \"0.2.00\", \"extra\"],"
                + "[\"lite\", \"0.3.05\", \"DEVICE\", \"http://HOST/fw/b.zip\"]]}").getBytes("UTF-8"));
        // The server is restarted with dataDir set so it serves the file above.
        http.stop();
        http = new HttpStandIn(first, second);
        http.dataDir = dir;
        http.start();
        MainActivity main = launchMain();
        waitFor(() -> FirmwareItem.items.size() == 2);
        assertEquals(0, FirmwareItem.items.get(0).deviceType);   // unknown type label
        assertEquals(0, FirmwareItem.items.get(1).minVersion);   // no minimum given
        assertEquals(2, FirmwareItem.items.get(1).deviceType);
        // with a list cached the next start does not ask again; a failed fetch keeps the list
        int asked = http.requests.size();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHost.idle(100);
        assertEquals(asked, http.requests.size());
        String listUrl = System.getProperty("firmware.list.url");
        // The list address is pointed at port 1 on the local host so the fetch fails; the old
        // address is put back afterwards.
        System.setProperty("firmware.list.url", "http://127.0.0.1:1/none.json");
        try {
            Thread fetch = new app.device.settings.FirmwareListThread();
            fetch.start();
            // The thread is run directly and given up to 5 s; the list must still hold the two
            // items from before.
            fetch.join(5000);
        } finally {
            System.setProperty("firmware.list.url", listUrl);
        }
        assertEquals(2, FirmwareItem.items.size());
    }
}
