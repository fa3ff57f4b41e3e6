/*
 * Drives the mesh screens through their own menus against simulated sensors, then checks what the
 * mesh network model holds afterwards. It covers unicast and group addresses handed out and
 * reused, the network key across restarts and slot loads, a node identified by its UUID, and which
 * app key bindings get recorded. Each test installs devices with Devices.install, opens the mesh
 * screen through MeshSteps, acts, then reads MeshHelper.meshManager or the device's own record.
 * setUp calls MeshSteps.resetStatics before building fresh devices, and tearDown calls
 * Devices.reset, so no test sees another's network.
 */
package jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.device.CommonUtils;
import app.mesh.ble.MeshHelper;
import host.AppHost;
import host.Devices;
import host.MeshStandIn;
import host.SensorStandIn;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** What the mesh library stand-in computes, through the mesh screens' own calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeshNetworkTest {
    /**
     * LITE and LITE2 are the names the node rows show; REPEATER is the repeater's row name, which
     * differs from the second argument it is built with in setUp.
     */
    static final String LITE = "UNOML0000011", LITE2 = "UNOML0000012", REPEATER = "Repeater4D14";
    SensorStandIn lite, lite2, repeater;

    @Before
    public void setUp() {
        MeshSteps.resetStatics();
        lite = MeshStandIn.liteWifi("C0:FF:EE:00:4D:11", LITE);
        lite2 = MeshStandIn.liteWifi("C0:FF:EE:00:4D:12", LITE2);
        repeater = MeshStandIn.repeater("C0:FF:EE:00:4D:14", "UNOMR0000014");
        // Only the two lite sensors get a bind press delay, since a repeater is added without
        // pairing.
        lite.bindPressDelayMs = 500;
        lite2.bindPressDelayMs = 500;
    }

    @After
    public void tearDown() {
        Devices.reset();
    }

    /**
     * Pulls the key of net key index 0 out of the exported JSON by replacing the whole text with
     * the regex's capture group; if the pattern ever fails to match, replaceAll returns the full
     * export unchanged, and the key comparisons then compare whole exports.
     */
    static String netKey() {
        return MeshHelper.meshManager.exportMeshNetwork().replaceAll(".*\"netKeys\":\\[\\{\"index\":0,\"key\":\"(\\w+)\".*", "$1");
    }

    @Test
    public void brokenSlotKeepsTheNetwork() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        // The export is taken before the slot is written, so half of a real network's JSON goes
        // into storage.
        String json = MeshHelper.meshManager.exportMeshNetwork();
        String key = netKey();
        // A slot whose JSON was cut short (the rest lost), as storage may leave it.
        CommonUtils.saveStringPref(MeshHelper.slotTimePrefix + "_0", "2024-01-01T00:00:00");
        // Keeping only the first half leaves JSON that cannot parse.
        CommonUtils.saveStringPref(MeshHelper.slotJsonPrefix + "_0", json.substring(0, json.length() / 2));

        manage.findViewById(R.id.btnMeshMenu).performClick();
        MeshSteps.choose(manage.getString(R.string.mesh_switch_network));
        MeshSteps.choose(manage.getString(R.string.mesh_load_record));
        // The row "記錄 1" reads the keys ending in "_0", so this loads the broken slot; the node
        // list and the key must match what they were before the load.
        MeshSteps.choose("記錄 1");
        AppHost.idle(600);
        assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
        assertEquals(key, netKey());
    }

    @Test
    public void unicastRangesAreTakenFromTheFreeAddresses() {
        Devices.install(lite, lite2, repeater);
        Activity main = AppHost.launch();
        Activity manage = MeshSteps.menuMesh(main);
        MeshSteps.addNode(manage, LITE);
        MeshSteps.addNode(manage, REPEATER);
        assertEquals(2, lite.mesh.unicastAddress);        // after the provisioner's 1, 11 elements: 2..12
        assertEquals(13, repeater.mesh.unicastAddress);

        MeshSteps.tapNode(manage, LITE);
        MeshSteps.choose(manage.getString(R.string.mesh_delete_node));
        MeshSteps.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting opens the connect screen, which finishes once the node is reset; up to 30 s is
        // allowed.
        MeshSteps.waitFinished(AppHost.open(manage), 30000);
        AppHost.resume(manage);
        MeshSteps.addNode(manage, LITE2);
        assertEquals(2, lite2.mesh.unicastAddress);       // the freed range fits its 11 elements

        manage.onBackPressed();
        AppHost.resume(main);
        MeshSteps.menuMesh(main);
        // Per-node groups are made when the mesh screen is entered again, so reopening is what
        // creates LITE2's group here.
        assertEquals(0xC000, MeshHelper.findGroupByName("UNO_MESH_GROUP").getAddress());
        assertEquals(0xC001, MeshHelper.findGroupByName(LITE2).getAddress());   // the work groups were given back
    }

    @Test
    public void networkPersistsBetweenStarts() {
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, LITE);
        String key = netKey();

        MeshSteps.resetStatics();   // the app's process ends; its stored data stays
        manage = MeshSteps.openMesh();
        assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
        assertEquals(key, netKey());
        // The key the device holds must equal the network's key, so the restored network can still
        // reach the node.
        assertArrayEquals(MeshHelper.meshManager.getMeshNetwork().getNetKeys().get(0).getKey(), lite.mesh.netKey);
    }

    @Test
    public void beaconAdvertisingNodeIsIdentifiedByItsUuid() {
        // With beacon set the repeater advertises as a beacon; the node must still be matched by
        // its UUID.
        repeater.mesh.beacon = true;
        Devices.install(repeater);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.addNode(manage, REPEATER);
        assertEquals(List.of(REPEATER), MeshSteps.nodeRows(manage));
        ProvisionedMeshNode node = MeshHelper.findNodeByName(REPEATER);
        assertEquals(repeater.meshUuid.toString(), node.getUuid());
        assertTrue(repeater.mesh.provisioned());
    }

    @Test
    public void refusedBindsStayOutOfTheNode() {
        lite.mesh.bindingCapacity = 2;   // its binding table fills after two
        Devices.install(lite);
        Activity manage = MeshSteps.openMesh();
        MeshSteps.pick(MeshSteps.scan(manage), LITE);
        Activity add = AppHost.open(manage);
        AppHost.idle(500);
        add.findViewById(R.id.btnBind).performClick();
        // 25 s lets every bind attempt end and the error text appear.
        AppHost.idle(25000);
        // No binding on element 1's Sensor Server: its sensor get goes unanswered.
        assertEquals(add.getString(R.string.mesh_error_key_fail) + " " + add.getString(R.string.mesh_error_not_my),
                ((TextView) add.findViewById(R.id.tvError)).getText().toString());
        // Collects "elementAddress/modelId" for each model with at least one bound app key, in the
        // node's map order.
        List<String> bound = new ArrayList<>();
        for (Element e : MeshHelper.findNodeByName(LITE).getElements().values()) {
            for (MeshModel m : e.getMeshModels().values()) {
                if (!m.getBoundAppKeyIndexes().isEmpty()) bound.add(e.getElementAddress() + "/" + m.getModelId());
            }
        }
        // A list comparison, so the node's models must come out in the same order as the device's
        // binding keys.
        assertEquals(new ArrayList<>(lite.mesh.bindings.keySet()), bound);
        assertEquals(2, bound.size());
    }
}
