/*
 * Dialog button handler that only dismisses the dialog, whatever button was pressed; the
 * constructor does not keep its activity argument.
 */
package app.mesh.ble;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(MeshManageActivity meshManageActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
