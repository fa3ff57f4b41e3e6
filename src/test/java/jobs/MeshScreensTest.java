/*
 * Robolectric tests that drive the app's mesh screens as a user would, from scanning and pairing a
 * node through group changes, resets, saving and loading networks and importing them. Each test
 * installs SensorStandIn devices with Devices.install and opens the screens through MeshSteps and
 * AppHost. It advances simulated time with AppHost.idle, since pairing, polling and resets run on
 * timers. It then checks the screen (node rows, dialog texts, icons) and each device's mesh state
 * (provisioned, bindings, subscriptions, publications, received frames) against the network held
 * in MeshHelper.meshManager. setUp clears MeshSteps' statics and builds fresh devices, and
 * tearDown calls Devices.reset, so tests share no devices.
 */
package jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.mesh.ble.MeshHelper;
import host.AppHost;
import host.Devices;
import host.DocumentsStandIn;
import host.HttpStandIn;
import host.MeshStandIn;
import host.SensorStandIn;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import no.nordicsemi.android.mesh.Group;

/** The mesh screens, from the main list's menu "Mesh". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeshScreensTest {
    /**
     * LITE, LITE2 and FOREIGN are the serials passed to MeshStandIn.liteWifi; REPEATER is the
     * label the repeater shows in the scan and node lists, not the serial passed to
     * MeshStandIn.repeater in setUp.
     */
    static final String LITE = "UNOML0000001", LITE2 = "UNOML0000002", FOREIGN = "UNOML0000003", REPEATER = "Repeater4D04";
    SensorStandIn lite, lite2, foreign, repeater;

    @Before
    public void setUp() {
        // Statics are cleared before any device is built, so nothing left in MeshSteps by an
        // earlier test in the same JVM reaches this one.
        MeshSteps.resetStatics();
        lite = MeshStandIn.liteWifi("C0:FF:EE:00:4D:01", LITE);
        lite2 = MeshStandIn.liteWifi("C0:FF:EE:00:4D:02", LITE2);
        foreign = MeshStandIn.liteWifi("C0:FF:EE:00:4D:03", FOREIGN);
        repeater = MeshStandIn.repeater("C0:FF:EE:00:4D:04", "UNOMR0000004");
        // Only the three Lite devices get the 500 ms bind press delay; the repeater is added
        // without pairing, as nodeListMakesAGroupForEachNode shows.
        for (SensorStandIn s : new SensorStandIn[]{lite, lite2, foreign}) s.bindPressDelayMs = 500;
    }

    @After
    public void tearDown() {
        // Removes the installed devices so the next test's setUp starts from none.
        Devices.reset();
    }

    /**
     * Names of all groups in the app's current mesh network, in getGroups order; an empty list
     * right after a network reset.
     */
    static List<String> groups() {
        List<String> names = new ArrayList<>();
        for (Group g : MeshHelper.meshManager.getMeshNetwork().getGroups()) names.add(g.getName());
        return names;
    }

    /**
     * Callers only pass names of groups the test has just seen created, such as UNO_MESH_GROUP or
     * a node's serial.
     */
    static int groupAddress(String name) {
        return MeshHelper.findGroupByName(name).getAddress();
    }

    /** Whether the device got a UART frame of this type (byte 0), the option (byte 2) too when given. */
    static boolean received(SensorStandIn device, int type, int... option) {
        // A frame matches when byte 0 equals type and, if an option is given, the frame is longer
        // than two bytes and byte 2 equals the first option; e.g. received(lite, 0x27, 4) needs a
        // frame {0x27, any, 4, ...}. Further option values are not checked.
        for (byte[] r : device.received) {
            if (r[0] == type && (option.length == 0 || (r.length > 2 && r[2] == option[0]))) return true;
        }
        return false;
    }

    /** Back to the main list and into the mesh screen again. */
    static Activity reopen(Activity manage, Activity main) {
        // Back closes the mesh screen and resume brings the main list to the front; the menu then
        // builds a new mesh screen, which is when per-node groups appear and engineering mode
        // takes effect.
        manage.onBackPressed();
        AppHost.resume(main);
        return MeshSteps.menuMesh(main);
    }

    /** The node menu's connection test: the connect screen, then the node info screen. */
    static Activity nodeInfo(Activity manage, String serial) {
        // The connection test opens a connect screen first; the helper waits up to 30 s for it to
        // finish, follows to the screen it started and gives that 1.5 s to load before returning
        // it.
        MeshSteps.tapNode(manage, serial);
        MeshSteps.choose(manage.getString(R.string.mesh_connection_test));
        Activity add = AppHost.open(manage);
        MeshSteps.waitFinished(add, 30000);
        Activity info = AppHost.follow(add);
        AppHost.idle(1500);
        return info;
    }

    @Test
    public void scanPairAndProvisionANode() {
        // FOREIGN is made to belong to another network before the scan, so the scan marks it with
        // the not-mine icon.
        foreign.mesh.joinForeign();
        Devices.install(lite, foreign, repeater);
        Activity manage = MeshSteps.openMesh();
        Dialog scan = MeshSteps.scan(manage);
        assertEquals(R.drawable.ic_mesh_free, MeshSteps.scanIcon(scan, LITE));
        assertEquals(R.drawable.ic_mesh_free, MeshSteps.scanIcon(scan, REPEATER));
        assertEquals(R.drawable.ic_mesh_not_my, MeshSteps.scanIcon(scan, FOREIGN));

        // Picking a row opens the add screen, which first asks for the bind button before
        // pairAndWait does the rest.
        MeshSteps.pick(scan, LITE);
        Activity add = AppHost.open(manage);
        AppHost.idle(500);
        assertTrue(MeshSteps.texts(add).contains(add.getString(R.string.press_the_bind_button_to_start)));
        MeshSteps.pairAndWait(add);
        // The mesh screen is resumed so its node list reloads after the add screen has closed.
        AppHost.resume(manage);

        assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
        assertTrue(lite.bound);
        assertTrue(lite.mesh.provisioned());
        // Mesh state keys are "address/modelId", and element i of the node sits at base + i, so
        // base + 1 is the node's second element.
        int base = lite.mesh.unicastAddress, group = groupAddress("UNO_MESH_GROUP");
        assertEquals(22, lite.mesh.bindings.size());   // every model but the configuration server
        assertEquals(Set.of(group), lite.mesh.subscriptions.get(base + "/" + MeshStandIn.SENSOR_CLIENT));
        // Only elements 1, 4 and 6 publish model 4352, which is 0x1100, the id the engineering
        // dump prints as Pubs(0x1100).
        assertEquals(Set.of(base + 1 + "/4352", base + 4 + "/4352", base + 6 + "/4352"), lite.mesh.publications.keySet());
        List<Integer> steps = new ArrayList<>();   // the publish period of each of those elements
        // The publish periods are read from the app's own copy of the node in its network, not
        // from the device.
        for (int e : new int[]{1, 4, 6}) {
            steps.add(MeshHelper.getElementAt(MeshHelper.findNode(LITE), e).getMeshModels().get(4352).getPublicationSettings().getPublicationSteps());
        }
        // Each of the three elements gets its own period: 11, 13 and 15 steps.
        assertEquals(List.of(11, 13, 15), steps);
        assertTrue(lite.mesh.opcodes.contains(0x8231));   // the sensor get that checked the key

        // A second scan after provisioning shows the same device with the own-network icon.
        scan = MeshSteps.scan(manage);
        assertEquals(R.drawable.ic_mesh_my, MeshSteps.scanIcon(scan, LITE));
    }

    @Test
    public void nodeListMakesAGroupForEachNode() {
        Devices.install(lite, repeater);
        Activity main = AppHost.launch();
        Activity manage = MeshSteps.menuMesh(main);
        MeshSteps.addNode(manage, LITE);
        MeshSteps.addNode(manage, REPEATER);   // a Repeater needs no pairing
        assertEquals(List.of(LITE, REPEATER), MeshSteps.nodeRows(manage));
        // Right after adding, only the default group exists; adding nodes alone does not make
        // their groups.
        assertEquals(List.of("UNO_MESH_GROUP"), groups());

        // Reopening the screen adds a group named after the Lite node and none for the Repeater,
        // so the group list grows from one name to two.
        manage = reopen(manage, main);
        assertEquals(List.of(LITE, REPEATER), MeshSteps.nodeRows(manage));
        assertEquals(List.of("UNO_MESH_GROUP", LITE), groups());
    }

    @Test
    public void resetNetworkEmptiesTheList() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        // The first network key is kept as text to prove the reset makes a new key, not just an
        // empty node list.
        String key = MeshHelper.meshManager.getMeshNetwork().getNetKeys().get(0).toString();
        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_reset_network));
        assertEquals(manage.getString(R.string.mesh_warning_override), MeshSteps.message(MeshSteps.latestDialog()));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        // 600 ms gives the confirmed reset time to finish before the list is read.
        AppHost.idle(600);
        assertEquals(List.of(), MeshSteps.nodeRows(manage));
        assertEquals(List.of(), groups());
        assertNotEquals(key, MeshHelper.meshManager.getMeshNetwork().getNetKeys().get(0).toString());
    }

    @Test
    public void saveNetworkToASlotAndLoadItBack() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        // The export is taken before saving so the later load can be checked byte for byte against
        // it.
        String saved = MeshHelper.meshManager.exportMeshNetwork();
        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_switch_network));
        MeshSteps.choose(manage.getString(R.string.mesh_save_record));
        // The save dialog offers five slots; "記錄 2" is the one at index 1, which the load list
        // later shows filled.
        assertEquals(5, MeshSteps.items(MeshSteps.latestDialog()).size());
        MeshSteps.choose("記錄 2");

        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_reset_network));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(600);
        assertEquals(List.of(), MeshSteps.nodeRows(manage));

        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_switch_network));
        MeshSteps.choose(manage.getString(R.string.mesh_load_record));
        // In the load list an empty slot's label contains "---": index 0 was never saved, index 1
        // holds the network just saved.
        List<String> slots = MeshSteps.items(MeshSteps.latestDialog());
        assertTrue(slots.get(0).contains("---"));
        assertFalse(slots.get(1).contains("---"));
        MeshSteps.choose("記錄 2");
        AppHost.idle(600);
        assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
        assertEquals(saved, MeshHelper.meshManager.exportMeshNetwork());

        // An empty slot has no JSON: the import throws and the network stays as it was.
        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_switch_network));
        MeshSteps.choose(manage.getString(R.string.mesh_load_record));
        MeshSteps.choose("記錄 3");
        AppHost.idle(600);
        assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
    }

    @Test
    public void networkDumpInEngineeringMode() {
        Devices.install(lite);
        Activity main = AppHost.launch();
        Activity manage = MeshSteps.menuMesh(main);
        MeshSteps.addNode(manage, LITE);
        // The latest dialog is remembered so the title tap can be shown to open none outside
        // engineering mode.
        Dialog before = MeshSteps.latestDialog();
        manage.findViewById(R.id.tvTitle).performClick();
        assertSame(before, MeshSteps.latestDialog());   // nothing outside engineering mode

        manage = reopen(manage, main);
        // The first reopen brings the main list forward; five taps on its title turn on
        // engineering mode, and the second reopen builds a mesh screen that uses it.
        for (int i = 0; i < 5; i++) main.findViewById(R.id.tv_device_list).performClick();
        manage = reopen(manage, main);
        manage.findViewById(R.id.tvTitle).performClick();
        String dump = MeshSteps.message(MeshSteps.latestDialog());
        // The dump gives the node at address 2 subscribed to c000 and publishing three times to
        // c000, once for each of elements 1, 4 and 6, with 11 elements.
        assertTrue(dump, dump.contains(LITE + " addr:2\n    Subscribe: [c000, ]\n    Pubs(0x1100):c000, c000, c000, \n    Elements.size = 11"));
        // c000 is the default group and c001 the Lite node's own group, made by the reopen.
        assertTrue(dump, dump.contains("Groups:\nUNO_MESH_GROUP:c000\n" + LITE + ":c001\n"));
        assertTrue(dump, dump.endsWith(MeshHelper.meshManager.exportMeshNetwork()));
    }

    @Test
    public void deleteNodeFromTheNodeMenu() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        // Tapping a node row opens a two-item menu: delete, then connection test.
        MeshSteps.tapNode(manage, LITE);
        assertEquals(List.of(manage.getString(R.string.mesh_delete_node), manage.getString(R.string.mesh_connection_test)),
                MeshSteps.items(MeshSteps.latestDialog()));
        MeshSteps.choose(manage.getString(R.string.mesh_delete_node));
        assertEquals(manage.getString(R.string.mesh_reset_node) + " " + LITE + "?", MeshSteps.message(MeshSteps.latestDialog()));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        // The node reset runs on the connect screen, which is given up to 30 s to finish before
        // the list is checked.
        Activity add = AppHost.open(manage);
        MeshSteps.waitFinished(add, 30000);
        AppHost.resume(manage);
        assertEquals(List.of(), MeshSteps.nodeRows(manage));
        assertFalse(lite.mesh.provisioned());
        assertTrue(lite.mesh.opcodes.contains(0x8049));   // Config Node Reset
        assertTrue(received(lite, 0x27, 4));            // and the UNO's own mesh reset
    }

    @Test
    public void connectionTestOpensNodeInfoWithSerialAndAqi() {
        // An AQI of 120 must show the red icon; the value is set before install so the first read
        // sees it.
        lite.aqi = 120;
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        Activity info = nodeInfo(manage, LITE);
        assertTrue(info instanceof MeshNodeInfoActivity);
        assertEquals(LITE, ((TextView) info.findViewById(R.id.tvSN)).getText().toString());
        assertEquals(List.of(LITE), MeshSteps.nodeRows(info));
        ImageView aqi = info.findViewById(R.id.ivAqi);
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.aqi_red, Shadows.shadowOf(aqi.getDrawable()).getCreatedFromResId());

        lite.aqi = 40;   // polled again every 10 s
        AppHost.idle(10000);
        assertEquals(R.drawable.aqi_green, Shadows.shadowOf(aqi.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nodeInfoConnectionTestRounds() {
        Devices.install(lite, lite2);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        MeshSteps.addNode(manage, LITE2);
        Activity info = nodeInfo(manage, LITE);
        // The test menu starts the rounds at once and shows the please-wait text while they run.
        info.findViewById(R.id.btnTestMenu).performClick();
        assertTrue(MeshSteps.texts(info).contains(info.getString(R.string.please_wait)));
        // lite2's log is cleared so only messages from the rounds are counted.
        lite2.mesh.received.clear();
        // 34 s of simulated time is enough for every round to finish; the result reads 20/20 and
        // lite2 has received 10 messages.
        AppHost.idle(34000);
        TextView result = info.findViewById(R.id.tvTestResult);
        assertEquals(info.getString(R.string.mesh_connection_test) + ": 20/20", result.getText().toString());
        assertEquals(10, lite2.mesh.received.size());   // one sensor get a round, relayed by the proxy
    }

    @Test
    public void connectionTestNeedsASecondNode() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        Activity info = nodeInfo(manage, LITE);
        info.findViewById(R.id.btnTestMenu).performClick();
        assertEquals(info.getString(R.string.mesh_error_onemore), MeshSteps.message(MeshSteps.latestDialog()));
        assertTrue(MeshSteps.texts(info).contains(info.getString(R.string.mesh_add_to_group)));
    }

    @Test
    public void nodeInfoAddsAnotherNode() {
        Devices.install(lite, lite2);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        Activity info = nodeInfo(manage, LITE);
        // The screen was not reopened, so only the default group exists and is listed; the
        // positive button is the add-node choice.
        info.findViewById(R.id.btnAddGroup).performClick();
        assertEquals(List.of("UNO_MESH_GROUP"), MeshSteps.items(MeshSteps.latestDialog()));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);   // "Add node": the scan dialog
        // 5 s lets the scan dialog fill before LITE2 is picked from it.
        AppHost.idle(5000);
        Dialog scan = MeshSteps.latestDialog();
        MeshSteps.pick(scan, LITE2);
        Activity add = AppHost.open(info);
        MeshSteps.pairAndWait(add);
        AppHost.resume(info);
        assertEquals(List.of(LITE, LITE2), MeshSteps.nodeRows(info));
        assertTrue(lite2.mesh.provisioned());
        // Adding LITE2 from LITE's info screen both makes LITE2's group and subscribes LITE's
        // sensor client to it, next to the default group.
        assertEquals(Set.of(groupAddress("UNO_MESH_GROUP"), groupAddress(LITE2)),
                lite.mesh.subscriptions.get(lite.mesh.unicastAddress + "/" + MeshStandIn.SENSOR_CLIENT));
    }

    @Test
    public void nodeInfoAddsToAGroupAndResetsTheNodes() {
        Devices.install(lite, lite2, repeater);
        Activity main = AppHost.launch();
        Activity manage = MeshSteps.menuMesh(main);
        MeshSteps.addNode(manage, LITE);
        MeshSteps.addNode(manage, LITE2);
        MeshSteps.addNode(manage, REPEATER);
        // Reopening makes the per-node groups, so the info screen's group dialog can list LITE2's
        // group; it leaves out LITE's own.
        manage = reopen(manage, main);
        Activity info = nodeInfo(manage, LITE);

        info.findViewById(R.id.btnAddGroup).performClick();
        assertEquals(List.of("UNO_MESH_GROUP", LITE2), MeshSteps.items(MeshSteps.latestDialog()));
        MeshSteps.choose(LITE2);
        assertTrue(lite.mesh.subscriptions.get(lite.mesh.unicastAddress + "/" + MeshStandIn.SENSOR_CLIENT).contains(groupAddress(LITE2)));

        info.findViewById(R.id.btnResetNode).performClick();
        assertEquals(info.getString(R.string.mesh_reset_node) + " " + LITE + "?", MeshSteps.message(MeshSteps.latestDialog()));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        // 14 s covers the last step of the reset chain, the screen closing 3 s after its own reset
        // at 10 s, so at 13 s.
        AppHost.idle(14000);
        // Each subscribed group but its own names a node (UNO_MESH_GROUP at 1 s names none).
        assertFalse(lite2.mesh.provisioned());      // at 4 s: the node whose group it joined
        assertFalse(repeater.mesh.provisioned());   // at 7 s: the repeaters
        assertFalse(lite.mesh.provisioned());       // at 10 s: this node
        assertEquals(List.of(), groups());          // at 12 s
        assertTrue(info.isFinishing());             // 3 s after its own reset
        AppHost.resume(manage);
        assertEquals(List.of(), MeshSteps.nodeRows(manage));
    }

    @Test
    public void foreignProxyIsResetBeforeProvisioning() {
        // Picking a node of another network shows a warning; confirming sends it the reset frame
        // first and then provisions it with this network's key.
        foreign.mesh.joinForeign();
        Devices.install(foreign);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.pick(MeshSteps.scan(manage), FOREIGN);
        assertEquals(manage.getString(R.string.mesh_cannot_select), MeshSteps.message(MeshSteps.latestDialog()));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        Activity add = AppHost.open(manage);
        MeshSteps.pairAndWait(add);
        AppHost.resume(manage);
        assertTrue(received(foreign, 0x27, 4));
        assertTrue(foreign.mesh.provisioned());
        // The device ends up holding the app's first network key, so it has left its old network.
        assertArrayEquals(MeshHelper.meshManager.getMeshNetwork().getNetKeys().get(0).getKey(), foreign.mesh.netKey);
        assertEquals(List.of(FOREIGN), MeshSteps.nodeRows(manage));
    }

    @Test
    public void cancelPairingLeavesTheDeviceAlone() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.pick(MeshSteps.scan(manage), LITE);
        Activity add = AppHost.open(manage);
        AppHost.idle(500);
        // Cancel is pressed 500 ms after the add screen opens, while it still waits for the bind
        // button.
        add.findViewById(R.id.btnCancelBind).performClick();
        AppHost.idle(500);
        assertTrue(add.isFinishing());
        // Cancelling sends the device a frame of type 0x0A.
        assertTrue(received(lite, 0x0A));
        AppHost.resume(manage);
        // 5 s more shows that no pairing goes on in the background after the cancel.
        AppHost.idle(5000);
        assertFalse(lite.bound);
        assertFalse(lite.mesh.provisioned());
        assertEquals(List.of(), MeshSteps.nodeRows(manage));
    }

    @Test
    public void repeaterGoneAfterTheScanTimesOut() {
        Devices.install(repeater);
        Activity manage = MeshSteps.openMesh();
        Dialog scan = MeshSteps.scan(manage);
        // The repeater is dropped after the scan listed it, so the pick targets a device that no
        // longer answers.
        Devices.drop(repeater);
        MeshSteps.pick(scan, REPEATER);
        Activity add = AppHost.open(manage);
        // 61 s of simulated time reaches the add screen's timeout; its error button then closes
        // the screen.
        AppHost.idle(61000);
        assertEquals(add.getString(R.string.mesh_timeout), ((TextView) add.findViewById(R.id.tvError)).getText().toString());
        add.findViewById(R.id.btnError).performClick();
        assertTrue(add.isFinishing());
        AppHost.resume(manage);
        assertEquals(List.of(), MeshSteps.nodeRows(manage));
    }

    @Test
    public void mainListMeshIconOpensTheNode() {
        Devices.install(lite);
        Activity main = AppHost.launch();
        Activity manage = MeshSteps.menuMesh(main);
        MeshSteps.addNode(manage, LITE);   // paired and provisioned: a device of the main list now
        manage.onBackPressed();
        AppHost.resume(main);
        // 6 s lets the main list scan and show the new device before its row is read.
        AppHost.idle(6000);
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.device_list);
        assertEquals(1, list.getChildCount());
        ImageView icon = list.getChildAt(0).findViewById(R.id.ivMeshIcon);
        assertEquals(R.drawable.ic_mesh_my, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        AppHost.idle(300);
        // The mesh icon opens the same connect screen as the node menu, which then hands over to
        // the node info screen.
        Activity add = AppHost.open(main);
        MeshSteps.waitFinished(add, 30000);
        Activity info = AppHost.follow(add);
        AppHost.idle(1500);
        assertTrue(info instanceof MeshNodeInfoActivity);
        assertEquals(LITE, ((TextView) info.findViewById(R.id.tvSN)).getText().toString());
    }

    /** The network menu's "Switch network" list, then its row of text. */
    static void switchNetwork(Activity manage, int text) {
        // Opens the network menu, its Switch network list, and then the row whose text is the
        // given string resource.
        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_switch_network));
        MeshSteps.choose(manage.getString(text));
    }

    /** "Import network from a file": the user picks the document in the system's picker. */
    static void importFile(Activity manage, byte[] content) throws Exception {
        switchNetwork(manage, R.string.mesh_import_file);
        // The import asks the system picker for a document; the test answers that request with
        // RESULT_OK and a Uri under which DocumentsStandIn holds the content as network.json.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Shadows.shadowOf(manage).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsStandIn.put("network.json", content)));
        // Resuming after the result lets the screen run the import; 300 ms lets it finish.
        AppHost.resume(manage);   // back from the picker
        AppHost.idle(300);
    }

    /** "Import network from a QR code": the scanner shows, and ZXing reads text from the camera. */
    static void importQr(Activity manage, String text) {
        switchNetwork(manage, R.string.mesh_import_qr);
        // The scanner view stays visible until a code is read and is hidden once handleResult has
        // run.
        ZXingScannerView scanner = manage.findViewById(R.id.scannerView);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        ((MeshManageActivity) manage).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        assertEquals(View.GONE, scanner.getVisibility());
    }

    @Test
    public void importFromAFileBringsTheNodesBack() throws Exception {
        Devices.install(lite, lite2);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        MeshSteps.addNode(manage, LITE2);
        // The export is kept as UTF-8 bytes, then the network is reset straight through
        // meshManager; the resume makes the screen show the now empty list.
        byte[] exported = MeshHelper.meshManager.exportMeshNetwork().getBytes("UTF-8");
        MeshHelper.meshManager.resetMeshNetwork();
        AppHost.resume(manage);
        assertEquals(List.of(), MeshSteps.nodeRows(manage));

        importFile(manage, exported);
        assertEquals(manage.getString(R.string.mesh_load_network_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(LITE, LITE2), MeshSteps.nodeRows(manage));
    }

    @Test
    public void importOfAFileThatIsNoNetworkIsRefused() throws Exception {
        Activity manage = MeshSteps.openMesh();
        // Text that is no network JSON is refused with the file-error toast, and no device is
        // needed.
        importFile(manage, "a shopping list".getBytes("UTF-8"));
        assertEquals(manage.getString(R.string.mesh_error_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrCodeImportsTheNetworkAtItsAddress() throws Exception {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        String other = MeshHelper.meshManager.exportMeshNetwork();
        MeshHelper.meshManager.resetMeshNetwork();
        // The HTTP server serves the exported network as other.json under /mesh/, and the QR code
        // carries the full address.
        HttpStandIn http = new HttpStandIn();
        http.networks.put("other.json", other);
        http.start();
        try {
            importQr(manage, http.baseUrl() + "/mesh/other.json");
            String done = manage.getString(R.string.mesh_import_network) + " " + manage.getString(R.string.set_success);
            // The download runs in the background, so the test waits for the success dialog before
            // reading the list.
            AppHost.await(() -> done.equals(MeshSteps.message(MeshSteps.latestDialog())));
            AppHost.idle(600);
            assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
            assertEquals(other, MeshHelper.meshManager.exportMeshNetwork());
        } finally {
            // The server is stopped even when an assertion fails.
            http.stop();
        }
    }

    @Test
    public void qrCodeOfAnAddressThatNothingAnswersOrOfNoAddressIsRefused() throws Exception {
        Activity manage = MeshSteps.openMesh();
        int port;
        // Opening a socket on port 0 takes a free port; closing it leaves that port with nothing
        // listening, so the download cannot connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        importQr(manage, "http://127.0.0.1:" + port + "/mesh/other.json");
        String failed = manage.getString(R.string.fail_to_connect_to_server);
        AppHost.await(() -> failed.equals(MeshSteps.message(MeshSteps.latestDialog())));
        assertEquals(failed, MeshSteps.message(MeshSteps.latestDialog()));

        // Text that is no address is refused at once with the file-error dialog, without any
        // download.
        importQr(manage, "UNO-MESH-0001");
        assertEquals(manage.getString(R.string.mesh_error_file), MeshSteps.message(MeshSteps.latestDialog()));
    }
}
