package jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;

import com.cynorix.isd.uno_next.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.mesh.ble.MeshHelper;
import host.AppHost;
import host.Devices;
import host.MeshStandIn;
import host.SensorStandIn;

/** Issue 12: the mesh screens, from the main list's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeshScreensTest {
    static final String LITE = "UNOML0000001", LITE2 = "UNOML0000002", FOREIGN = "UNOML0000003";
    SensorStandIn lite, lite2, foreign, repeater;

    @Before
    public void setUp() {
        MeshSteps.resetStatics();
        lite = MeshStandIn.liteWifi("C0:FF:EE:00:4D:01", LITE);
        lite2 = MeshStandIn.liteWifi("C0:FF:EE:00:4D:02", LITE2);
        foreign = MeshStandIn.liteWifi("C0:FF:EE:00:4D:03", FOREIGN);
        repeater = MeshStandIn.repeater("C0:FF:EE:00:4D:04", "UNOMR0000004");
        for (SensorStandIn s : new SensorStandIn[]{lite, lite2, foreign}) s.bindPressDelayMs = 500;
    }

    @After
    public void tearDown() {
        Devices.reset();
    }

    @Test
    public void scanPairAndProvisionANode() {
        foreign.mesh.joinForeign();
        Devices.install(lite, foreign, repeater);
        Activity manage = MeshSteps.openMesh();
        Dialog scan = MeshSteps.scan(manage);
        System.out.println("ROWS " + MeshSteps.scanRows(scan));
        assertEquals(R.drawable.ic_mesh_free, MeshSteps.scanIcon(scan, LITE));
        assertEquals(R.drawable.ic_mesh_free, MeshSteps.scanIcon(scan, "Repeater4D04"));
        assertEquals(R.drawable.ic_mesh_not_my, MeshSteps.scanIcon(scan, FOREIGN));

        MeshSteps.pick(scan, LITE);
        Activity add = AppHost.follow(manage);
        AppHost.idle(500);
        assertTrue(MeshSteps.texts(add).contains(add.getString(R.string.press_the_bind_button_to_start)));
        MeshSteps.pairAndWait(add);
        AppHost.resume(manage);

        assertEquals(List.of(LITE), MeshSteps.nodeRows(manage));
        assertTrue(lite.mesh.provisioned());
        assertTrue(lite.bound);
        System.out.println("BIND " + lite.mesh.bindings + " SUB " + lite.mesh.subscriptions + " PUB " + lite.mesh.publications);

        scan = MeshSteps.scan(manage);
        System.out.println("ROWS2 " + MeshSteps.scanRows(scan));
        assertEquals(R.drawable.ic_mesh_my, MeshSteps.scanIcon(scan, LITE));
    }
}
