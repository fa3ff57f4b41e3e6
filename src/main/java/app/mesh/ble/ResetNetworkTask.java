/*
 * Runnable that resets the shared mesh network and shows a short toast. After 500 ms it posts a
 * follow-up that clears the working temps and reloads the node list.
 */
package app.mesh.ble;

import android.widget.Toast;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

public class ResetNetworkTask implements Runnable {
    public final MeshManageActivity activity;

    public ResetNetworkTask(MeshManageActivity meshManageActivity) {
        this.activity = meshManageActivity;
    }

    @Override // java.lang.Runnable
    public void run() {
        MeshHelper.meshManager.resetMeshNetwork();
        Toast.makeText(this.activity, R.string.mesh_reset_network, Toast.LENGTH_SHORT).show();
        // Passes itself so the follow-up can reach the activity's adapter.
        this.activity.handler.postDelayed(new ResetNetworkFinishTask(this), 500L);
    }
}
