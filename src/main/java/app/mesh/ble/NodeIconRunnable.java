/*
 * Sets the node-info activity's icon from the index stored in MeshHelper.nodeIcons for the
 * device's serial number.
 */
package app.mesh.ble;

import app.device.CommonUtils;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class NodeIconRunnable implements Runnable {
  public final MeshNodeInfoActivity.SessionCallbacks owner;

  public NodeIconRunnable(MeshNodeInfoActivity.SessionCallbacks owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    MeshNodeInfoActivity.SessionCallbacks callbacks = this.owner;

    callbacks.activity.connection.meshApi.getMeshNetwork();
    // An unknown serial falls back to -1, which goes to getAqiIconRes unchanged.
    Integer iconIndex = MeshHelper.nodeIcons.getOrDefault(
        callbacks.activity.device.serialNumber,
        -1);
    callbacks.activity.nodeIcon.setImageResource(CommonUtils.getAqiIconRes((int) iconIndex));
  }
}
