/*
 * Sends a tap on a device row's mesh control to the adapter's listener as
 * MainActivity.DeviceActionCallback, passing that row's device with ActionType.MESH.
 */
package app.device.list;

import android.view.View;

import com.cynorix.isd.uno_next.MainActivity;

/**
     * mesh按鍵按下
     */
    public class MeshClickListener implements View.OnClickListener {
        public final DeviceAdapter.DeviceViewHolder holder;

        public MeshClickListener(DeviceAdapter.DeviceViewHolder holder, DeviceAdapter adapter) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            final int pos = holder.getAdapterPosition();
            // A negative adapter position means the holder is not bound to a row, so the devices
            // list cannot be indexed.
            if (pos < 0) {
                return;
            }
            ((MainActivity.DeviceActionCallback) holder.adapter.listener).onDeviceAction(holder.adapter.devices.get(pos), DeviceAdapter.ActionType.MESH);
        }
    }
