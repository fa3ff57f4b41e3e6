package app.mesh.ble;

import android.content.DialogInterface;

import java.util.Objects;

/**
 * Ok button handler of the scan dialog; takes no action beyond a null check
 */
public final class ScanDialogOkListener implements DialogInterface.OnClickListener {
    public final MeshScanDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Throws only for a null dialog; otherwise OK just closes the dialog.
        Objects.requireNonNull(dialog);
    }

    public ScanDialogOkListener(MeshScanDialog dialog) {
        this.dialog = dialog;
    }

}
