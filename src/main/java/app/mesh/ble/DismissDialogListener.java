/*
 * Dialog click listener that dismisses its dialog for any button; the activity passed to the
 * constructor is ignored.
 */
package app.mesh.ble;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener{

    public DismissDialogListener(MeshManageActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
