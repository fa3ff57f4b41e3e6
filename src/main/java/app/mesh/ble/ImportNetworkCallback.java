/*
 * HTTP callback that imports a mesh network from the server's response body into the shared mesh
 * manager. A transport failure or a body that fails to import shows a server-connection error. On
 * success it shows a confirmation, then posts two tasks on the activity's handler: a temp-clear
 * and node-list reload after 500 ms, and the shared RandomSequenceTask after 1000 ms.
 */
package app.mesh.ble;

import android.util.Log;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import app.device.CommonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImportNetworkCallback implements Callback {
    public final MeshManageActivity activity;

    public ImportNetworkCallback(MeshManageActivity meshManageActivity) {
        this.activity = meshManageActivity;
    }

    @Override // okhttp3.Callback
    public void onFailure(Call call, IOException iOException) {
        CommonUtils.showMessage(this.activity, CommonUtils.getStringRes(R.string.app_name), this.activity.getString(R.string.fail_to_connect_to_server));
    }

    @Override // okhttp3.Callback
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read outside the try block, so an IOException while reading escapes
        // onResponse instead of showing the error message.
        String body = response.body().string();
        try {
            // the network JSON carries the mesh keys, so only its size is logged
            Log.e("MeshManageActivity", "Get Body, length=" + body.length());
            // Any exception raised by the import goes to the catch below and is shown as a
            // server-connection failure, so bad JSON and network errors look the same to the user.
            MeshHelper.meshManager.importMeshNetworkJson(body);
            this.activity.handler.postDelayed(RandomSequenceTask.INSTANCE, 1000L);
            // The confirmation's action does nothing, and false is passed as the helper's last
            // flag.
            CommonUtils.showConfirmDialog(this.activity, CommonUtils.getStringRes(R.string.app_name), this.activity.getString(R.string.mesh_import_network) + " " + this.activity.getString(R.string.set_success), new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                }
            }, false);
            // At 500 ms this task runs before the 1000 ms task posted above, even though it is
            // posted later.
            this.activity.handler.postDelayed(new ImportResetFinishTask(this), 500L);
        } catch (Exception e) {
            Log.e("MeshManageActivity", "json decode fail", e);
            MeshManageActivity meshManageActivity = this.activity;
            CommonUtils.showMessage(meshManageActivity, CommonUtils.getStringRes(R.string.app_name), meshManageActivity.getString(R.string.fail_to_connect_to_server));
        }
    }
}
