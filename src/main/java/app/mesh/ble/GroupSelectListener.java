/*
 * Dialog item listener that subscribes the node info screen's current node to the group picked
 * from the list.
 */
package app.mesh.ble;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.ble.scan.SensorDevice;

/**
 * Add node to selected group
 */
public class GroupSelectListener implements DialogInterface.OnClickListener {
    public final MeshNodeInfoActivity activity;
    public final ArrayAdapter adapter;

    public GroupSelectListener(MeshNodeInfoActivity meshNodeInfoActivity, ArrayAdapter arrayAdapter) {
        activity = meshNodeInfoActivity;
        adapter = arrayAdapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        SensorDevice node = MeshNodeInfoActivity.selectedNode;
        Log.i("MeshNodeInfoActivity", "Mesh Menu Select:" + which);
        // The tapped position is turned into a group name through the same adapter that filled the
        // dialog, so it must be a valid index into that adapter.
        String item = (String) adapter.getItem(which);
        // Goes through the connection stored statically on the node info screen, with the node's
        // serial number and the chosen group name.
        MeshNodeInfoActivity.meshHelper.addSubscription(activity.node.serialNumber, item);
    }
}
