/*
 * Runs a node reset as a timed sequence on the activity handler. It first replaces any progress
 * dialog with a fresh one. It then collects the names of groups that the node's subscription model
 * subscribes to, other than its own default group, and removes each name from SpeedScanHelper.
 * Finally it schedules a reset for each named node, then RemoveRepeatersTask, this node's own
 * reset and ClearGroupsTask.
 */
package app.mesh.ble;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.util.StrBuilder;

import java.util.ArrayList;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import app.device.CommonUtils;
import app.ble.scan.SpeedScanHelper;

public final class ResetOtherNodesTask implements Runnable {

    public final MeshNodeInfoActivity activity;

    public ResetOtherNodesTask(final MeshNodeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MeshNodeInfoActivity a = activity;
        // An existing dialog is dismissed and dropped first, so only one progress dialog stays on
        // screen.
        if (a.progressDialog != null) {
            a.progressDialog.dismiss();
            a.progressDialog = null;
        }
        String title = CommonUtils.getStringRes(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        View view = a.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(view);
        builder.setTitle(title);
        builder.setMessage("");
        a.progressDialog = builder.create();
        a.progressDialog.show();

        ProvisionedMeshNode node = MeshHelper.findNodeByName(a.node.serialNumber);
        ArrayList<String> nodeNames = new ArrayList<>();
        MeshModel model = MeshHelper.findSubscriptionModel(node);
        Group defaultGrp = MeshHelper.findGroupByName(a.node.serialNumber);

        SpeedScanHelper.instance.resetLists();
        if (model != null && model.getSubscribedAddresses() != null) {
            for (Integer addr : model.getSubscribedAddresses()) {
                // Every subscribed address except the node's own default group is seen as another
                // node to reset; a node reached before the mesh list made its group has none.
                if (defaultGrp == null || addr != defaultGrp.getAddress()) {
                    // find group name
                    Group grp = null;
                    for (Group group : MeshHelper.meshManager.getMeshNetwork().getGroups()) {
                        if (group.getAddress() == addr) {
                            grp = group;
                            break;
                        }
                    }
                    // Addresses with no matching group are skipped, so they are neither reset nor
                    // removed from the scan lists.
                    if (grp != null) {
                        nodeNames.add(grp.getName());
                        SpeedScanHelper.instance.removeAddress(grp.getName());
                    }
                }
            }
        }

        Log.e("MeshNodeInfoActivity", StrBuilder.builder("Get Reset Other Node:").append(nodeNames.size()).toString());
        // With two names, the names run at 1000 and 4000 ms, repeater removal at 7000, this node's
        // reset at 10000 and group clearing at 12000. With no names, these three run at 1000, 4000
        // and 6000 ms.
        int delay = 1000;
        for (String name : nodeNames) {
            a.handler.postDelayed(new ResetOtherNodeTask(name), delay);
            delay += 3000;
        }
        a.handler.postDelayed(RemoveRepeatersTask.INSTANCE, delay);
        delay += 3000;
        a.handler.postDelayed(new ResetNodeTask(a), delay);
        delay += 2000;
        a.handler.postDelayed(ClearGroupsTask.INSTANCE, delay);
    }
}
