/*
 * Click handler that resets the scan helper's lists and shows a new scan dialog for adding nodes
 * to the network.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import app.ble.scan.SpeedScanHelper;

import java.util.Objects;

/**
 * Open a scan dialog for adding new nodes
 */
public final class OpenScanDialogListener implements View.OnClickListener {
    public final MeshManageActivity activity;

    @Override
    public final void onClick(View v) {
        MeshManageActivity activity = this.activity;
        Objects.requireNonNull(activity);

        // Runs before the dialog is created, so the helper's lists are already reset when the
        // dialog starts.
        SpeedScanHelper.instance.resetLists();
        MeshScanDialog dialog = new MeshScanDialog();
        // connectToNode later puts this task in the add-connect screen's static onComplete; when
        // run, it redraws this screen's node list.
        dialog.onComplete = new MeshListReloadTask(activity);
        dialog.show(activity.getSupportFragmentManager(), MeshScanDialog.class.getName());
    }

    public OpenScanDialogListener(MeshManageActivity activity) {
        this.activity = activity;
    }
}
