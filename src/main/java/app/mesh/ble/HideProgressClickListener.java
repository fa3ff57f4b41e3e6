/*
 * On click, clears the activity's stopped flag, hides the progress layout, shows the node info
 * layout and refreshes the views, switching the screen from progress to node details.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

public final class HideProgressClickListener implements View.OnClickListener {

    public final MeshNodeInfoActivity activity;

    public HideProgressClickListener(final MeshNodeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        final MeshNodeInfoActivity a = activity;
        a.stopped = false;
        a.progressLayout.setVisibility(View.GONE);
        a.nodeInfoLayout.setVisibility(View.VISIBLE);
        a.updateViews();
    }
}
