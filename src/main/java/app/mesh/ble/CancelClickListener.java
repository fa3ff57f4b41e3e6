/*
 * Cancel button handler: queues a CancelBindTask on the activity's handler, then finishes the
 * activity; the task runs later, after this handler has returned.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

public final class CancelClickListener implements View.OnClickListener {
  public final MeshAddConnectActivity activity;

  public CancelClickListener(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    MeshAddConnectActivity activity = this.activity;

    activity.handler.post(new CancelBindTask(activity));
    activity.finish();
  }
}
