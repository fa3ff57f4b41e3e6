/*
 * Opens a confirm dialog, titled with the app name, about resetting the shown node, and passes a
 * ResetOtherNodesTask to it as the action that performs the reset sequence.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import app.device.CommonUtils;

import java.util.Objects;

/**
 * Confirm and initiate node reset workflow
 */
public final class ResetNodeClickListener implements View.OnClickListener {
    public final MeshNodeInfoActivity activity;

    @Override
    public final void onClick(View v) {
        MeshNodeInfoActivity activity = this.activity;
        Objects.requireNonNull(activity);
        
        String s = CommonUtils.getStringRes(R.string.app_name);
        // The message is the reset text, a space, the serial number and a question mark; for
        // example, serial ABC gives "<reset text> ABC?".
        String msg = activity.getString(R.string.mesh_reset_node) + " " + activity.node.serialNumber + "?";
        CommonUtils.showConfirmDialog(activity, s, msg, new ResetOtherNodesTask(activity), true);
    }

    public ResetNodeClickListener(MeshNodeInfoActivity activity) {
        this.activity = activity;
    }
}
