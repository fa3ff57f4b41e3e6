/*
 * Restarts the mesh node connection test: it refuses when only one filtered node exists, and
 * otherwise stops the running poll, reinitialises the mesh network, shows the wait state and
 * schedules a fresh round. The activity's handler, pollTask, stopped flag, samples and
 * remainingRounds are shared with MeshNodeInfoActivity.PollTask.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import java.util.List;
import java.util.Objects;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import app.device.CommonUtils;

public final class ConnectionTestClickListener implements View.OnClickListener {

    public final MeshNodeInfoActivity activity;

    public ConnectionTestClickListener(final MeshNodeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        final MeshNodeInfoActivity a = activity;
        // Throws at once if the listener was built without an activity.
        Objects.requireNonNull(a);

        // Filtered again on every click, so the count reflects the mesh at the time of the press.
        List<ProvisionedMeshNode> nodes = MeshHelper.getFilteredNodes();
        // With only one filtered node there is nothing else left in the mesh, so the reset is
        // refused with a message.
        if (nodes.size() == 1) {
            CommonUtils.showMessage(a, CommonUtils.getStringRes(R.string.app_name),  a.getString(R.string.mesh_error_onemore));
            return;
        }

        // Stop the pending poll before setting stopped, so no old round runs while the views are
        // being reset.
        a.handler.removeCallbacks(a.pollTask);
        a.stopped = true;
        // Called through the activity's static meshHelper, after stopped is set.
        MeshNodeInfoActivity.meshHelper.initMeshNetwork();
        // The progress layout replaces the node info until the new rounds report back.
        a.testResultText.setText(R.string.please_wait);
        a.progressLayout.setVisibility(View.VISIBLE);
        a.nodeInfoLayout.setVisibility(View.GONE);
        a.updateChartData();
        a.updateViews();
        // Clear the old data
        a.samples.clear();

        // Ten new rounds begin 3000 ms from now; samples was cleared just above so they don't mix
        // with old data.
        a.remainingRounds = 10;
        // The new task is posted with no reference kept in pollTask.
        a.handler.postDelayed(new MeshNodeInfoActivity.PollTask(a, 6), 3000);
    }
}
