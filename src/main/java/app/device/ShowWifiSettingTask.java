package app.device;

import android.content.Intent;
import android.view.View;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.WifiScanFragment;

/**
 * Runnable that switches the device screen to the Wi-Fi setting view for one chosen device address
 * and mode.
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
        // Holding the activity lock keeps view changes, device selection and the GATT checks below
        // consistent with other code that locks the activity.
        synchronized (deviceActivity) {
            deviceActivity.scanDeviceLayout.setVisibility(View.GONE);
            deviceActivity.leftMenuLayout.setVisibility(View.GONE);

            deviceActivity.selectDevice(selectedAddress, mode);

            WifiScreen wifiScreen = deviceActivity.wifiScreen;
            if(wifiScreen != null){
                // The fragment's listener is cleared only when the Wi-Fi screen does not keep the
                // scan listener, so a discarded scan stops calling back into it.
                if (!wifiScreen.keepScanListener()) {
                    WifiScanFragment wifiScanFragment = deviceActivity.wifiScanFragment;
                    if (wifiScanFragment != null) {
                        synchronized (wifiScanFragment) {
                            wifiScanFragment.listener = null;
                        }
                    }
                }
                c.m.b.g0 fragmentManager = deviceActivity.F();
                c.m.b.j_2 transaction;
                // If the Wi-Fi screen is already the current fragment it is only shown again;
                // otherwise it is added to the container with the tag "WIFI_SETTING".
                if (deviceActivity.wifiScreen == deviceActivity.currentFragment) {
                    transaction = new c.m.b.j_2(fragmentManager);
                    transaction.j(deviceActivity.wifiScreen);
                } else {
                    transaction = new c.m.b.j_2(fragmentManager);
                    transaction.e(R.id.fragment_container, deviceActivity.wifiScreen, "WIFI_SETTING");
                }
                transaction.c();
                WifiScreen shownScreen = deviceActivity.wifiScreen;
                // currentFragment must be updated after commit so the next run takes the show-only
                // branch.
                deviceActivity.currentFragment = shownScreen;
                shownScreen.setDevice(deviceActivity.device);
                synchronized (deviceActivity) {
                    // Any missing GATT handle or characteristic means the link is not ready, so
                    // the screen waits in the connecting state.
                    if (deviceActivity.bluetoothGatt == null || deviceActivity.writeCharacteristic == null || deviceActivity.notifyCharacteristic == null) {
                        deviceActivity.wifiScreen.setStatus(WifiScreen.WifiState.SEND_REQ_CONNECTING);
                    } else {
                        deviceActivity.wifiScreen.setStatus(WifiScreen.WifiState.START);
                    }
                }
                // With Bluetooth off, the system enable request is launched with request code 1
                // and the screen stays in connecting, overriding START set above.
                if (!deviceActivity.bluetoothAdapter.isEnabled()) {
                    deviceActivity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
                    deviceActivity.wifiScreen.setStatus(WifiScreen.WifiState.SEND_REQ_CONNECTING);
                }
            }

        }
    }
}
