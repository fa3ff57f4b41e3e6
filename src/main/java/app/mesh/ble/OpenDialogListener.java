/*
 * On dialog click, opens a MeshScanDialog whose completion runs a ScanDialogCallbackTask bound to
 * this listener, then cancels the triggering dialog if one is given.
 */
package app.mesh.ble;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public class OpenDialogListener implements DialogInterface.OnClickListener {

    public final MeshNodeInfoActivity activity;


    public OpenDialogListener(MeshNodeInfoActivity activity) {
        this.activity = activity;

    }

    @Override
    public void onClick(DialogInterface dialog, final int id) {
        MeshScanDialog scanDialog = new MeshScanDialog();
        // The callback is set before show, so it is in place when the scan completes.
        scanDialog.onComplete = new ScanDialogCallbackTask(this);
        scanDialog.show(activity.getSupportFragmentManager(), MeshScanDialog.class.getName());
        if(dialog != null)
            dialog.cancel();
    }
}
