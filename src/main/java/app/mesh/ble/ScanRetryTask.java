/*
 * Retries connecting to the activity's selected node, passing true. Any exception from that
 * attempt is shown as the mesh_error_scan_first message, titled with the app name.
 */
package app.mesh.ble;

import com.cynorix.isd.uno_next.R;

import java.util.Objects;

import app.device.CommonUtils;

public final class ScanRetryTask implements Runnable {

    public final NodeMenuClickListener holder;

    /**
     * Creates a ScanRetryTask instance
     * @param targetHolder Target scan controller instance
     */
    public ScanRetryTask(final NodeMenuClickListener targetHolder) {
        this.holder = targetHolder;
    }

    @Override
    public final void run() {
        final NodeMenuClickListener holder = this.holder;
        Objects.requireNonNull(holder);

        try {
            holder.activity.connectNode(holder.activity.selectedNode, true);
        } catch (Exception e) {
            CommonUtils.showMessage(holder.activity, holder.activity.getString(R.string.app_name),  holder.activity.getString(R.string.mesh_error_scan_first));
        }
    }
}
