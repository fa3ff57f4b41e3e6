/*
 * Opens the node info panel on the mesh node activity and starts the connection test, but only
 * when more than one filtered node exists.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import java.util.Objects;

import app.device.CommonUtils;

public final class TestMenuClickListener implements View.OnClickListener {
    public final MeshNodeInfoActivity activity;

    public TestMenuClickListener(MeshNodeInfoActivity meshNodeInfoActivity) {
        this.activity = meshNodeInfoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MeshNodeInfoActivity meshNodeInfoActivity = this.activity;
        Objects.requireNonNull(meshNodeInfoActivity);
        // Refuses when only one filtered node is left, showing an error that more than one node is
        // needed.
        if (MeshHelper.getFilteredNodes().size() == 1) {
            // Same message and rule as the connection test's own check.
            CommonUtils.showMessage(meshNodeInfoActivity, CommonUtils.getStringRes(R.string.app_name), meshNodeInfoActivity.getString(R.string.mesh_error_onemore));
            return;
        }
        // The buttons are hidden and the node info is shown.
        meshNodeInfoActivity.buttonLayout.setVisibility(View.GONE);
        meshNodeInfoActivity.nodeInfoLayout.setVisibility(View.VISIBLE);
        // Starts the connection test by clicking its button in code.
        meshNodeInfoActivity.connectionTestButton.callOnClick();
    }
}
