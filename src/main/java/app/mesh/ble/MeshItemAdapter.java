/*
 * RecyclerView adapter over a mixed list of mesh groups and provisioned nodes, all shown in one
 * row layout. reloadItems refills the list from MeshHelper, using filtered nodes or user nodes
 * depending on showNodesOnly; it does not notify the adapter itself. Binding shows a group name or
 * a node card, plus an optional AQI icon looked up by item name. It also stores the position in
 * the row tag, so ItemClickListener can report the chosen item to listener.
 */
package app.mesh.ble;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;

import java.util.ArrayList;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import app.device.CommonUtils;

public class MeshItemAdapter extends RecyclerView.Adapter {

    public boolean showAqi = false;
    /**
     * Holds Group or ProvisionedMeshNode objects; binding casts anything that is not a Group to
     * ProvisionedMeshNode.
     */
    public ArrayList<Object> items = new ArrayList<>();
    public boolean showNodesOnly = false;
    public ItemSelectListener listener;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder h = (ItemViewHolder)holder;
        Object item = items.get(position);
        String name;
        // A group row shows only its name and hides the node card. A node row shows the card and
        // blanks the group text, because recycled rows would otherwise keep old text.
        if (item instanceof Group) {
            name = ((Group)item).getName();
            h.groupNameView.setText(name);
            h.cardView.setVisibility(View.GONE);
        } else {
            name = ((ProvisionedMeshNode)item).getNodeName();
            h.cardView.setVisibility(View.VISIBLE);
            h.nodeNameView.setText(name);
            h.groupNameView.setText("");
        }
        if (showAqi) {
            // When no icon level is recorded for this name, level -1 is passed to getAqiIconRes.
            int level = -1;
            if (MeshHelper.nodeIcons.containsKey(name)) {
                level = MeshHelper.nodeIcons.get(name);
            }
            int iconRes = CommonUtils.getAqiIconRes(level);
            h.aqiView.setImageResource(iconRes);
            h.aqiView.setVisibility(View.VISIBLE);
        } else {
            h.aqiView.setVisibility(View.GONE);
        }
        // The tag and a new listener are set on every bind, so a recycled row reports its current
        // position.
        h.itemView.setTag(position);
        h.itemView.setOnClickListener(new ItemClickListener(this, h));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_mesh_group, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void reloadItems() {
        items.clear();
        if (this.showNodesOnly) {
            items.addAll(MeshHelper.getFilteredNodes());
        } else {
            items.addAll(MeshHelper.getUserNodes());
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nodeNameView;
        public final TextView groupNameView;
        public final ImageView aqiView;
        public CardView cardView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            this.cardView = itemView.findViewById(R.id.cvCard);
            this.nodeNameView = itemView.findViewById(R.id.tvNodeName);
            this.groupNameView = itemView.findViewById(R.id.tvGroupName);
            this.aqiView = itemView.findViewById(R.id.ivAqi);
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(Object item);
    }
}
