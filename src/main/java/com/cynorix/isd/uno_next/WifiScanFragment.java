/*
 * Shows the Wi-Fi access points that the phone scans, behind a "connecting" overlay while a BLE
 * sensor device is being connected. Calls to updateState drive the flow: moving from
 * BLE_CONNECTING to WIFI_STATUS_UPDATE runs checkWifiEnabled, which obtains the WifiManager, and
 * then startScan. The broadcast receiver takes the scan results and Wi-Fi state changes, passes
 * results to WifiApAdapter and hides the overlay. Failed scans retry after one second through the
 * main-thread handler. The scanning and pendingScan flags are shared between the receiver,
 * startScan and onScanFailure, mostly under the fragment's monitor.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.device.CommonUtils;
import app.device.WifiApAdapter;
import app.device.WifiScanStatusUpdater;
import app.ble.scan.SensorDevice;

import java.util.List;

public class WifiScanFragment extends Fragment {
    public static final String TAG = WifiScanFragment.class.getName();
    public SensorDevice bleDevice;

    public ScanListener listener;
    public WifiApAdapter adapter;

    /**
     * Comes from the "column-count" argument: 1 or less gives a vertical list, and a value such as
     * 3 gives a three-column grid.
     */
    public int columnCount = 1;
    /**
     * True from a successful WifiManager.startScan until its results broadcast arrives; while
     * true, startScan does nothing.
     */
    public boolean scanning;
    /**
     * Set when a scan is asked for while Wi-Fi is off; a later WIFI_STATE_CHANGED broadcast then
     * retries the scan.
     */
    public boolean pendingScan;
    /**
     * Stays null until checkWifiEnabled runs, and startScan returns at once while it is null.
     */
    public WifiManager wifiManager;
    public BroadcastReceiver wifiReceiver = null;

    public Activity activity;
    public Handler handler = new Handler(Looper.getMainLooper());;
    public ScanState state;
    public ImageView lockIcon;
    public TextView ssidText;
    public ImageView wifiIcon;

    /**
     * Posted with a 1000 ms delay by onScanFailure and removed by startScan, showConnecting and
     * onDestroyView.
     */
    public Runnable scanRetryTask = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };
    public View connectedStatusView;
    public View dialogView;
    public TextView dialogText;

    /**
     * Has no methods; it is only handed on to WifiApAdapter, which receives the taps.
     */
    public interface ScanListener {
    }
    /**
     * BLE_CONNECTING keeps the overlay up and makes the receiver drop scan results;
     * WIFI_STATUS_UPDATE lets results reach the list.
     */
    public enum ScanState { BLE_CONNECTING, WIFI_STATUS_UPDATE }
    public WifiScanFragment() {
    }

    public WifiScanFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Falls back to the host from getActivity() when the no-argument constructor was used, so later
        // registerReceiver and runOnUiThread calls have an activity.
        if ( this.activity == null){
            this.activity = getActivity();;
        }

        // The field initializer already creates the handler, so this only rebuilds it if something
        // set it to null.
        if ( this.handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_scan_fragement, container, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
        Context context = view.getContext();

        connectedStatusView = view.findViewById(R.id.connected_status);
        connectedStatusView.setVisibility(View.GONE);

        ssidText = (TextView) view.findViewById(R.id.wifi_ssid);
        lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
        wifiIcon = (ImageView) view.findViewById(R.id.wifi_icon);
        dialogView = view.findViewById(R.id.dialog);
        dialogView.setClickable(true);

        dialogText = (TextView) view.findViewById(R.id.dialog_text);
        dialogText.setText(CommonUtils.getStringRes(R.string.connecting_ellipsis) + "\n"
                + CommonUtils.getStringRes(R.string.go_close_to_device));

        // Each new view starts in BLE_CONNECTING with both scan flags cleared. showConnecting
        // hides the overlay instead of showing it if DeviceActivity reports that BLE is not ready.
        state = ScanState.BLE_CONNECTING;

        this.scanning = false;
        this.pendingScan = false;
        showConnecting();

        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        // The adapter takes whatever listener is set now; setListener updates it later.
        recyclerView.setAdapter(adapter=new WifiApAdapter(listener));
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // The receiver is created once and cleared in onDestroyView. A view created again after
        // that gets a fresh receiver, so it is never registered twice.
        if (wifiReceiver == null) {
            wifiReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    synchronized (this) {
                        // Results are discarded during BLE connecting, but a results broadcast
                        // still clears scanning, so a later startScan is not blocked by an old
                        // scan.
                        if (state == ScanState.BLE_CONNECTING) {
                            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                                synchronized (WifiScanFragment.this) {
                                    scanning = false;
                                }
                            }
                            return;
                        }

                        // Only a results broadcast that arrives while this fragment's scan is
                        // running is used. EXTRA_RESULTS_UPDATED false means the scan gave no new
                        // results, and that case goes through the failure and retry path.
                        if (scanning && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                                synchronized (WifiScanFragment.this) {
                                    scanning = false;
                                    pendingScan = false;

                                    if ( wifiManager != null) {
                                        List<ScanResult> results = wifiManager.getScanResults();
                                        adapter.setScanResults(results);

                                        // The overlay is hidden only once real results are in the
                                        // list and BLE connecting is over.
                                        if ( state != ScanState.BLE_CONNECTING) {
                                            hideConnecting();
                                        }
                                    }
                                }
                            } else {
                                onScanFailure();
                            }
                        } else if (!scanning && pendingScan && intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                            startScan();
                        }
                    }
                }
                };
        }

        // Registered on the activity, so it must be unregistered in onDestroyView, or the receiver outlives
        // the view.
        activity.registerReceiver(wifiReceiver, filter);

        return view;
    }

    /**
     * Must run before startScan can do anything, because it fills wifiManager. If Wi-Fi is off, a
     * dialog asks the user to turn it on; its OK button only dismisses it.
     */
    public final void checkWifiEnabled() {
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.wifi_not_enabled);
            builder.setMessage(R.string.please_turn_on_wifi);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (wifiReceiver != null) {
            activity.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        // Drops a queued retry so that startScan does not run after the view is gone.
        handler.removeCallbacks(scanRetryTask);

        listener = null;
        scanning= false;
        pendingScan = false;
        // The adapter is used without a null check, so this needs onCreateView to have run for
        // this view.
        adapter.listener = null;
        adapter.setScanResults(null);
        adapter = null;
    }

    /**
     * Sets the listener that the access point list hands taps to, also on a list already shown.
     */
    public synchronized void setListener(ScanListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.listener = listener;
        }
    }

    /**
     * Clears only the fragment's field; the adapter keeps its listener until setListener or
     * onDestroyView.
     */
    public synchronized void detachListener() {
        this.listener = null;
    }

    /**
     * Does nothing while a scan is running. With Wi-Fi on, it requests a scan: a false return goes
     * to onScanFailure (retry in 1 s), and true sets scanning until the results broadcast. With
     * Wi-Fi off, it defers the scan through pendingScan.
     */
    public final synchronized void startScan() {
        if (null == wifiManager) return;

        if (!scanning) {
            handler.removeCallbacks(scanRetryTask);

            if (wifiManager.isWifiEnabled()) {
                boolean result = wifiManager.startScan();

                if (!result) {
                    Log.d(TAG, "scan Fail");
                    onScanFailure();
                } else {
                    scanning = true;
                }

                // Cleared after both success and failure, since the request was made either way.
                pendingScan = false;
            } else {
                pendingScan = true;
            }

            // If DeviceActivity reports BLE not ready, the overlay is hidden. Otherwise
            // WifiScanStatusUpdater is run on the UI thread with this fragment.
            if ( DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                hideConnecting();
            } else {
                activity.runOnUiThread(new WifiScanStatusUpdater(this));
            }
        }
    }

    /**
     * Clears both flags so that the retried startScan is not skipped as already scanning.
     */
    public final synchronized void onScanFailure() {
        Log.d(TAG, "scanFailure");
        scanning = false;
        pendingScan = false;
        handler.postDelayed(scanRetryTask, 1000); // retry
    }

    /**
     * Only a change to a different device resets its Wi-Fi status and goes back to BLE_CONNECTING.
     * Setting the same device again does nothing, and null is just stored.
     */
    public synchronized void setBleDevice(SensorDevice device) {
        if ( bleDevice != device){
            bleDevice = device;

            if (bleDevice != null) {
                Log.e("@@", "Set Wifi Status when set ble");
                bleDevice.resetWifiStatus();
                state = ScanState.BLE_CONNECTING;
                showConnecting();
            }
        }
    }

    /**
     * Also cancels any pending scan retry, so no scan starts while the overlay is up.
     */
    public void showConnecting() {
        if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady() ) {
            hideConnecting();
            return;
        }

        if (bleDevice != null) {
            Log.e("@@", "show connecting !! reset wifi Q_Q");
            bleDevice.resetWifiStatus();
        }

        handler.removeCallbacks(scanRetryTask);

        // dialogView is null before onCreateView, and then only the device reset and the retry
        // cancel take place.
        if ( dialogView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialogText != null) {
                        dialogText.setText(activity.getString(R.string.connecting_ellipsis) + "\n"
                                + CommonUtils.getStringRes(R.string.go_close_to_device));
                    }
                    dialogView.setVisibility(View.VISIBLE);
                }
            });
        }


    }

    /**
     * dialogView is used without a null check, so this needs the view to have been created.
     */
    public void hideConnecting() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * From BLE_CONNECTING to WIFI_STATUS_UPDATE, the scan starts. From any other state back to
     * BLE_CONNECTING, the overlay returns and the device's Wi-Fi status is reset. Same-state calls
     * change nothing here, but every call refreshes the status row below.
     */
    public void updateState(ScanState newState) {
        ScanState currentState = state;
        state = newState;

        if ( currentState == ScanState.BLE_CONNECTING) {

            if ( newState == ScanState.WIFI_STATUS_UPDATE) {
                checkWifiEnabled();
                startScan();
            }
        } else {
            if ( state == ScanState.BLE_CONNECTING) {
                showConnecting();

                if ( bleDevice != null){
                    Log.e("@@", "BEL CONNECTING for reset wifi");
                    bleDevice.resetWifiStatus();
                }
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized ( WifiScanFragment.this) {
                    // isAdded() is checked on the UI thread because the fragment may have been detached
                    // by the time this runs.
                    if ( bleDevice == null || isAdded() == false) return;

                    // The status row is shown only when the device reports a connection with a
                    // non-empty SSID.
                    if ( bleDevice.wifiConnected && !TextUtils.isEmpty(bleDevice.wifiSsid)) {
                        ssidText.setText(bleDevice.wifiSsid);

                        // A status of 1, which the debug view labels "open", hides the lock icon;
                        // any other value shows it.
                        if ( bleDevice.wifiStatus == 1) {
                            lockIcon.setVisibility(View.GONE);
                        } else {
                            lockIcon.setVisibility(View.VISIBLE);
                        }

                        Integer rssi = bleDevice.getWifiRssi();

                        if ( rssi != null) {
                            if (bleDevice.isWifiOnlyMode()) {
                                wifiIcon.setImageResource(R.drawable.ic_rssi_bar);
                                // The image level is rssi + 200, so an rssi of -60 gives level
                                // 140, which picks the bar image.
                                wifiIcon.setImageLevel(rssi + 200);
                            } else {
                                wifiIcon.setImageResource(R.drawable.wifi_error);
                            }
                            connectedStatusView.setVisibility(View.VISIBLE);
                        } else {
                            wifiIcon.setImageResource(R.drawable.wifi_0);
                            connectedStatusView.setVisibility(View.GONE);
                        }
                    } else {
                        connectedStatusView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
