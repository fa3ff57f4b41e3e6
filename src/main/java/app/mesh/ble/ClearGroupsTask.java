/*
 * Runnable, exposed as one shared instance, that removes every group from the mesh network held by
 * MeshHelper.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import java.util.ArrayList;
import java.util.Iterator;

import app.ble.scan.SensorDevice;
import no.nordicsemi.android.mesh.Group;

public final class ClearGroupsTask implements Runnable {
    public static final ClearGroupsTask INSTANCE = new ClearGroupsTask();

    @Override
    public final void run() {
        SensorDevice device = MeshNodeInfoActivity.currentDevice;
        // Names are collected first and groups removed in a second pass, so the network's group
        // list is not modified while it is being walked.
        ArrayList arrayList = new ArrayList();
        for (Group group : MeshHelper.meshManager.getMeshNetwork().getGroups()) {
            arrayList.add(group.getName());
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // Each name is resolved again, and a name that no longer finds a group is skipped.
            Group findGroupByName = MeshHelper.findGroupByName(str);
            if (findGroupByName != null) {
                MeshHelper.meshManager.getMeshNetwork().removeGroup(findGroupByName);
            }
        }
    }
}
