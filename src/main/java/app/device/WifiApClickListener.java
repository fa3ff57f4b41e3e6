/*
 * Row click handler for the Wi-Fi access point list. If the device activity reports Bluetooth not
 * ready, it only asks for Bluetooth. Otherwise it switches the scan fragment to its connecting
 * state and posts a ShowWifiSettingTask to the UI thread with the tapped row's SSID and security
 * code.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.WifiScanFragment;

public class WifiApClickListener implements View.OnClickListener {
    public final WifiApAdapter adapter;
    public final WifiApAdapter.ApViewHolder holder;

    public WifiApClickListener(WifiApAdapter adapter, WifiApAdapter.ApViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        WifiScanFragment.ScanListener listener = adapter.listener;
        // With no listener set on the adapter, the tap does nothing.
        if (listener != null) {
            // Read at tap time, so it reflects whichever row the recycled holder is currently
            // bound to. For the "others" row this is a null SSID with security -1.
            WifiApAdapter.ApInfo apInfo = holder.apInfo;
            // Assumes the adapter's listener is a ScanListenerAdapter; any other type throws
            // ClassCastException here.
            ScanListenerAdapter connectListener = (ScanListenerAdapter) listener;
            DeviceActivity activity = DeviceActivity.instance;
            // A missing activity instance is treated as ready, so the connect path still runs.
            if (activity != null && !activity.isBleReady()) {
                DeviceActivity.instance.ensureBluetooth();
            } else {
                // The connecting state is shown before the settings task is posted, so it is
                // visible while that task waits to run.
                connectListener.activity.wifiScanFragment.showConnecting();
                String ssid = apInfo.ssid;
                int security = apInfo.security;
                connectListener.activity.runOnUiThread(new ShowWifiSettingTask(connectListener, ssid, security));
            }
        }
    }
}
