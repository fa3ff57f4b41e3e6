/*
 * Forwards a tap on a row's Wi-Fi icon to the adapter's listener, passing the tapped row's
 * SensorDevice with ActionType.WIFI.
 */
package app.device.list;

import android.view.View;

import com.cynorix.isd.uno_next.MainActivity;

public class WifiClickListener implements View.OnClickListener {
    public final DeviceAdapter.DeviceViewHolder holder;
    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // A negative position means the holder is not bound to any row right now, so there is no
        // device to report.
        if (position < 0) {
            return;
        }
        ((MainActivity.DeviceActionCallback) holder.adapter.listener).onDeviceAction(holder.adapter.devices.get(position), DeviceAdapter.ActionType.WIFI);
    }
    public WifiClickListener(DeviceAdapter.DeviceViewHolder viewHolder,DeviceAdapter deviceAdapter){
        holder = viewHolder;
    }
}
