/*
 * Drives the firmware update flows end to end against a local HTTP server that serves the update
 * files, plus helper classes for the DFU service, mcumgr and document picking. Two devices are
 * prepared per test, a Next and a Lite with separate addresses. bindAndOpen, openEngineeringMenu
 * and checkUpdate walk the UI to the flow under test. idleUntil then advances simulated time in
 * 100 ms steps and drains the main looper task by task, so that progress the update dialog shows
 * in between is recorded in progressSeen. The tests check the versions and images the device ends
 * with, the requests counted by type in its received list, and the dialog texts.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.FwDfuActivity;
import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import app.device.CommonUtils;
import app.device.settings.FirmwareItem;
import host.AppHost;
import host.DfuServiceStandIn;
import host.Devices;
import host.DocumentsStandIn;
import host.HttpStandIn;
import host.McuMgrDevice;
import host.SensorStandIn;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update: the online update from the settings screen (sensor chunks, Wi-Fi
 * module, Nordic DFU for a Next, mcumgr for a Lite), the engineering update from a file
 * (FwDfuActivity) and the engineering sensor update from a UNOSNR_v*.bin file.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * The final texts of the update dialog; failed() and the completion waits match against them.
     */
    static final String COMPLETED = "The firmware update completed.";
    static final String FAILED = "The firmware update failed.";

    /**
     * Fresh per test instance. The first address byte ends in 01 for the Next and 02 for the Lite;
     * only the installed one is in range.
     */
    final SensorStandIn next = new SensorStandIn("C0:FF:EE:0F:00:01", "UNOFN0000001");
    final SensorStandIn lite = new SensorStandIn("C0:FF:EE:0F:00:02", "UNOFL0000002");
    /**
     * Serves the update files for both devices; tests read http.files to compare bytes or replace
     * a file.
     */
    HttpStandIn http;
    /** Every value the update dialog's progress bar showed while idling in {@link #idleUntil}. */
    final Set<Integer> progressSeen = new TreeSet<>();
    /**
     * The update dialog's progress bar, set by checkUpdate; null until then, so idleUntil records
     * nothing before it.
     */
    ProgressBar watchedBar;

    @Before
    public void setUp() throws Exception {
        // These statics would otherwise carry one test's update items, dialog flag and pending
        // device into the next.
        FirmwareItem.items.clear();
        CommonUtils.dialogShown = false;
        FwDfuActivity.pendingDevice = null;
        // Started before the app launches, so the update check finds the server.
        http = new HttpStandIn(next, lite);
        http.start();
        AppHost.ensureBroker();
    }

    /**
     * Resets the same statics again, so a test that fails midway leaves nothing behind.
     */
    @After
    public void tearDown() {
        http.stop();
        Devices.reset();
        FirmwareItem.items.clear();
        CommonUtils.dialogShown = false;
        FwDfuActivity.pendingDevice = null;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void onlineUpdateOfANextRunsSensorWifiAndDfuInTurn() throws Exception {
        // Below the served Next package, so the red dot shows and all three stages run.
        next.firmwareVersion = SensorStandIn.ver(0, 3, 10);
        Activity da = bindAndOpen(next, false);
        assertEquals(View.VISIBLE, da.findViewById(R.id.ivRedDot).getVisibility());

        Dialog update = checkUpdate(da);
        // sensor image in chunks of type 8, then the Wi-Fi module {27}, then the Nordic DFU
        Intent[] dfu = new Intent[1];
        // The loop stores any started DFU intent in dfu[0] and also stops on failure, so a failed
        // sensor or Wi-Fi stage does not wait the full 150 s; assertNotNull below tells the two
        // outcomes apart.
        assertTrue(idleUntil(150_000, () -> (dfu[0] = DfuServiceStandIn.takeStart()) != null || failed(update)));
        assertArrayEquals(http.files.get("UNOSNR_v0.1.06.bin"), next.lastSensorImage);
        assertEquals(SensorStandIn.ver(0, 1, 6), next.sensorVersion);
        assertTrue(sent(next, 27));
        assertEquals(SensorStandIn.ver(0, 1, 20), next.wifiVersion);
        assertTrue(texts(update).toString(), texts(update).contains("Please wait…(3/3)"));
        // 40 and 60 must both have been on the bar at some point, which only the task-by-task
        // sampling in idleUntil can see.
        assertTrue(progressSeen.toString(), progressSeen.contains(40) && progressSeen.contains(60));
        // the DFU service is started for this device with the downloaded zip
        assertNotNull(dfu[0]);
        assertEquals(next.address, dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(http.files.get("UNON_v0.3.15.zip"), DfuServiceStandIn.zip(dfu[0]));
        // Completes the DFU run started by the app; the app must then report completion and leave
        // the bar at 100.
        DfuServiceStandIn.run(dfu[0]);
        assertTrue(idleUntil(30_000, () -> texts(update).contains(COMPLETED)));
        assertEquals(SensorStandIn.ver(0, 3, 15), next.firmwareVersion);
        assertEquals(100, watchedBar.getProgress());
    }

    @Test
    public void onlineUpdateOfALiteUploadsTheZipThroughMcumgr() throws Exception {
        lite.firmwareVersion = SensorStandIn.ver(0, 3, 1);
        Activity da = bindAndOpen(lite, false);
        Dialog update = checkUpdate(da);
        // upload of both images, confirm, reset (the device reboots), 40 s swap, version check
        assertTrue(idleUntil(70_000, () -> texts(update).contains(COMPLETED) || failed(update)));
        assertTrue(texts(update).toString(), texts(update).contains(COMPLETED));
        assertEquals(SensorStandIn.ver(0, 3, 5), lite.firmwareVersion);
        // Holds the Lite's mcumgr side to image slot 1 being active after the update.
        assertNotNull(McuMgrDevice.running(lite, 1));
        assertTrue(progressSeen.toString(), progressSeen.stream().anyMatch(p -> p > 0 && p < 100));
    }

    @Test
    public void checkUpdateSaysUpToDateWhenNoItemFitsTheDevice() {
        // Lite: firmware at the item's maximum (excluded), Wi-Fi below the item's minimum; the next
        // items' versions would fit, but not the series
        lite.firmwareVersion = SensorStandIn.ver(0, 3, 5);
        // Wi-Fi 0.1.19 is below the item's minimum, so no Wi-Fi update applies either.
        lite.wifiVersion = SensorStandIn.ver(0, 1, 19);
        lite.sensorVersion = SensorStandIn.ver(0, 1, 0);
        Activity da = bindAndOpen(lite, false);
        // The red dot stays hidden when no item fits.
        assertEquals(View.GONE, da.findViewById(R.id.ivRedDot).getVisibility());
        da.findViewById(R.id.setting_icon).performClick();
        AppHost.idle(3000);
        da.findViewById(R.id.btnCheckUpdate).performClick();
        AppHost.idle(300);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("The firmware is up to date."));
    }

    @Test
    public void engineeringUpdateFromAFileStartsTheDfuWithThatFile() throws Exception {
        next.firmwareVersion = SensorStandIn.ver(0, 3, 10);
        next.sensorVersion = SensorStandIn.ver(0, 1, 6);
        next.wifiVersion = SensorStandIn.ver(0, 1, 20);
        Activity da = openEngineeringMenu(next);
        Activity fw = openFirmwareFileScreen(da, 0);
        // The Next's served zip under a name matching the file screen's UNOR_v#.#.# rule.
        Uri file = DocumentsStandIn.put("UNOR_v0.3.15.zip", http.files.get("UNON_v0.3.15.zip"));
        pick(fw, file);
        Intent start = DfuServiceStandIn.takeStart();
        assertNotNull(start);
        assertEquals(next.address, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The DFU receives the picked document's URI itself.
        assertEquals(file, start.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Initializing the update…"));
        DfuServiceStandIn.run(start);
        AppHost.idle(500);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(texts(done).toString(), texts(done).contains(COMPLETED));
        // Confirming completion finishes the file screen with RESULT_OK.
        ok(done);
        assertTrue(fw.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(fw).getResultCode());
        assertEquals(SensorStandIn.ver(0, 3, 15), next.firmwareVersion);
    }

    @Test
    public void engineeringLiteUpdateFromAFileReportsCompletionOnce() throws Exception {
        lite.firmwareVersion = SensorStandIn.ver(0, 3, 5);
        lite.wifiVersion = SensorStandIn.ver(0, 2, 5);
        Activity da = openEngineeringMenu(lite);
        Activity fw = openFirmwareFileScreen(da, 0);
        pick(fw, DocumentsStandIn.putStreamed("UNOL_v0.3.06_b01.zip", liteZip("v0.3.06")));   // a provider that streams it
        // Dialogs shown before the pick are skipped, so the count covers only this update.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.idle(60_000);
        int completed = 0;
        // The check runs over every dialog shown in the 60 s, so a second completion dialog
        // anywhere in that time makes the count 2.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            if (texts(d).contains(COMPLETED)) completed++;
        }
        // Exactly one completion dialog must appear.
        assertEquals(1, completed);
        assertEquals(SensorStandIn.ver(0, 3, 6), lite.firmwareVersion);
    }

    @Test
    public void engineeringSensorUpdateSendsTheUnosnrFileInChunks() throws Exception {
        next.sensorVersion = SensorStandIn.ver(0, 1, 6);
        next.wifiVersion = SensorStandIn.ver(0, 1, 20);
        Activity da = openEngineeringMenu(next);
        openSensorFileDialog(da);
        // 930 bytes whose header text carries the version.
        byte[] image = sensorImage("v0.1.07");
        Shadows.shadowOf(da).receiveResult(pickRequest(da), Activity.RESULT_OK,
                new Intent().setData(DocumentsStandIn.put("UNOSNR_v0_1_07.bin", image)));
        AppHost.idle(300);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Shortly after the pick, the dialog already shows all 930 bytes counted, in the form
        // 930/930.
        assertTrue(texts(progress).toString(), texts(progress).contains(image.length + "/" + image.length));
        // After 6 s the dialog must be closed, the device must hold the whole image and report
        // version 0.1.7.
        AppHost.idle(6000);
        assertFalse(progress.isShowing());
        assertArrayEquals(image, next.lastSensorImage);
        assertEquals(SensorStandIn.ver(0, 1, 7), next.sensorVersion);
        RecyclerView menu = da.findViewById(R.id.list);
        // The version row is at the top of the menu, which may be scrolled away after tapMenuItem.
        menu.scrollToPosition(0);
        AppHost.idle(300);
        assertTrue(AppHost.visibleTexts(menu).contains("Sensor version 0.1.07"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void wrongFileNamesAreRefused() throws Exception {
        next.sensorVersion = SensorStandIn.ver(0, 1, 6);
        next.wifiVersion = SensorStandIn.ver(0, 1, 20);
        Activity da = openEngineeringMenu(next);
        // the file screen wants UNOR_v#.#.#.zip
        Activity fw = openFirmwareFileScreen(da, 0);
        // No "v" before the version, so the name fails the UNOR_v#.#.#.zip rule.
        pick(fw, DocumentsStandIn.put("UNOR_0.3.15.zip", http.files.get("UNON_v0.3.15.zip")));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(texts(refused).toString(), texts(refused).contains("Wrong file name.\nUNOR_0.3.15.zip"));
        ok(refused);
        // A refused file finishes the screen with RESULT_CANCELED, and no DFU is started.
        assertTrue(fw.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(fw).getResultCode());
        assertNull(DfuServiceStandIn.takeStart());
        // the sensor update wants UNOSNR_v#_#_#.bin
        openSensorFileDialog(da);
        // A new document request, made by the second openSensorFileDialog.
        Shadows.shadowOf(da).receiveResult(pickRequest(da), Activity.RESULT_OK,
                new Intent().setData(DocumentsStandIn.put("UNOSNR_v0.1.07.bin", sensorImage("v0.1.07"))));
        AppHost.idle(1000);
        refused = ShadowDialog.getLatestDialog();
        // Dots instead of underscores break the UNOSNR_v#_#_# rule, and the message shows the
        // prefix that matched against the name given.
        assertTrue(texts(refused).toString(), texts(refused).contains("Wrong file name.\nUNOSNR_ != UNOSNR_v0.1.07.bin"));
        // No type-8 chunk went out.
        assertFalse(sent(next, 8));
    }

    @Test
    public void wifiModuleUpdateNeedsWifiAndRetriesOnce() {
        next.sensorVersion = SensorStandIn.ver(0, 1, 6);
        next.wifiConnected = false;
        Activity da = bindAndOpen(next, false);
        Dialog update = checkUpdate(da);
        // Without Wi-Fi, the update stops with this message before sending the module request
        // (type 27).
        assertTrue(idleUntil(5000, () -> texts(update).toString().contains("A firmware update needs a Wi-Fi connection.")));
        update.findViewById(R.id.btnCancel).performClick();
        assertFalse(sent(next, 27));
        // on Wi-Fi without the cloud the module cannot update: one retry after 50 s, then give up
        next.wifiConnected = true;
        // Wi-Fi is up but the device cannot reach the broker, so the module update cannot
        // complete.
        next.brokerReachable = false;
        da.findViewById(R.id.toolbar_back_icon).performClick();
        // Back to the device screen; the 6 s let it settle before the next check.
        AppHost.idle(6000);
        Dialog retry = checkUpdate(da);
        // 110 s covers the first attempt, the 50 s wait and the retry.
        assertTrue(idleUntil(110_000, () -> texts(retry).contains("Poor Wi-Fi connection.")));
        assertEquals(View.VISIBLE, retry.findViewById(R.id.btnCancel).getVisibility());
        // Two type-27 requests, the first try and one retry, while the Wi-Fi version is still
        // 0.1.19.
        assertEquals(2, count(next, 27));
        assertEquals(SensorStandIn.ver(0, 1, 19), next.wifiVersion);
    }

    @Test
    public void aDfuErrorFailsTheUpdate() throws Exception {
        next.firmwareVersion = SensorStandIn.ver(0, 3, 10);
        next.sensorVersion = SensorStandIn.ver(0, 1, 6);
        next.wifiVersion = SensorStandIn.ver(0, 1, 20);
        Activity da = bindAndOpen(next, false);
        Dialog update = checkUpdate(da);
        Intent[] dfu = new Intent[1];
        // Sensor and Wi-Fi are already current, so the update goes straight to the DFU stage.
        assertTrue(idleUntil(10_000, () -> (dfu[0] = DfuServiceStandIn.takeStart()) != null));
        // Reports a disconnect for this device's address while the DFU runs.
        DfuServiceStandIn.error(next.address, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        AppHost.idle(300);
        assertTrue(texts(update).toString(), failed(update));
        update.findViewById(R.id.btnCancel).performClick();
        AppHost.idle(300);
        assertFalse(update.isShowing());
        // The firmware version is unchanged after the error.
        assertEquals(SensorStandIn.ver(0, 3, 10), next.firmwareVersion);
    }

    @Test
    public void aBrokenLitePackageFailsTheUpdate() {
        lite.firmwareVersion = SensorStandIn.ver(0, 3, 1);
        // Replaces the served Lite package with bytes that are not a zip.
        http.files.put("UNOL_v0.3.05_b01.zip", "not a zip".getBytes());
        Activity da = bindAndOpen(lite, false);
        Dialog update = checkUpdate(da);
        // The update fails within 10 s, no mcumgr run for slot 0 has started, and the version is
        // unchanged.
        assertTrue(idleUntil(10_000, () -> failed(update)));
        assertNull(McuMgrDevice.running(lite, 0));
        assertEquals(SensorStandIn.ver(0, 3, 1), lite.firmwareVersion);
    }

    // ------------------------------------------------------------------ helpers

    /** Launches the app with d in range, binds d through its bind screen and returns the device screen. */
    Activity bindAndOpen(SensorStandIn d, boolean engineering) {
        // Installs d before launch, so the device list's first row is d.
        Devices.install(d);
        Activity main = AppHost.launch();
        AppHost.idle(3000);
        // Five taps on the list title turn engineering mode on; its confirmation dialog is
        // accepted.
        if (engineering) {
            for (int i = 0; i < 5; i++) {
                main.findViewById(R.id.tv_device_list).performClick();
            }
            ok(ShadowDialog.getLatestDialog());
        }
        RecyclerView list = main.findViewById(R.id.device_list);
        list.getChildAt(0).performClick();
        AppHost.idle(500);
        Activity da = AppHost.follow(main);
        AppHost.idle(3000);
        da.findViewById(R.id.bind_button).performClick();
        AppHost.idle(6000);
        // Fails early when binding did not go through, before the caller's flow starts.
        assertTrue(d.bound);
        return da;
    }

    /** Engineering mode on (5 taps on the list title), bind, then the sensor screen's engineering icon. */
    Activity openEngineeringMenu(SensorStandIn d) {
        // Engineering mode must be on before binding, because the eng icon is used right after.
        Activity da = bindAndOpen(d, true);
        da.findViewById(R.id.eng_icon).performClick();
        AppHost.idle(1000);
        return da;
    }

    /** Taps the engineering menu item with this label (scrolling the list to it). */
    static void tapMenuItem(Activity da, String label) {
        // A RecyclerView only binds holders for rows on screen, so each position is scrolled into
        // view before its holder is looked up.
        RecyclerView list = da.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle(100);
            // findViewHolderForAdapterPosition returns null for a row not laid out yet; such a row
            // is skipped.
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && AppHost.visibleTexts(h.itemView).contains(label)) {
                h.itemView.performClick();
                AppHost.idle(300);
                return;
            }
        }
        // Reached only when no row shows the label.
        throw new AssertionError("no menu item " + label);
    }

    /** Menu "Firmware update" -> confirm -> model row -> file dialog OK: the file screen, which asked for a document. */
    static Activity openFirmwareFileScreen(Activity da, int modelRow) {
        // Menu item, confirm dialog, model picker, then the file dialog's OK, which opens
        // FwDfuActivity.
        tapMenuItem(da, "Firmware update");
        ok(ShadowDialog.getLatestDialog());
        ListView models = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.select_dialog_listview);
        // modelRow serves as both the position and the item id.
        models.performItemClick(models.getChildAt(modelRow), modelRow, modelRow);
        AppHost.idle(300);
        ok(ShadowDialog.getLatestDialog());
        // Gets the activity that da started; it must be the firmware file screen.
        Activity fw = AppHost.follow(da);
        assertTrue(fw instanceof FwDfuActivity);
        return fw;
    }

    /** Menu "Sensor firmware update" -> confirm -> file dialog OK. */
    static Dialog openSensorFileDialog(Activity da) {
        // Checks that the file dialog names the expected UNOSNR_v pattern before accepting it.
        tapMenuItem(da, "Sensor firmware update");
        ok(ShadowDialog.getLatestDialog());
        Dialog files = ShadowDialog.getLatestDialog();
        assertTrue(texts(files).toString(), texts(files).toString().contains("UNOSNR_v******.bin"));
        ok(files);
        return files;
    }

    /** The document request the activity made: a chooser of ACTION_OPEN_DOCUMENT. */
    static Intent pickRequest(Activity a) {
        // Takes the next started-for-result request from the activity's queue, so each call reads
        // a new request.
        ShadowActivity.IntentForResult r = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        Intent target = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, target.getAction());
        // The chooser intent itself is returned, since the activity receives results for that
        // intent rather than for the inner ACTION_OPEN_DOCUMENT.
        return r.intent;
    }

    /** The user picks this document, as the system returns it. */
    static void pick(Activity a, Uri document) {
        // The result carries the document URI as its data, the way a document picker returns it.
        Shadows.shadowOf(a).receiveResult(pickRequest(a), Activity.RESULT_OK, new Intent().setData(document));
        AppHost.idle(300);
    }

    /** A sensor image that carries its version. */
    static byte[] sensorImage(String version) {
        // The header "UNO sensor firmware v0.1.07\n" is 28 bytes, so bytes 28 to 929 are filler
        // (byte)(i·7); index 28 gives (byte)196 = -60.
        byte[] b = new byte[930];
        byte[] h = ("UNO sensor firmware " + version + "\n").getBytes();
        System.arraycopy(h, 0, b, 0, h.length);
        // Filler keeps the image from being uniform, so a wrong chunk order or offset changes the
        // bytes the device stores.
        for (int i = h.length; i < b.length; i++) b[i] = (byte) (i * 7);
        return b;
    }

    /** A Lite package: the served one with its version text replaced. */
    byte[] liteZip(String version) throws java.io.IOException {
        // Rebuilds the served Lite zip, keeping every entry name, with version text "v0.3.05"
        // replaced in each entry's contents.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(http.files.get("UNOL_v0.3.05_b01.zip")));
             java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                // ISO-8859-1 maps each byte to one char and back, so all bytes but the replaced
                // text survive the round trip.
                String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).replace("v0.3.05", version);
                zip.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
                zip.write(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Settings -> "Check for firmware update" -> OK: the update dialog. */
    Dialog checkUpdate(Activity da) {
        // Settings, check button, then OK on the prompt; the update dialog is the newest dialog.
        da.findViewById(R.id.setting_icon).performClick();
        AppHost.idle(3000);
        da.findViewById(R.id.btnCheckUpdate).performClick();
        AppHost.idle(300);
        ok(ShadowDialog.getLatestDialog());
        Dialog update = ShadowDialog.getLatestDialog();
        // Set here so idleUntil samples this dialog's bar.
        watchedBar = update.findViewById(R.id.pbProgress);
        return update;
    }

    /**
     * Idles in 100 ms steps up to maxMs until done; after each main-looper task that background
     * threads posted, records the update dialog's progress.
     */
    boolean idleUntil(long maxMs, BooleanSupplier done) {
        // Returns false when done is still false after maxMs/100 steps, e.g. 1500 steps for
        // 150_000.
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (long t = 0; t < maxMs; t += 100) {
            // Advances the simulated clock 100 ms, so the app's delayed tasks and timeouts come
            // due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            try {
                // A short real pause lets background threads run and post their results to the
                // main looper.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Runs queued tasks one at a time and reads the bar before each, so a value that a
            // later task overwrites within the same step is still recorded.
            while (true) {
                // Samples only while the bar is visible.
                if (watchedBar != null && watchedBar.getVisibility() == View.VISIBLE) {
                    progressSeen.add(watchedBar.getProgress());
                }
                if (main.isIdle()) break;
                main.runOneTask();
            }
            if (done.getAsBoolean()) {
                return true;
            }
        }
        // maxMs ran out.
        return false;
    }

    /**
     * True when the update dialog shows the failure text.
     */
    static boolean failed(Dialog d) {
        return texts(d).contains(FAILED);
    }

    /**
     * Every visible text in the dialog's window.
     */
    static List<String> texts(Dialog d) {
        return AppHost.visibleTexts(d.getWindow().getDecorView());
    }

    static void ok(Dialog d) {
        // android.R.id.button1 is the positive button of an AlertDialog.
        d.findViewById(android.R.id.button1).performClick();
        AppHost.idle(300);
    }

    /** True when a request of this type reached the device. */
    static boolean sent(SensorStandIn d, int type) {
        // True when at least one received request has this type as its first byte.
        return count(d, type) > 0;
    }

    /** How many requests of this type reached the device. */
    static int count(SensorStandIn d, int type) {
        int n = 0;
        // The device's received list is read under the device object's lock.
        synchronized (d) {
            for (byte[] r : d.received) {
                // & 0xFF compares the first byte unsigned, so types from 128 to 255 also match.
                if ((r[0] & 0xFF) == type) n++;
            }
        }
        return n;
    }
}
