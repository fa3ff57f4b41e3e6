/*
 * Dialog button handler that dismisses the dialog for any button index; the constructor ignores
 * the activity it is given.
 */
package app.mesh.ble;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

public class DismissClickListener2 implements DialogInterface.OnClickListener {

    public DismissClickListener2(MeshManageActivity meshManageActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
