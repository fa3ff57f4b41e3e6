/*
 * Click handler for the node info screen whose only effect is the null check: a listener built
 * with a null activity throws NullPointerException on click.
 */
package app.mesh.ble;

import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import java.util.Objects;

/**
 * Click handler that takes no action beyond a null check
 */
public final class NodeInfoClickListener implements View.OnClickListener {
    public final MeshNodeInfoActivity activity;

    @Override
    public final void onClick(View v) {
        MeshNodeInfoActivity activity = this.activity;
        Objects.requireNonNull(activity);
    }

    public NodeInfoClickListener(MeshNodeInfoActivity activity) {
        this.activity = activity;
    }
}
