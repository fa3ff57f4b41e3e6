/*
 * Handles choices from the mesh network menu dialog by launching a system document picker,
 * starting the embedded QR scanner, or switching the network menu.
 */
package app.mesh.ble;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

public class MenuSelectListener implements DialogInterface.OnClickListener {

    public final MeshManageActivity activity;

    public MenuSelectListener(final MeshManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.i("MeshManageActivity", "Mesh Menu Select:" + which);
        // Item 2 picks a network file (request 102030) and item 3 scans a network's QR code;
        // item 0 loads a record (false) and item 1 saves one (true).
        if (which == 2) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picked document is delivered back to the activity under request code 102030.
            activity.startActivityForResult(intent, 102030);
            return;
        }
        if (which == 3) {
            // The activity is set as result handler before the camera starts, so scan results
            // reach it.
            activity.scannerView.setResultHandler(activity);
            activity.scannerView.setVisibility(View.VISIBLE);
            activity.scannerView.startCamera();
            return;
        }
        // Any index other than 2 or 3 reaches here; 0 passes false, and every other value,
        // including 1, passes true.
        activity.switchNetworkMenu(which != 0);
        return;
    }
}
