package app.mesh.ble;

import android.content.Intent;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

/**
 * Hand the device and connection to the node info screen and open it. Used as Runnable
 */
public final class OpenNodeInfoTask implements Runnable {
    public final MeshAddConnectActivity activity;

    @Override
    public final void run() {
        MeshAddConnectActivity activity = this.activity;
        // Passed through static fields, so they must be set before the intent starts the activity.
        MeshNodeInfoActivity.selectedNode = activity.bleDevice;
        MeshNodeInfoActivity.meshHelper = activity.connection;
        Intent intentActivity = new Intent(activity, MeshNodeInfoActivity.class);
        activity.startActivity(intentActivity);
        // Finishing here means going back from node info skips this connect screen.
        activity.finish();
    }

    public OpenNodeInfoTask(MeshAddConnectActivity activity) {
        this.activity = activity;
    }

}
