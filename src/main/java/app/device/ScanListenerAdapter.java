/*
 * Holds the DeviceActivity behind the Wi-Fi scan callbacks; ShowWifiSettingTask reaches that
 * screen through its activity field.
 */
package app.device;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.WifiScanFragment;

public class ScanListenerAdapter implements WifiScanFragment.ScanListener {
    public final DeviceActivity activity;

    public ScanListenerAdapter(DeviceActivity deviceActivity) {
        this.activity = deviceActivity;
    }
}
