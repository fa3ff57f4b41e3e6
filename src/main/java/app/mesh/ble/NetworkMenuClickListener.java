/*
 * Click handler on the manage screen that opens a network menu with two entries, reset network and
 * switch network, plus a cancel button.
 */
package app.mesh.ble;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import java.util.Objects;

/**
 * Open network menu options
 */
public final class NetworkMenuClickListener implements View.OnClickListener {
    public final MeshManageActivity activity;

    @Override
    public final void onClick(View v) {
        MeshManageActivity activity = this.activity;
        Objects.requireNonNull(activity);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.mesh_network_menu);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        
        // The order of adding fixes the positions the select listener receives: 0 for reset, 1 for
        // switch.
        adapter.add(activity.getString(R.string.mesh_reset_network));
        adapter.add(activity.getString(R.string.mesh_switch_network));
        
        builder.setNegativeButton(R.string.cancel, new DismissClickListener2(activity));
        // Tapping an entry calls NetworkMenuSelectListener with that entry's position; cancel goes
        // to DismissClickListener2.
        builder.setAdapter(adapter, new NetworkMenuSelectListener(activity));
        builder.show();
    }

    public NetworkMenuClickListener(MeshManageActivity activity) {
        this.activity = activity;
    }
}
