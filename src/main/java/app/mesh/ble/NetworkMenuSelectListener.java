/*
 * Handles the mesh network menu choice on the manage activity: item 0 leads to a reset
 * confirmation, and any other index opens a second dialog listing four record actions. The indexes
 * are the only link between this dialog and the listeners it creates.
 */
package app.mesh.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import java.util.Objects;

import app.device.CommonUtils;

public class NetworkMenuSelectListener implements DialogInterface.OnClickListener {
    public final MeshManageActivity activity;

    public NetworkMenuSelectListener(MeshManageActivity meshManageActivity) {
        this.activity = meshManageActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Logs every choice under the activity's tag before it is handled.
        Log.i("MeshManageActivity", "Mesh Menu Select:" + i);
        MeshManageActivity meshManageActivity = this.activity;
        // Item 0 asks for confirmation before resetting the network. Any other item opens the
        // load/save record menu.
        if (i == 0) {
            // ResetNetworkTask is only passed along. It runs if the warning dialog is confirmed,
            // and this listener does nothing more.
            CommonUtils.showResetDialog(meshManageActivity, meshManageActivity.getString(R.string.mesh_warning_override), new ResetNetworkTask(meshManageActivity));
            return;
        }
        // Throws here, before any dialog is built, if the activity is null.
        Objects.requireNonNull(meshManageActivity);
        AlertDialog.Builder builder = new AlertDialog.Builder(meshManageActivity);
        builder.setTitle(R.string.mesh_network_menu);
        // The adapter order sets the indexes that MenuSelectListener gets: 0 is load, 1 is
        // save, 2 imports a file and 3 a QR code.
        ArrayAdapter arrayAdapter = new ArrayAdapter(meshManageActivity, android.R.layout.simple_list_item_1);
        arrayAdapter.add(meshManageActivity.getString(R.string.mesh_load_record));
        arrayAdapter.add(meshManageActivity.getString(R.string.mesh_save_record));
        arrayAdapter.add(meshManageActivity.getString(R.string.mesh_import_file));
        arrayAdapter.add(meshManageActivity.getString(R.string.mesh_import_qr));
        // Cancel hands the dismissal to DismissDialogListener for this activity.
        builder.setNegativeButton(R.string.cancel, new DismissDialogListener(meshManageActivity));
        // setAdapter passes the tapped row's position to MenuSelectListener, so adding or
        // reordering rows above changes what each index means.
        builder.setAdapter(arrayAdapter, new MenuSelectListener(meshManageActivity));
        builder.show();
    }
}
