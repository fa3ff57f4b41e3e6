/*
 * Posted to the UI thread by DeviceListFragment.notifyResult; copies the fragment's sensorData
 * into its adapter, and does nothing before the adapter exists.
 */
package app.device;

public class AdapterRefreshRunnable implements Runnable {
    public final DeviceListFragment fragment;

    public AdapterRefreshRunnable(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.adapter != null) {
            this.fragment.adapter.setDevice(this.fragment.sensorData);
        }

    }
}
