/*
 * Sends a test SensorGet through the provisioning session and then arms the activity's sensor
 * timeout for 5 s later. It needs a BLE device on the session, a node named by the device's serial
 * number, and that node's subscription model. Without these it logs an error or reports "No
 * subscript" through onError. The request goes to element index 1 of the session's provisioned
 * node, resolved from the node name first and from the device serial number second.
 */
package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

import java.util.List;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.SensorGet;

public final class SensorGetTestTask implements Runnable {

    public final MeshAddConnectActivity.ProvisionCallbacks callback;

    public SensorGetTestTask(final MeshAddConnectActivity.ProvisionCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        MeshAddConnectActivity a = callback.activity;
        final ProvisioningSession helper = a.connection;
        helper.callbacks.logMessage("Send Sensor Get Test");
        if (helper.bleDevice == null) {
            Log.e("MeshHelper", "Ble device is null, not seted");
        } else {
            // Find subscription
            ProvisionedMeshNode dstNode = MeshHelper.findNodeByName(helper.bleDevice.serialNumber);
            MeshModel subModel = MeshHelper.findSubscriptionModel(dstNode);

            if (helper.provisionedNode == null) {
                helper.provisionedNode = MeshHelper.findNode(helper.node_name);
            }
            // fall back to the device's serial number
            if (helper.provisionedNode == null) {
                if (helper.bleDevice != null) {
                    helper.provisionedNode = MeshHelper.findNode(helper.bleDevice.serialNumber);
                }
            }

            if (dstNode == null || subModel == null) {
                helper.callbacks.onError("No subscript");
            } else {
                List<ProvisionedMeshNode> nodes = MeshHelper.getUserNodes();
                // The network's first application key is used; get(0) throws when the network has
                // no app keys.
                ApplicationKey appKey = helper.meshApi.getMeshNetwork().getAppKeys().get(0);
                Element ele1 = MeshHelper.getElementAt(helper.provisionedNode, 1);
                // Nothing is sent when that element is missing or has no model map.
                if (ele1 != null && ele1.getMeshModels() != null) {
                    MeshModel m = ele1.getMeshModels().get(4353);
                    SensorGet msg = new SensorGet(appKey, null);
                    helper.postMessage(ele1.getElementAddress(), msg);
                }
            }
        }

        // This runs outside the branches, so the timeout is armed even when no request was sent.
        a.handler.postDelayed(a.sensorTimeoutTask, 5000);
    }
}
