/*
 * Runnable that hides the reload button and tab group, opens Wi-Fi setup for the given address and
 * mode, then shows the setup fragment and sets its starting status. The status is
 * SEND_REQ_CONNECTING when the GATT object or either characteristic is missing, or when Bluetooth
 * is off; otherwise it is START.
 */
package app.device;

import android.content.Intent;
import android.view.View;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.WifiScanFragment;

/**
 * Runnable that switches the device screen to the Wi-Fi setting view for one chosen network (SSID
 * and security type).
 */
public class ShowWifiSettingTask implements Runnable {
    public final ScanListenerAdapter owner;
    public final String address;
    public final int mode;

    public ShowWifiSettingTask(ScanListenerAdapter scanListenerAdapter, String address, int mode) {
        this.owner = scanListenerAdapter;
        this.address = address;
        this.mode = mode;
    }

    @Override
    public void run() {
        DeviceActivity deviceActivity = this.owner.activity;
        String selectedAddress = this.address;
        int mode = this.mode;
        DeviceActivity currentInstance = DeviceActivity.instance;
        // Holds the activity's monitor for the whole switch; the nested synchronized block below
        // re-enters the same monitor, which Java allows.
        synchronized (deviceActivity) {
            deviceActivity.reloadButton.setVisibility(View.GONE);
            deviceActivity.tabGroup.setVisibility(View.GONE);

            // Runs before wifiSetupFragment is read, so the fragment checked below is the one left
            // after this call.
            deviceActivity.showWifiSetup(selectedAddress, mode);

            WifiScreen wifiScreen = deviceActivity.wifiSetupFragment;
            // When there is no setup fragment, only the hidden controls and the showWifiSetup call
            // take effect.
            if(wifiScreen != null){
                // Unless the setup screen asks to keep it, the scan fragment's listener is cleared
                // under that fragment's lock, so scan results stop arriving.
                if (!wifiScreen.keepScanListener()) {
                    WifiScanFragment wifiScanFragment = deviceActivity.wifiScanFragment;
                    if (wifiScanFragment != null) {
                        synchronized (wifiScanFragment) {
                            wifiScanFragment.listener = null;
                        }
                    }
                }
                androidx.fragment.app.FragmentManager fragmentManager = deviceActivity.getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction;
                // If the Wi-Fi screen is already the current fragment it is only shown again;
                // otherwise it replaces the container's fragment with the tag "WIFI_SETTING".
                if (deviceActivity.wifiSetupFragment == deviceActivity.currentFragment) {
                    transaction = fragmentManager.beginTransaction();
                    transaction.show(deviceActivity.wifiSetupFragment);
                } else {
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, deviceActivity.wifiSetupFragment, "WIFI_SETTING");
                }
                // commit only schedules the transaction, so the calls below may reach the fragment
                // before it is attached.
                transaction.commit();
                WifiScreen shownScreen = deviceActivity.wifiSetupFragment;
                // Recording the shown fragment makes the next run take the show branch instead of
                // replacing it again.
                deviceActivity.currentFragment = shownScreen;
                shownScreen.setDevice(deviceActivity.device);
                synchronized (deviceActivity) {
                    // If any of the GATT object or the two characteristics is null, the fragment
                    // waits in the connecting status.
                    if (deviceActivity.gatt == null || deviceActivity.notifyCharacteristic == null || deviceActivity.writeCharacteristic == null) {
                        deviceActivity.wifiSetupFragment.setStatus(WifiScreen.WifiState.SEND_REQ_CONNECTING);
                    } else {
                        deviceActivity.wifiSetupFragment.setStatus(WifiScreen.WifiState.START);
                    }
                }
                // With Bluetooth off, it asks the system to enable it with request code 1 and
                // forces the connecting status, replacing any START set just above.
                if (!deviceActivity.bluetoothAdapter.isEnabled()) {
                    deviceActivity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
                    deviceActivity.wifiSetupFragment.setStatus(WifiScreen.WifiState.SEND_REQ_CONNECTING);
                }
            }

        }
    }
}
