package app.mesh.ble;

import android.content.DialogInterface;
import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

public class MenuSelectListener implements DialogInterface.OnClickListener {

    public final MeshManageActivity activity;

    public MenuSelectListener(final MeshManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.i("MeshManageActivity", "Mesh Menu Select:" + which);
        // Item 0 passes false and every other index passes true.
        activity.switchNetworkMenu(which != 0);
        return;
    }
}
