/*
 * Runs the screen that connects to a BLE sensor, provisions it into the mesh network and binds it,
 * keeping one status panel visible at a time through setState. The caller hands over the device in
 * the static bleDevice2 and can steer the ending through onComplete and rebindPending. onCreate
 * builds a ProvisioningSession whose callbacks post tasks onto the shared handler. When the
 * session closes, lite devices get model publication messages and then a session start; other
 * devices go straight to advance. advance then opens node info, finishes, or resets and retries,
 * and several paths clear the handler so scheduled work stops.
 */
package com.cynorix.isd.uno_next.mesh;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynorix.isd.uno_next.R;

import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.mesh.ble.AddConnectClickListener;
import app.mesh.ble.BindClickListener;
import app.mesh.ble.CancelClickListener;
import app.mesh.ble.ConnectAfterScanRunnable;
import app.mesh.ble.ConnectTask;
import app.mesh.ble.FinishAfterCallbackRunnable;
import app.mesh.ble.GattConnectRunnable;
import app.mesh.ble.MeshHelper;
import app.mesh.ble.MeshResetRunnable;
import app.mesh.ble.MeshSendLogTask;
import app.mesh.ble.OpenNodeInfoTask;
import app.client.ble.core.mesh.ProvisioningSession;
import app.mesh.ble.ProvisioningSuccessTask;
import app.mesh.ble.PublishResultTask;
import app.mesh.ble.ReportErrorTask;
import app.mesh.ble.SensorGetTestTask;
import app.mesh.ble.SessionStartTask;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.transport.ConfigModelPublicationSet;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.SensorStatus;

import pl.droidsonroids.gif.GifImageView;

public class MeshAddConnectActivity extends AppCompatActivity {
    public ProvisioningSession connection;
    public SensorDevice bleDevice;
    /**
     * Set before the screen starts; onCreate copies it into bleDevice and finishes at once when it
     * is null.
     */
    public static SensorDevice bleDevice2 = null;
    public TextView tvSN, tvStatus, tvProvStatus, tvBindTitle, tvBindHint, tvError;
    /**
     * Every delayed step of this screen (timeouts, connects, node info, finish) is posted here, so
     * removeCallbacksAndMessages(null) cancels all of them together.
     */
    public Handler handler = new Handler();
    public byte retryState = 0;
    public Button btnError, btnBind, btnCancelBind;
    public LinearLayout llError, llBindButtons, llProvising, llLoading;
    public RelativeLayout llBind;
    public GifImageView bindGuide;
    /**
     * When non-null, advance ends the screen through FinishAfterCallbackRunnable instead of
     * opening node info.
     */
    public static Runnable onComplete = null;
    public static Runnable pendingTask = null;
    /**
     * Holds the serial number of the node just added through the onComplete path, or null when
     * that device is a Repeater.
     */
    public static String lastNodeName = null;
    /**
     * Read once by advance, which clears it, resets the node and runs advance again one second
     * later.
     */
    public static boolean rebindPending = false;
    public BluetoothGattCallback gattCallback;

    /**
     * Session callbacks of this screen; the tasks they post reach the screen through activity.
     */
    public abstract static class ProvisionCallbacks implements ProvisioningSession.MeshHelperCallbacks {
        public final MeshAddConnectActivity activity;

