/*
 * Click handler on the node info screen that offers the mesh network's groups in a dialog so the
 * current node can be subscribed to one. The group list is read from the shared mesh manager each
 * time the button is pressed. Tapping a row hands its group name to GroupSelectListener. The
 * positive button, and the case of no groups to offer, both go to OpenDialogListener.
 */
package app.mesh.ble;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import java.util.Objects;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.MeshNetwork;

/**
 * Add the selected node to a group. It loads the group list
 */
public final class AddGroupClickListener implements View.OnClickListener {
    public final MeshNodeInfoActivity activity;

    @Override
    public final void onClick(View v) {
        MeshNodeInfoActivity activity = this.activity;
        Objects.requireNonNull(activity);
        
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.mesh_select_node);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        MeshNetwork meshNetwork = MeshHelper.meshManager.getMeshNetwork();
        for (Group group : meshNetwork.getGroups()) {
            // Leaves out the group named after this node, compared ignoring case: serial ABC123
            // hides a group named abc123 but keeps one named ABC1234.
            if (!group.getName().equalsIgnoreCase(activity.node.serialNumber)) {
                arrayAdapter.add(group.getName());
            }
        }

        OpenDialogListener listener = new OpenDialogListener(activity);
        MeshHelper.findNode(activity.node.serialNumber);
        // With no other group to pick, no dialog is shown and the positive-button listener runs at
        // once with a null dialog and index 0.
        if (arrayAdapter.getCount() == 0) {
            listener.onClick(null, 0);
        } else {
            alertBuilder.setPositiveButton(R.string.mesh_add_node, listener);
            alertBuilder.setNegativeButton(R.string.cancel, new DismissDialogListener2(activity));
            alertBuilder.setAdapter(arrayAdapter, new GroupSelectListener(activity, arrayAdapter));
            alertBuilder.show();
        }
    }

    public AddGroupClickListener(MeshNodeInfoActivity activity) {
        this.activity = activity;
    }
}
