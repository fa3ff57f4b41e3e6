/*
 * Screen for managing the Bluetooth mesh network held in the static MeshHelper.meshManager: it
 * lists the network's provisioned nodes and opens a per-node menu, saves or loads the network in
 * five preference slots, and imports network JSON from a picked file or from a URL read by the QR
 * scanner view. Preferences map each node name to a Bluetooth address, and createBleDevice builds
 * a SensorDevice from it; connectNode hands that device and follow-up tasks to
 * MeshAddConnectActivity through its static fields before starting it. List refreshes run as tasks
 * posted with short delays on the shared handler.
 */
package com.cynorix.isd.uno_next.mesh;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;

import app.device.CommonUtils;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.mesh.ble.CancelDialogListener;
import app.mesh.ble.DeleteNodeTask;
import app.mesh.ble.DismissClickListener;
import app.mesh.ble.ExportNetworkClickListener;
import app.mesh.ble.ImportNetworkCallback;
import app.mesh.ble.MeshHelper;
import app.mesh.ble.MeshItemAdapter;
import app.mesh.ble.MeshListRefreshTask;
import app.mesh.ble.MeshListRefreshTaskAlt;
import app.mesh.ble.NetworkMenuClickListener;
import app.mesh.ble.NodeMenuClickListener;
import app.mesh.ble.OpenScanDialogListener;
import app.mesh.ble.RefreshListTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MeshManageActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "MeshManageActivity";
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Created with the activity, so it posts to the main thread; every list refresh task in this
     * screen is delayed through it.
     */
    public Handler handler = new Handler();
    public TextView titleView;
    public RecyclerView nodeList;
    public ImageView addButton;
    public ImageButton menuButton;
    public MeshItemAdapter nodeAdapter;
    /**
     * Stays null until onCreate finds the view in the layout; back presses and scan results use it
     * afterwards.
     */
    public ZXingScannerView scannerView = null;
    /**
     * Holds the node whose function menu was last built; it is set only after the node's saved
     * address produced a device.
     */
    public ProvisionedMeshNode selectedNode;
    /**
     * Keeps the slot dialog last shown by switchNetworkMenu.
     */
    public AlertDialog dialog = null;

    // Shows the five saved network slots; either saves the current network into one or loads one.
    public void switchNetworkMenu(boolean exportOnly) {
        List<HashMap<String, String>> listItems = new ArrayList<>();
        Activity savedActivity = MeshHelper.currentActivity;
        List<String> slotTimes = new ArrayList<>();
        for (int slot = 0; slot < 5; slot++) {
            // Each slot's save time sits under slotTimePrefix plus "_" plus the index, e.g. slot 3
            // reads key prefix_3; an unsaved slot shows "---".
            String timeStr = CommonUtils.getStringPref(MeshHelper.slotTimePrefix + "_" + slot);
            if (timeStr == null) {
                timeStr = "---";
            }
            slotTimes.add(timeStr);
        }
        for (int slot = 0; slot < 5; slot++) {
            HashMap<String, String> item = new HashMap<>();
            // Titles count from one, so slot 0 shows as 1 and slot 4 as 5.
            item.put("title", "記錄 " + (slot + 1));
            item.put("subtitle", slotTimes.get(slot));
            listItems.add(item);
        }

        // Maps each item's title to text1 and subtitle to text2 of the two-line platform layout.
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                listItems,
                android.R.layout.simple_list_item_2,
                new String[] { "title", "subtitle" },
                new int[] { android.R.id.text1, android.R.id.text2 });

        ListView listView1 = new ListView(this);
        listView1.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mesh_switch_network)
                .setAdapter(adapter, new ConfirmClickListener(this) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the clicked row, 0 to 4, the same index used in the slot keys,
                        // so row and stored slot always match.
                        if (exportOnly) {
                            // Saving overwrites the slot's JSON and stamps it with the current
                            // time in MeshHelper.timestampFormat.
                            String networkJson = MeshHelper.meshManager.exportMeshNetwork();
                            String timeKey = MeshHelper.slotTimePrefix + "_" + which;
                            String jsonKey = MeshHelper.slotJsonPrefix + "_" + which;
                            CommonUtils.saveStringPref(timeKey, MeshHelper.timestampFormat.format(new Date()));
                            CommonUtils.saveStringPref(jsonKey, networkJson);
                        } else {
                            Activity activity = MeshHelper.currentActivity;
                            // Exported before the import so the catch below can put this network
                            // back.
                            String currentNetwork = MeshHelper.meshManager.exportMeshNetwork();
                            try {
                                String timeKey = MeshHelper.slotTimePrefix + "_" + which;
                                String jsonKey = MeshHelper.slotJsonPrefix + "_" + which;
                                String savedTime = CommonUtils.getStringPref(timeKey);
                                String savedJson = CommonUtils.getStringPref(jsonKey);
                                // Loading a slot replaces the current network with the slot's
                                // saved JSON. If the import throws, the network exported just
                                // before is imported again, and only if that fails is it reset.
                                MeshHelper.meshManager.importMeshNetworkJson(savedJson);
                            } catch (Exception e) {
                                Log.e(TAG, "Import Fail", e);
                                try {
                                    MeshHelper.meshManager.importMeshNetworkJson(currentNetwork);
                                } catch (Exception restoreError) {
                                    Log.e(TAG, "Restore Fail", restoreError);
                                    MeshHelper.meshManager.resetMeshNetwork();
                                }
                            }
                            // Here this is the listener, not the activity; RefreshListTask gets
                            // the listener, whose activity field leads back to the screen. The
                            // refresh is queued 500 ms later and only after a load, not a save.
                            handler.postDelayed(new RefreshListTask(this), 500L);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, CancelDialogListener.INSTANCE);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Throws when the node name has no usable saved address; otherwise always returns true after
     * starting MeshAddConnectActivity. The device's monitoring flag set by createBleDevice is
     * replaced by isKnownDevice for the name.
     */
    public boolean connectNode(ProvisionedMeshNode node, boolean withCleanup) throws Exception {
        SensorDevice bleDevice = createBleDevice(node.getNodeName());
        if (bleDevice == null) {
            throw new Exception("Can't find bleDevice device " + node.getNodeName());
        }
        SpeedScanHelper.instance.cachedDevices = null;
        bleDevice.monitoring = SpeedScanHelper.instance.isKnownDevice(node.getNodeName());
        MeshAddConnectActivity.bleDevice2 = bleDevice;
        // With cleanup, one DeleteNodeTask for this node is stored as both onComplete and
        // pendingTask and rebindPending is raised.
        if (withCleanup) {
            DeleteNodeTask task = new DeleteNodeTask(this, node);
            MeshAddConnectActivity.onComplete = task;
            MeshAddConnectActivity.pendingTask = task;
            MeshAddConnectActivity.rebindPending = true;
        } else {
            // All three static fields are reset so a task left by an earlier cleanup launch is not
            // run for this node.
            MeshAddConnectActivity.onComplete = null;
            MeshAddConnectActivity.pendingTask = null;
            MeshAddConnectActivity.rebindPending = false;
        }
        startActivity(new Intent(this, MeshAddConnectActivity.class));
        return true;
    }

    /**
     * Returns null instead of throwing: a missing address, an address getRemoteDevice rejects, or
     * any other failure is logged, so callers test the result for null.
     */
    public SensorDevice createBleDevice(String nodeName) {
        String address = CommonUtils.getStringPref(nodeName);
        try {
            if (address == null) {
                throw new Exception("Can't Find Address " + nodeName);
            }
            BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (btDevice == null) {
                throw new Exception("Can't find remote device " + address);
            }
            SensorDevice sensor = new SensorDevice(btDevice, nodeName, SpeedScanHelper.instance.repository);
            Activity activity = MeshHelper.currentActivity;
            // Names containing Repeater are monitored from creation; other names keep the
            // SensorDevice default.
            if (nodeName.contains("Repeater")) {
                sensor.monitoring = true;
            }
            return sensor;
        } catch (Exception e) {
            Log.e(TAG, "Can't get device addr:" + nodeName, e);
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code or without RESULT_OK are ignored after the superclass
        // sees them.
        if (requestCode != 102030 || resultCode != RESULT_OK) return;
        if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            Log.e(TAG, "filename=" + uri.toString());
            Log.e(TAG, "getLastPathSegment=" + uri.getLastPathSegment());
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder jsonBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, so the JSON is read as one line.
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
                is.close();
                String networkJson = jsonBuilder.toString();
                Log.e(TAG, networkJson);
                Activity activity = MeshHelper.currentActivity;
                boolean success = false;
                if (networkJson != null) {
                    try {
                        MeshHelper.meshManager.importMeshNetworkJson(networkJson);
                        success = true;
                    } catch (Exception e) {
                        Log.e("MeshCommon", "Import Fail", e);
                    }
                }
                // A failed file import resets the network, unlike a slot load, which first tries
                // to put the previous network back. The thrown exception, like a failure opening
                // the stream, ends in the error toast below.
                if (!success) {
                    MeshHelper.meshManager.resetMeshNetwork();
                    throw new Exception("Metwork Load Fail");
                }
                Toast.makeText(this, R.string.mesh_load_network_success, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.mesh_error_file, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // When the scanner is visible, back hides it and the activity stays open.
        int visibility = scannerView.getVisibility();
        if (visibility == View.VISIBLE) {
            Objects.requireNonNull(scannerView);
            scannerView.stopCamera();
            scannerView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_manage);
        // Every plain node without a group of its own gets one named after it.
        Iterator<ProvisionedMeshNode> nodeIterator = MeshHelper.meshManager.getMeshNetwork().getNodes().iterator();
        while (nodeIterator.hasNext()) {
            ProvisionedMeshNode node = nodeIterator.next();
            // Names containing Mesh or Repeater are skipped, and the lookup by name keeps a second
            // onCreate from adding a duplicate group.
            if (!node.getNodeName().contains("Mesh") && !node.getNodeName().contains("Repeater") && MeshHelper.findGroupByName(node.getNodeName()) == null) {
                // The group is created under the first provisioner, so the network needs at least
                // one provisioner or get(0) throws.
                Group group = MeshHelper.meshManager.getMeshNetwork().createGroup(MeshHelper.meshManager.getMeshNetwork().getProvisioners().get(0), node.getNodeName());
                MeshHelper.meshManager.getMeshNetwork().addGroup(group);
            }
        }

        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        titleView = (TextView) findViewById(R.id.tvTitle);
        nodeList = (RecyclerView) findViewById(R.id.lvList);
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
        nodeList.setLayoutManager(new LinearLayoutManager(this, 1, false));
        menuButton = (ImageButton) findViewById(R.id.btnMeshMenu);
        // The menu, add and title listeners each receive this activity to act on.
        menuButton.setOnClickListener(new NetworkMenuClickListener(this));
        addButton = (ImageView) findViewById(R.id.ivAdd);
        addButton.setOnClickListener(new OpenScanDialogListener(this));
        titleView.setOnClickListener(new ExportNetworkClickListener(this));
        nodeAdapter = new MeshItemAdapter();
        nodeAdapter.listener = new MeshItemAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(Object selectedItem) {
                // Only node items open a menu; any other selected object is ignored.
                if (!(selectedItem instanceof ProvisionedMeshNode)) {
                    return;
                }
                ProvisionedMeshNode node = (ProvisionedMeshNode) selectedItem;
                // Here createBleDevice serves only as a check that the node has a saved address;
                // without one the user is asked to scan first.
                if (createBleDevice(node.getNodeName()) == null) {
                    CommonUtils.showMessage(MeshManageActivity.this, MeshManageActivity.this.getString(R.string.app_name), MeshManageActivity.this.getString(R.string.mesh_error_scan_first));
                } else {
                    MeshManageActivity.this.selectedNode = node;
                    if (node != null) {
                        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(MeshManageActivity.this);
                        menuBuilder.setTitle(R.string.app_name);
                        // The second setTitle replaces the first, giving the node name followed by
                        // the select-function text.
                        menuBuilder.setTitle(MeshManageActivity.this.selectedNode.getNodeName() + MeshManageActivity.this.getString(R.string.mesh_select_function));
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MeshManageActivity.this, android.R.layout.simple_list_item_1);
                        // The delete entry is always row 0; the connection test, when added, is
                        // row 1, and NodeMenuClickListener receives that row index.
                        arrayAdapter.add(MeshManageActivity.this.getString(R.string.mesh_delete_node));
                        boolean isModbusDevice = false;
                        String nodeName = MeshManageActivity.this.selectedNode.getNodeName();
                        // The connection test entry depends on isLiteWifi of a fresh SensorDevice;
                        // any failure building it is logged and leaves the flag false.
                        try {
                            String addr = CommonUtils.getStringPref(nodeName);
                            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
                            SensorDevice sensorDevice = new SensorDevice(device, MeshManageActivity.this.selectedNode.getNodeName(), SpeedScanHelper.instance.repository);
                            isModbusDevice = sensorDevice.isLiteWifi();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        if (isModbusDevice) {
                            String name = MeshManageActivity.this.selectedNode.getNodeName();
                            Activity activity = MeshHelper.currentActivity;
                            // Repeater nodes never get the connection test entry, even when the
                            // flag is true.
                            if (!name.contains("Repeater")) {
                                arrayAdapter.add(MeshManageActivity.this.getString(R.string.mesh_connection_test));
                            }
                        }
                        menuBuilder.setNegativeButton(R.string.cancel, new DismissClickListener(MeshManageActivity.this));
                        menuBuilder.setAdapter(arrayAdapter, new NodeMenuClickListener(MeshManageActivity.this));
                        menuBuilder.show();
                    }
                }
            }
        };
        nodeList.setAdapter(nodeAdapter);
        // The first list fill runs 100 ms after creation; onResume also posts
        // MeshListRefreshTaskAlt, so a fresh start queues both.
        handler.postDelayed(new MeshListRefreshTask(this), 100L);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Copies the base configuration so the shared one is untouched, then fixes fontScale at
        // 1.0 so the system font size setting does not scale this screen's text.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
    }

    /**
     * Click listener of the network slot dialog; the refresh task reaches this screen through
     * activity.
     */
    public abstract static class ConfirmClickListener implements DialogInterface.OnClickListener {
        /**
         * Set once at construction; the slot dialog's refresh task reaches the screen through it.
         */
        public final MeshManageActivity activity;

        public ConfirmClickListener(MeshManageActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * A code read by the scanner view closes it; the code is the address of a
     * network JSON, which ImportNetworkCallback imports.
     */
    @Override
    public void handleResult(Result result) {
        Log.e(TAG, "Scan result:" + result.getText());
        // The camera stops and the view hides before the text is checked, so even unreadable codes
        // close the scanner.
        scannerView.stopCamera();
        scannerView.setVisibility(View.GONE);
        // HttpUrl.parse returns null for text that is not an http or https URL, which shows the
        // file error message and stops.
        HttpUrl url = HttpUrl.parse(result.getText());
        if (url == null) {
            CommonUtils.showMessage(this, getString(R.string.app_name), getString(R.string.mesh_error_file));
            return;
        }
        // enqueue runs the GET on OkHttp's worker thread, and ImportNetworkCallback handles the
        // response; each scan builds a new client.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new ImportNetworkCallback(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the list refreshes 100 ms after each resume.
        handler.postDelayed(new MeshListRefreshTaskAlt(this), 100L);
    }
}