        public ProvisionCallbacks(MeshAddConnectActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Each value has its own branch in setState; BIND_SUCCESS is the only one that also schedules
     * work.
     */
    public enum ConnectState {
        CONNECTING, CONNECTED, BIND, BIND_SUCCESS, BIND_CONNECTED, ERROR, PROVISING
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    /**
     * Hides all four panels first, so at most one stays visible; CONNECTED only changes the status
     * text. ERROR shows the panel but leaves tvError to the caller, which sets it after this call.
     */
    public void setState(ConnectState state, String reason) {
        Log.e("MeshAddConnectActivity", "Set State:" + state.toString() + " " + reason);
        llBind.setVisibility(View.GONE);
        llProvising.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
        llLoading.setVisibility(View.GONE);
        if (state == ConnectState.CONNECTING) {
            tvStatus.setText(R.string.connecting);
            llLoading.setVisibility(View.VISIBLE);
        } else if (state == ConnectState.CONNECTED) {
            tvStatus.setText(R.string.connect);
        } else if (state == ConnectState.BIND) {
            tvBindTitle.setText(R.string.connecting);
            tvBindHint.setText(R.string.please_wait);
            btnBind.setEnabled(false);
            btnBind.setAlpha(0.3f);
            llBind.setVisibility(View.VISIBLE);
        } else if (state == ConnectState.BIND_CONNECTED) {
            tvBindTitle.setText(R.string.press_the_bind_button_to_start);
            tvBindHint.setText("");
            bindGuide.setImageResource(R.drawable.pair);
            btnBind.setEnabled(true);
            btnBind.setAlpha(1f);
            llBind.setVisibility(View.VISIBLE);
        } else if (state == ConnectState.BIND_SUCCESS) {
            tvBindTitle.setText(R.string.bind_success);
            llBindButtons.setVisibility(View.GONE);
            bindGuide.setImageResource(R.drawable.successed);
            bindGuide.setScaleType(ImageView.ScaleType.CENTER);
            llBind.setVisibility(View.VISIBLE);
            // The GATT link is closed right away and ConnectTask follows three seconds later; both
            // sit on handler, so clearing it cancels the reconnect too.
            handler.post(this::closeGatt);
            handler.postDelayed(new ConnectTask(this), 3000);
        } else if (state == ConnectState.PROVISING) {
            tvStatus.setText(R.string.mesh);
            llProvising.setVisibility(View.VISIBLE);
            tvProvStatus.setText(R.string.mesh_provising);
        } else if (state == ConnectState.ERROR) {
            llError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Armed for 60 seconds only on the Repeater or known device path in onCreate, and cancelled
     * when onSensorStatus clears the handler. Each cleanup step has its own try, so a failed mesh
     * reset does not stop the GATT close, the error screen or the node removal.
     */
    public Runnable globalTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.e("MeshAddConnectActivity", "rGlobalTimeout Times up!");
            try {
                connection.sendResetMesh();
            } catch (Exception e) {
                Log.e("MeshAddConnectActivity", "Timeout! send reset node");
            }
            try {
                // Cut off GATT connection of device side
                closeGatt();
            } catch (Exception e) {
                Log.e("MeshAddConnectActivity", "Timeout! close connection");
            }
            // Cancel all callbacks
            handler.removeCallbacksAndMessages(null);
            // Update message
            setState(ConnectState.ERROR, "global timeout");
            tvError.setText(getString(R.string.mesh_timeout));
            try {
                // Removes the node named by the session from the stored mesh network, so a node
                // left half provisioned by the timeout is not kept.
                ProvisionedMeshNode node = MeshHelper.findNode(connection.node_name);
                MeshHelper.meshManager.getMeshNetwork().deleteNode(node);
            } catch (Exception e) {
                Log.e("MeshAddConnectActivity", "Timeout! force delete node");
            }
        }
    };

    /**
     * The order of checks matters: a pending rebind wins over everything, then onComplete decides
     * between finishing for the caller and opening node info.
     */
    public void advance() {
        if (rebindPending) {
            rebindPending = false;
            connection.resetNode(bleDevice.serialNumber);
            // Reset the device
            handler.postDelayed(new MeshResetRunnable(MeshAddConnectActivity.this), 100);
            // Runs advance again with the flag now cleared, so the second pass takes the
            // onComplete or node info branch.
            handler.postDelayed(this::advance, 1000);
            return;
        }
        if (onComplete == null) {
            Runnable task = new OpenNodeInfoTask(this);
            // Repeater serials close the screen at once; every other device opens node info after
            // two seconds.
            if (connection.bleDevice.serialNumber.contains("Repeater")) {
                // Special case for Repeater nodes
                finish();
            } else {
                // Open Node Info for normal case
                Log.i("MeshAddConnectActivity", "go to MeshNodeInfo Activity");
                handler.postDelayed(task, 2000);
            }
        } else {
            Log.e("MeshAddConnectActivity", "onComplete is not null, Call onComplete, set isRelease=true");
            // The session is marked released before closeConnection, as in onBackPressed.
            connection.released = true;
            lastNodeName = connection.bleDevice.serialNumber;
            if (lastNodeName.contains("Repeater")) {
                lastNodeName = null;
            }
            connection.closeConnection();
            handler.postDelayed(new FinishAfterCallbackRunnable(this), 3000);
        }
    }

    @Override
    public void onBackPressed() {
        // The session is released first so no reconnect follows the close, then the screen
        // finishes.
        connection.released = true;
        closeGatt();
        // Cleared after the close, so no posted task runs once the screen has finished.
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }

    /**
     * Closes the GATT link and shows the key error message joined from two strings; the node
     * lookup here only logs.
     */
    public Runnable sensorTimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                closeGatt();
            } catch (Exception e) {
                Log.e("MeshAddConnectActivity", "Error Can't get sensor");
            }
            try {
                MeshHelper.findNode(connection.node_name);
                Log.e("MeshAddConnectActivity", "Error can't get sensor, delete the key error node:" + connection.node_name);
            } catch (Exception e) {
                Log.e("MeshAddConnectActivity", "Key Error, No Response! force delete node");
            }
            setState(ConnectState.ERROR, "Wait for Sensor Get fail");
            tvError.setText(getString(R.string.mesh_error_key_fail) + " " + getString(R.string.mesh_error_not_my));
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_add_connect);
        // The rest of onCreate reads bleDevice2 directly, while the other methods use this copy.
        bleDevice = bleDevice2;
        tvSN = findViewById(R.id.tvSN);
        bindGuide = findViewById(R.id.bind_guide);
        tvStatus = findViewById(R.id.tvStatus);
        llBind = findViewById(R.id.llBind);
        llBindButtons = findViewById(R.id.llBindButtons);
        tvBindHint = findViewById(R.id.tvBindHint);
        tvBindTitle = findViewById(R.id.tvBindTitle);
        btnCancelBind = findViewById(R.id.btnCancelBind);
        btnBind = findViewById(R.id.btnBind);
        llProvising = findViewById(R.id.llProvising);
        tvProvStatus = findViewById(R.id.tvProvStatus);
        llError = findViewById(R.id.llError);
        tvError = findViewById(R.id.tvError);
        btnError = findViewById(R.id.btnError);
        llLoading = findViewById(R.id.llLoading);
        btnCancelBind.setOnClickListener(new CancelClickListener(this));
        btnBind.setOnClickListener(new BindClickListener(this));
        btnError.setOnClickListener(new AddConnectClickListener(this));
        setState(ConnectState.CONNECTING, "First connecting");
        // Finishes before the session is built, so connection stays null on this path.
        if (bleDevice == null) {
            Log.e("MeshAddConnectActivity", "@@M NO BLE DEVICE EXIT");
            finish();
            return;
        }
        if (bleDevice != null) {
            tvSN.setText(bleDevice.serialNumber);
        }
        // Initialize gatt connection
        connection = new ProvisioningSession(this, new ProvisionCallbacks(this) {
            @Override
            public void onConnected(boolean success) {
                handler.post(new PublishResultTask(this, success));
            }

            @Override
            public void onAqiUpdated() {
            }

            @Override
            public void onRefresh() {
                setState(ConnectState.ERROR, " on Disconnect");
                tvError.setText(R.string.mesh_error_connect);
            }

            @Override
            public void onSubscribeResult(boolean success) {
            }

            @Override
            public void onResetResult(boolean success) {
            }

            @Override
            public void logMessage(String message) {
                Log.e("MeshAddConnectActivity", "Callback log:" + message);
            }

            // Any sensor status counts as proof that the keys work: all pending work, including
            // the global timeout and the sensor test, is cancelled before advance.
            @Override
            public void onSensorStatus(SensorStatus status) {
                Log.e("MeshAddConnectActivity", "On SensorUpdate, Key verify success");
                handler.removeCallbacksAndMessages(null);
                advance();
            }

            // Called when the provisioning session closes. Lite devices set up publication before
            // the session starts again, and other devices go straight to advance.
            @Override
            public void onClose() {
                handler.post(new ProvisioningSuccessTask(this));
                if (bleDevice.isLite()) {
                    // Scheduled before the publication messages; it is cancelled if a sensor
                    // status arrives first.
                    handler.postDelayed(new SensorGetTestTask(this), 3500);
                    ProvisioningSession connection = MeshAddConnectActivity.this.connection;
                    ProvisionedMeshNode node = null;
                    Group group = null;
                    String sn = bleDevice.serialNumber;
                    connection.callbacks.logMessage("Publish Group: UNO_MESH_GROUP to " + sn);
                    group = connection.getOrCreateGroup();
                    // A missing group or node is reported as onConnected(false), which posts
                    // PublishResultTask, and the session start is never scheduled.
                    if (group == null) {
                        connection.callbacks.onConnected(false);
                        return;
                    }
                    node = MeshHelper.findNode(sn);
                    if (node == null) {
                        connection.callbacks.onConnected(false);
                        return;
                    }
                    // Both arrays run in parallel, index i of one pairing with index i of the
                    // other.
                    int[] indexes = {1, 4, 6};
                    int[] keys = {11, 13, 15};
                    // Starts at 1 so that the first message is sent after 300 ms
                    int alreadyPublished = 1;
                    // Every element is handled three times
                    for (int round = 0; round < 3; round++) {
                        for (int i = 0; i < indexes.length; i++) {
                            int idx = indexes[i];
                            Element element = MeshHelper.getElementAt(node, idx);
                            if (element == null) {
                                Log.e("MeshHelper", "Can't find element with idx:" + idx);
                                continue;
                            }
                            if (element.getMeshModels() == null) {
                                connection.callbacks.logMessage("Error No Mesh Model in element");
                            } else {
                                for (MeshModel model : element.getMeshModels().values()) {
                                    // Sensor Server model
                                    if (model.getModelId() == 4352) {
                                        // A model that already publishes to this group's address
                                        // is skipped, because continue moves on to the next model.
                                        // A model that publishes to another address is logged and
                                        // set again.
                                        if (model.getPublicationSettings() != null) {
                                            connection.callbacks.logMessage("already has a publiscation setting to addr:" + Integer.toHexString(model.getPublicationSettings().getPublishAddress()));
                                            if (model.getPublicationSettings().getPublishAddress() == group.getAddress()) {
                                                continue;
                                            } else {
                                                connection.callbacks.logMessage("Publish Addr not same:" + model.getPublicationSettings().getPublishAddress() + " != " + group.getAddress());
                                                connection.callbacks.logMessage("Error Model did not publish to self group, call set again");
                                            }
                                        }
                                        // An empty app key list is only logged; the publication
                                        // message is still sent.
                                        if (model.getBoundAppKeyIndexes().size() == 0) {
                                            connection.callbacks.logMessage("Error Bound APp key Indexes Fail, size=0 ");
                                        }
                                        // keys[i] goes with indexes[i]: element 1 gets 11,
                                        // element 4 gets 13 and element 6 gets 15.
                                        ConfigModelPublicationSet set = new ConfigModelPublicationSet(element.getElementAddress(), group.getAddress(), 0, false, 3, keys[i], 1, 1, 850, model.getModelId());
                                        int dstAddress = node.getUnicastAddress();
                                        // Messages are spaced 200 ms apart starting at 300 ms. For
                                        // example, if all three elements each have one matching
                                        // model, three rounds send nine messages at 300, 500 and
                                        // so on up to 1900 ms, and the counter ends at 10.
                                        connection.handler.postDelayed(new MeshSendLogTask(connection, set, dstAddress), 100 + 200 * alreadyPublished);
                                        alreadyPublished++;
                                        connection.callbacks.logMessage("Send CMPS:e=" + element.getName() + " m=" + model.getModelName());
                                    }
                                }
                            }
                        }
                    }
                    // If nothing was sent the counter is still 1 and the session starts after 1500
                    // ms; otherwise it starts after 2500 ms, after the last message, since nine
                    // messages end at 1900 ms.
                    int delay = alreadyPublished == 1 ? 1500 : 2500;
                    connection.handler.postDelayed(new SessionStartTask(connection), delay);
                } else {
                    advance();
                }
            }

            @Override
            public void onError(String errorMessage) {
                handler.post(new ReportErrorTask(this, errorMessage));
            }
        });
        // True when either the Bluetooth name or the serial number contains "Repeater". An
        // exception keeps whatever value was reached before it was thrown.
        boolean skipConnect = false;
        try {
            if (bleDevice2.bluetoothDevice != null && bleDevice2.bluetoothDevice.getName() != null)
                skipConnect = bleDevice2.bluetoothDevice.getName().contains("Repeater");
            skipConnect |= bleDevice2.serialNumber.contains("Repeater");
        } catch (Exception e) {
            Log.e("MeshAddConnectActivity", "Can't get device name", e);
        }
        // Connect to device to do provisioning process
        if (skipConnect || SpeedScanHelper.instance.isKnownDevice(bleDevice2.serialNumber)) {
            Log.e("MeshAddConnectActivity", "Global timeout start!");
            handler.postDelayed(globalTimeoutTask, 60000);
            handler.postDelayed(new ConnectAfterScanRunnable(this), 1000);
        } else {
            handler.post(new GattConnectRunnable(this));
        }
    }

    /**
     * Disconnects and closes up to three GATT handles (the session device's, the session's own and
     * this screen's device's), then closes the session and nulls all three. Everything runs in one
     * try, so an exception at any step skips the rest and is only logged.
     */
    public void closeGatt() {
        try {
            Log.e("MeshAddConnectActivity", "try close");
            if (connection != null && connection.bleDevice != null && connection.bleDevice.gatt != null) {
                connection.bleDevice.gatt.disconnect();
                connection.bleDevice.gatt.close();
            }
            if (connection != null && connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
            }
            if (bleDevice.gatt != null) {
                bleDevice.gatt.disconnect();
                bleDevice.gatt.close();
            }
            connection.closeConnection();
            bleDevice.gatt = null;
            connection.bleDevice.gatt = null;
            connection.gatt = null;
        } catch (Exception e) {
            Log.e("MeshAddConnectActivity", "Close GATT Connect Fail", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only this screen's handler is cleared; messages posted on connection.handler by onClose
        // are not removed here.
        handler.removeCallbacksAndMessages(null);
    }
}
