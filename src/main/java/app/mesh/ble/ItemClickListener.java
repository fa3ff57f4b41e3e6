/*
 * Forwards a row click to the adapter's select listener, passing the item at the position that
 * onBindViewHolder stored in the row's tag; it does nothing when no listener is set.
 */
package app.mesh.ble;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {

    public final MeshItemAdapter adapter;
    public final MeshItemAdapter.ItemViewHolder holder;

    public ItemClickListener(final MeshItemAdapter adapter, final MeshItemAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        MeshItemAdapter ade = adapter;
        if (ade.listener != null) {
            int pos = (int)holder.itemView.getTag();
            ade.listener.onItemSelected(adapter.items.get(pos));
        }
    }
}
