/*
 * Dialog button listener whose only action is to dismiss the dialog that was clicked; the group
 * dialog uses it for its cancel button.
 */
package app.mesh.ble;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public class DismissDialogListener2 implements DialogInterface.OnClickListener {

    public DismissDialogListener2(MeshNodeInfoActivity meshNodeInfoActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
