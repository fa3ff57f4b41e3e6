/*
 * Passes a tap on a row's sensor control to the adapter's listener as ActionType.SENSOR with that
 * row's device; nothing happens when no listener is set.
 */
package app.device.list;

import android.view.View;

import com.cynorix.isd.uno_next.MainActivity;

/**
     * Sensor瀏覽按鍵按下
     */
    public class SensorClickListener implements View.OnClickListener {
        public final DeviceAdapter.DeviceViewHolder holder;

        public SensorClickListener(DeviceAdapter.DeviceViewHolder holder, DeviceAdapter adapter) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (holder.adapter.listener != null) {
                final int pos = holder.getAdapterPosition();
                // A negative position means the holder is detached from any row, so the device
                // list cannot be indexed.
                if (pos < 0) {
                    return;
                }
                ((MainActivity.DeviceActionCallback) holder.adapter.listener).onDeviceAction(holder.adapter.devices.get(pos), DeviceAdapter.ActionType.SENSOR);
            }
        }
    }
