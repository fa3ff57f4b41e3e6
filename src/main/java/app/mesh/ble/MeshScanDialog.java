/*
 * Dialog fragment that lists nearby mesh-capable devices reported by the shared scan helper and
 * opens the add-connect screen for the one the user taps. The helper pushes devices into
 * onDeviceUpdated, which filters them, appends new addresses to scanResults and posts a list
 * refresh on the dialog's handler. ScanResultAdapter draws each entry with an icon for free to
 * provision, a node of this network, or a node of another network. The helper is put in mesh mode
 * on resume and taken out of it on pause, when its listener is handed back to previousListener if
 * this dialog still holds it.
 */
package app.mesh.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.device.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MeshScanDialog extends DialogFragment implements SpeedScanHelper.ScanListener {
    public ProgressBar progressBar;
    public Handler handler;
    public ListView resultList;
    public ImageButton scanButton;
    public ScanResultAdapter scanAdapter;
    /**
     * Devices shown in the list, at most one per address; onDeviceUpdated appends to it, and the
     * adapter and the item click handler index it by row position.
     */
    public ArrayList<SensorDevice> scanResults;
    /**
     * Addresses whose checkbox is shown ticked; the adapter only tests whether the address is a
     * key.
     */
    public HashMap<String, Boolean> selectedKeys = new HashMap<>();
    /**
     * While true, unprovisioned devices are listed too; once false, only devices advertising the
     * mesh proxy service get through.
     */
    public boolean firstScan = true;
    /**
     * When false, devices whose serial number is not a node of the local network are skipped.
     */
    public boolean allowForeignNodes = true;
    public boolean hideCheckboxes = true;
    /**
     * When set, connectToNode hands this task to the add-connect screen and clears that screen's
     * pending rebind state.
     */
    public Runnable onComplete = null;
    /**
     * The scan listener that the dialog replaced (the device service), handed back when it goes.
     */
    public SpeedScanHelper.ScanListener previousListener;

    /**
     * onCreateDialog replaces this handler with a new one, so anything posted before then goes to
     * this first handler.
     */
    public MeshScanDialog() {
        this.scanResults = new ArrayList<>();
        this.handler = new Handler();
    }

    /**
     * Adapter over scanResults; each position is a list index and also serves as the item id.
     */
    public class ScanResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View vLayout = convertView;
            // Reuses the recycled row when there is one and inflates item_scanresult only when
            // there isn't.
            if (convertView == null) {
                vLayout = LayoutInflater.from(getActivity()).inflate(R.layout.item_scanresult, null, true);
            }
            ImageView ivImg = (ImageView) vLayout.findViewById(R.id.ivImage);
            TextView tvTitle = (TextView) vLayout.findViewById(R.id.tvTitle);
            TextView tvSub = (TextView) vLayout.findViewById(R.id.tvSubTitle);
            TextView tvDesc = (TextView) vLayout.findViewById(R.id.tvDesc);

            tvTitle.setTag(position);
            tvSub.setTag(position);

            SensorDevice sensorDevice = scanResults.get(position);
            ScanResult sr = sensorDevice.scanResult;

            CheckBox cbSelect = (CheckBox) vLayout.findViewById(R.id.cbSelect);
            // The checkbox is disabled and only shows state: ticked when the device address is in
            // selectedKeys, hidden when hideCheckboxes is true.
            cbSelect.setEnabled(false);
            cbSelect.setVisibility(hideCheckboxes ? View.GONE : View.VISIBLE);
            cbSelect.setChecked(selectedKeys.containsKey(sensorDevice.getAddress()));

            // A device without the mesh proxy service is shown as free to provision; with it, the
            // icon depends on whether its serial number is a node of the local network.
            boolean isProv = MeshHelper.isMeshProxyService(sr);
            String title = sensorDevice.serialNumber + " " + sr.getDevice().getAddress();
            String subtitle = "isProv:" + isProv + " rssi:" + sr.getRssi();
            boolean inNetwork = MeshHelper.hasNode(sensorDevice.serialNumber);
            String description;
            if (!isProv) {
                ivImg.setBackgroundColor(0);
                ivImg.setImageResource(R.drawable.ic_mesh_free);
                description = "Press to Provising";
            } else {
                if (inNetwork) {
                    ivImg.setImageResource(R.drawable.ic_mesh_my);
                    description = "node in network";
                } else {
                    ivImg.setImageResource(R.drawable.ic_mesh_not_my);
                    description = "node NOT in network";
                }
            }

            tvTitle.setText(title);
            tvSub.setText(subtitle);
            tvDesc.setText(description);
            return vLayout;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("MeshScanDialog", "MeshScanDialog onDestory");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scan helper keeps to mesh mode (Repeaters listed, unknown mesh devices read) and to
        // this listener only while the dialog is in front.
        SpeedScanHelper.meshMode = false;
        // The listener is handed back only if this dialog is still the helper's listener, so a
        // listener set since then is not overwritten.
        if (SpeedScanHelper.instance.listener == this) {
            SpeedScanHelper.instance.listener = previousListener;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SpeedScanHelper.meshMode = true;
    }

    @Override
    public void onScanEnded() {
        // The redraw is posted to the dialog's handler instead of done inline, so it runs on the
        // thread that created the handler.
        handler.post(new AdapterRefreshTask(this));
    }

    @Override
    public void onScanRefresh() {
    }

    @Override
    public void onDeviceUpdated(SensorDevice device) {
        // Takes the helper's latest scan result for this address over the one the device already
        // carries.
        if (SpeedScanHelper.instance.getScanResult(device.getAddress()) != null) {
            device.scanResult = SpeedScanHelper.instance.getScanResult(device.getAddress());
        }
        StringBuilder sb;
        // A device with no scan result is dropped, because the adapter reads the result's device
        // address and RSSI to draw the row.
        if (device.scanResult == null) {
            sb = new StringBuilder();
            sb.append("No Scan Result");
            sb.append(device.serialNumber);
            sb.append(":");
            sb.append(device.getAddress());
            Log.e("MeshScanDialog", sb.toString());
            return;
        }
        // Only repeater or lite devices are listed; any other device is logged and skipped.
        if (!device.isRepeaterOrLite()) {
            sb = new StringBuilder();
            sb.append("On Not Support Mesh=");
            sb.append(device.serialNumber);
            sb.append(" ");
            sb.append(device.getAddress());
            Log.e("MeshScanDialog", sb.toString());
            return;
        }
        sb = new StringBuilder();
        sb.append("On Finish=");
        sb.append(device.serialNumber);
        sb.append(" ");
        sb.append(device.getAddress());
        Log.e("MeshScanDialog", sb.toString());
        // Once firstScan is false, unprovisioned devices are skipped and only proxy devices are
        // added.
        if (!this.firstScan && !MeshHelper.isMeshProxyService(device.scanResult)) {
            sb = new StringBuilder();
            sb.append("Skip one unprov node:");
            sb.append(device.serialNumber);
            sb.append(":");
            sb.append(device.getAddress());
            Log.e("MeshScanDialog", sb.toString());
            return;
        }
        if (!this.allowForeignNodes) {
            Activity activity = MeshHelper.currentActivity;
            if (!MeshHelper.hasNode(device.serialNumber)) {
                sb = new StringBuilder();
                sb.append("Skip one not my node:");
                sb.append(device.serialNumber);
                sb.append(":");
                sb.append(device.getAddress());
                Log.e("MeshScanDialog", sb.toString());
                return;
            }
        }
        // Addresses are compared ignoring case, so AA:BB:CC:DD:EE:FF and aa:bb:cc:dd:ee:ff are one
        // entry; a device already listed is not added again, but a refresh is still posted.
        if (!containsDevice(device)) {
            this.scanResults.add(device);
        }
        handler.post(new AdapterRefreshRunnable(this));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View vLayout = getActivity().getLayoutInflater().inflate(R.layout.mesh_scan_fragment, null);
        // Sets up the shared scan helper and stops any scan in progress before the list is built.
        SpeedScanHelper.init(getActivity());
        SpeedScanHelper.instance.stopScan();
        this.progressBar = (ProgressBar) vLayout.findViewById(R.id.pbLoading);
        this.handler = new Handler();
        // The OK listener does nothing beyond a null check, so OK simply closes the dialog.
        Dialog dialog = new AlertDialog.Builder(requireContext()).setView(vLayout).setPositiveButton(getString(R.string.ok), new ScanDialogOkListener(this)).create();
        this.resultList = (ListView) vLayout.findViewById(R.id.lvList);
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // The row position i indexes scanResults directly, the same mapping the adapter
                // uses.
                SensorDevice bleDevice = scanResults.get(i);
                ScanResult sr = bleDevice.scanResult;
                SpeedScanHelper.instance.stopScan();
                // Scanning is stopped and the helper's state reset before either branch below,
                // including the one that waits for the user.
                SpeedScanHelper.instance.resetState(true);
                // A proxy device that is not a node of this network needs confirmation first;
                // DeviceItemClickTask, which calls connectToNode, is passed as the action for that
                // dialog.
                if (MeshHelper.isMeshProxyService(sr) && !MeshHelper.hasNode(bleDevice.serialNumber)) {
                    CommonUtils.showResetDialog(getActivity(), getString(R.string.mesh_cannot_select), new DeviceItemClickTask(MeshScanDialog.this, bleDevice));
                    return;
                }
                connectToNode(bleDevice);
                SpeedScanHelper.instance.removeAddress(bleDevice.getAddress());
                dismiss();
            }
        });
        this.scanAdapter = new ScanResultAdapter();
        this.resultList.setAdapter(this.scanAdapter);
        this.scanButton = (ImageButton) vLayout.findViewById(R.id.btnScan);
        this.scanButton.setOnClickListener(new ScanRefreshClickListener(this));
        // A delayed task is posted 300 ms after setup, once the list, adapter and scan button
        // above are assigned.
        this.handler.postDelayed(new ButtonClickRunnable(this), 300L);
        return dialog;
    }

    /**
     * Stores the device in a static field of the add-connect screen, starts that screen from this
     * fragment's context and closes the dialog.
     */
    public void connectToNode(SensorDevice device) {
        Log.e("MeshScanDialog", "@@M Set Device:" + device.serialNumber + " sr=" + device.scanResult);
        MeshAddConnectActivity.bleDevice2 = device;
        // The add-connect screen's static completion task, rebind flag and pending task are
        // replaced only when onComplete is set; otherwise they keep what they held.
        if (onComplete != null) {
            Log.e("MeshScanDialog", "@@M Set onComplete");
            MeshAddConnectActivity.onComplete = onComplete;
            MeshAddConnectActivity.rebindPending = false;
            MeshAddConnectActivity.pendingTask = null;
        }
        Intent intent = new Intent(getActivity(), MeshAddConnectActivity.class);
        Object host = getHost();
        // With no host the method throws IllegalStateException before any activity starts, but
        // after the static device field above is already set.
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        Context context = getContext();
        ContextCompat.startActivity(context, intent, null);
        dismiss();
    }

    /**
     * Walks scanResults comparing addresses ignoring case and returns true at the first match; an
     * empty list gives false.
     */
    public synchronized boolean containsDevice(SensorDevice sensorDevice) {
        Iterator<SensorDevice> it = scanResults.iterator();
        while (it.hasNext()) {
            if (it.next().getAddress().equalsIgnoreCase(sensorDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }
}
