/*
 * Drives one device through Bluetooth mesh onboarding over a direct GATT connection: connect,
 * negotiate the MTU, discover the mesh provisioning and proxy characteristics, identify and
 * provision the node, fetch its composition data, bind the application key to its models, and for
 * some devices subscribe it to a shared group. runProvisioningStep is the hub: it checks the flags
 * ready, provisioningDone, configDone and elementsBound in that order, starts the first unfinished
 * stage, and is posted again on the handler from the mesh callbacks implemented here as each stage
 * reports back. Outgoing mesh traffic goes from sendMessage through the mesh library's PDU builder
 * into onMeshPduCreated or sendProvisioningPdu, then through queuePdu and writeNextPdu to a Data
 * In characteristic. Notifications from the Data Out characteristics go back to the library
 * through deliverNotification, and the decoded messages also carry sensor readings and AQI levels
 * to the listener.
 */
package app.client.ble.core.mesh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Handler;
import android.util.Log;

import com.cynorix.isd.uno_next.R;

import app.device.CommonUtils;
import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.mesh.ble.AppBindRunnable;
import app.mesh.ble.BindAppKeyFailTask;
import app.mesh.ble.CompositionStartTask;
import app.mesh.ble.CreateGroupAndProvisionTask;
import app.mesh.ble.IdentifyNodeRunnable;
import app.mesh.ble.IdentifySuccessRunnable;
import app.mesh.ble.ManualDisconnectTask;
import app.mesh.ble.MeshHelper;
import app.mesh.ble.MeshScanRestartTask;
import app.mesh.ble.ProvisionerConnectTask;
import app.mesh.ble.ProvisionerDisconnectTask;
import app.mesh.ble.ProvisionerGattDisconnectTask;
import app.mesh.ble.ReportMessageTask;
import app.mesh.ble.ScanDataUtils.ServiceDataUtil;
import app.mesh.ble.ScanRestartTask;
import app.mesh.ble.StopScanTask;
import app.mesh.ble.UnicastAddressRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.MeshBeacon;
import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshManagerCallbacks;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.MeshProvisioningStatusCallbacks;
import no.nordicsemi.android.mesh.MeshStatusCallbacks;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.Provisioner;
import no.nordicsemi.android.mesh.UnprovisionedBeacon;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.sensorutils.DeviceProperty;
import no.nordicsemi.android.mesh.sensorutils.DevicePropertyCharacteristic;
import no.nordicsemi.android.mesh.sensorutils.MarshalledSensorData;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelAppBind;
import no.nordicsemi.android.mesh.transport.ConfigModelAppStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelPublicationStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionAdd;
import no.nordicsemi.android.mesh.transport.ConfigNodeReset;
import no.nordicsemi.android.mesh.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.mesh.transport.ConfigStatusMessage;
import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.GenericPropertyStatus;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedBaseMeshNode;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.SensorStatus;

public class ProvisioningSession implements MeshManagerCallbacks, MeshStatusCallbacks, MeshProvisioningStatusCallbacks {
    public MeshHelperCallbacks callbacks = null;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the session,
     * so every delayed step, posted task and postMessage send runs there, one after another.
     */
    public Handler handler = new Handler();
    public ProvisionedMeshNode provisionedNode = null;

    /**
     * ready, provisioningDone, configDone and elementsBound are the stages runProvisioningStep
     * tests in this order; the first false one picks the next action, and setting all four sends
     * it straight to the final branch.
     */
    public boolean ready = false;
    public UnprovisionedMeshNode unprovisionedNode = null;
    public boolean provisioningDone = false;
    public boolean configDone = false;
    public boolean elementsBound= false;
    /**
     * Computed on each runProvisioningStep pass; when false while connected, the one-time mesh
     * reset over the device-specific write characteristic is sent.
     */
    public boolean isMyNode_HasSameName = false;
    /**
     * Counts reconnect attempts after unexpected disconnects; startProvisioning sets it to 0 and
     * resetNode raises it to 9999.
     */
    public int err_cnt = 0;
    public int myModelsBindTargets = 0;//多少个完成为止
    public int myModelsBindOK = 0;
    public int myModelsBindFail = 0;
    public String node_name = null;
    public BluetoothGatt gatt;
    /**
     * Lets only the first onMtuChanged after a connect start service discovery; cleared again on
     * every new connection.
     */
    public boolean servicesRequested = false;
    /**
     * Provisioning Data In characteristic, used by writeNextPdu until provisioningDone is set.
     */
    public BluetoothGattCharacteristic provDataIn ;
    /**
     * Proxy Data In characteristic, used by writeNextPdu once provisioning is done or when no
     * provisioning characteristic was found.
     */
    public BluetoothGattCharacteristic proxyDataIn ;
    public boolean released = false;

    /**
     * Placeholder MTU until onMtuChanged reports the negotiated value; it is passed to the mesh
     * library with every notification and write and returned from getMtu.
     */
    public int mtu = 100;
    /**
     * Pending ConfigModelAppBind requests built in the binding stage; runProvisioningStep sends
     * only the first one directly.
     */
    public ArrayList<ConfigModelAppBind> bindQueue = new ArrayList<>();

    public BluetoothLeScanner scanner ;
    /**
     * These flags decide what a disconnect means in the connection callback: manual reconnects,
     * node reset is ignored, and force reset is ignored once.
     */
    public boolean isManualDisconnect = false;
    public boolean isResetNode = false;
    public boolean isForceReset = false;
    /**
     * Set once the reset over the device-specific write characteristic has been sent; nothing in
     * this class clears it, so that reset goes out at most once per session object.
     */
    public boolean sent_reset_mesh = false;



    /**
     * Sensor sources whose lastSeenTime and ttl are refreshed when a SensorStatus arrives from
     * their address.
     */
    public ArrayList<SensorSource> sensorSources = new ArrayList<>();




    public Activity activity = null;
    public MeshManagerApi meshApi = null;
    public ScanCallback scanCallback = null;

    // Calls the hidden BluetoothGatt.refresh() through reflection to drop the cached services
    public static void refreshGatt(ProvisioningSession session, BluetoothGatt gatt) {
        // A lookup or invocation failure is only logged, so callers go on and use whatever
        // services the stack has cached.
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                method.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("MeshHelper", e.getMessage());
        }

    }

    /**
     * Opens a fresh GATT connection for bleDevice; the callbacks below then chain connect, MTU
     * request, service discovery and ProvisionerConnectTask.
     */
    public void connect(){
        callbacks.logMessage("Start Connect");

        // Any earlier connection is torn down first, and the cached characteristics are dropped
        // because they belong to that old connection.
        if(this.gatt != null){
            try{
                this.gatt.disconnect();
                this.gatt.close();
            }catch (Exception ex){
                Log.e("MeshHelper", "close before connection again error");
            }finally {
                this.gatt = null;
                this.provDataIn = null;
                this.bleDevice.notifyCharacteristic = null;
                this.bleDevice.writeCharacteristic = null;
            }


        }

        // Checked after the cleanup, so a released session still closes its old connection but
        // never opens a new one.
        if (released) {
            Log.i("MeshHelper", "Never connect agin when release");
            return;
        }
        final ProvisionerGattCallbacks gattCallback = new ProvisionerGattCallbacks(this) {
            @SuppressLint("MissingPermission")
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // newState uses BluetoothProfile values: 2 is connected and 0 is disconnected; any
                // other state returns before the trailing log line.
                switch (newState) {
                    case 2:
                        // A new connection must run discovery again, so the guard is cleared
                        // before the MTU request whose callback starts discovery.
                        servicesRequested = false;
                        callbacks.logMessage("Connect success, Request MTU " + status + "/" +  newState + " gatt:" + gatt.toString() + "/" + gatt.getDevice().getAddress());
                        // Service discovery is deferred until onMtuChanged, so the characteristics
                        // are looked up only after MTU negotiation.
                        gatt.requestMtu(505);
                        break;
                    case 0:
                        // An expected disconnect clears its one-shot flag and reconnects at once
                        // without touching err_cnt.
                        if (isManualDisconnect) {
                            isManualDisconnect = false;
                            callbacks.logMessage("Manual disconnect success");
                            connect();

                        } else {
                            if (isResetNode) {
                                callbacks.logMessage("ResetNode disconnect, do nothing");
                            } else {
                                // The disconnect caused by the mesh reset is ignored once; the
                                // flag is consumed so the next unexpected disconnect is retried
                                // normally.
                                if (isForceReset) {
                                    callbacks.logMessage("isForceReset=True, do nothing");
                                    isForceReset = false;
                                } else {
                                    callbacks.logMessage("Connect Fail, plz try again, error_cnt = " + err_cnt);

                                    // err_cnt starts at 0, so unexpected disconnects at 0, 1 and 2
                                    // each reconnect and increment it; the fourth one, with
                                    // err_cnt 3, reports "Connect Fail" through onError and posts
                                    // ProvisionerDisconnectTask.
                                    if (err_cnt > 2) {
                                        callbacks.onError("Connect Fail");

                                        if (newState == 0) {
                                            handler.post(new ProvisionerDisconnectTask(this));
                                        }
                                    } else {
                                        callbacks.logMessage("err, try connect again!");
                                        err_cnt++;
                                        connect();
                                    }

                                }
                            }
                        }

                        break;
                    default:
                        return;
                }
                Log.e("MeshHelper", "Connect State Change:" + gatt.getDevice().getAddress().toString() + " " + newState);
            }


            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Only the Data Out characteristics (2adc provisioning, 2ade proxy, as the
                // discovery logs below name them) are forwarded to the mesh library, together with
                // the current MTU.
                if (characteristic.getUuid().toString().indexOf("2adc") >= 0 || characteristic.getUuid().toString().indexOf("2ade")>=0) {
                    BluetoothDevice device = ProvisioningSession.this.bleDevice.bluetoothDevice;
                    deliverNotification(mtu, characteristic.getValue());
                }

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                super.onCharacteristicChanged(gatt, characteristic, value);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                super.onCharacteristicRead(gatt, characteristic, value, status);
                Log.e("MeshHelper", "char:" + characteristic.toString() + " value=" + Arrays.toString(value) + " status=" + status);


                // Values read back from the Data In characteristics (2adb, 2add) are also handed
                // to the mesh library as incoming data.
                if (characteristic.getUuid().toString().indexOf("2adb") >= 0 || characteristic.getUuid().toString().indexOf("2add")>=0) {
                    BluetoothDevice device = ProvisioningSession.this.bleDevice.bluetoothDevice;
                    deliverNotification(mtu, value);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // After every write completion, whatever its status, ProvisionerGattDisconnectTask
                // is posted 15 ms later.
                handler.postDelayed(new ProvisionerGattDisconnectTask(this), 15);


            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                callbacks.logMessage("onDescriptorWrite status="  + status);
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                callbacks.logMessage("On MTU Changed = " + mtu);
                // The negotiated MTU is stored before discovery so later notifications and writes
                // are handled with it.
                ProvisioningSession.this.mtu = mtu;
                if (!servicesRequested) {
                    callbacks.logMessage("send discoverServices");
                    // The cache is refreshed before the first discovery so the device's current
                    // service table is read.
                    refreshGatt(ProvisioningSession.this, gatt);
                    gatt.discoverServices();
                    servicesRequested = true;
                }

            }

            @SuppressLint("MissingPermission")
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);


                        //假如有 UNO 專用的Service 的話
                        callbacks.logMessage("Service Discoveryed:" + status);
                        // The device-specific service from SpeedScanHelper is optional; its notify
                        // and write characteristics are recorded on bleDevice only when present.
                        BluetoothGattService srv_unoble = gatt.getService(SpeedScanHelper.SERVICE_UUID);

                        if(srv_unoble!=null && srv_unoble.getCharacteristic(SpeedScanHelper.NOTIFY_CHAR_UUID)!=null){
                            bleDevice.notifyCharacteristic = srv_unoble.getCharacteristic(SpeedScanHelper.NOTIFY_CHAR_UUID);
                            callbacks.logMessage("Find Tx");
                            gatt.setCharacteristicNotification(bleDevice.notifyCharacteristic,true);
                            bleDevice.notifyCharacteristic.getDescriptor(SpeedScanHelper.CLIENT_CONFIG_UUID).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }

                        if(srv_unoble!=null && srv_unoble.getCharacteristic(SpeedScanHelper.WRITE_CHAR_UUID)!=null){
                            bleDevice.writeCharacteristic = srv_unoble.getCharacteristic(SpeedScanHelper.WRITE_CHAR_UUID);
                            callbacks.logMessage("Find Rx");
                            // bleDevice.gatt is set only when the write characteristic exists;
                            // sendResetMesh writes through that characteristic and closeConnection
                            // closes this reference.
                            gatt.writeCharacteristic(bleDevice.writeCharacteristic);
                            bleDevice.gatt = gatt;
                        }


                        List<BluetoothGattService> services = gatt.getServices();

                        for (BluetoothGattService service : services) {
                            // Services are matched by substring of the UUID string; 1827 and 1828
                            // are the standard Bluetooth mesh provisioning and proxy service short
                            // UUIDs.
                            if(service.getUuid().toString().indexOf("1827") >= 0 || service.getUuid().toString().indexOf("1828") >= 0){

                                for (BluetoothGattCharacteristic bgc : service.getCharacteristics()) {
                                    // Every characteristic of a mesh service gets local
                                    // notifications enabled, and each of its descriptors is
                                    // written with the enable-notification value.
                                    gatt.setCharacteristicNotification(bgc, true);
                                    gatt.writeCharacteristic(bgc);
                                    for(BluetoothGattDescriptor bd : bgc.getDescriptors()) {
                                        bd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(bd);
                                        callbacks.logMessage("writeDescriptor");
                                    }
                                    // The Data In characteristics are kept for writeNextPdu; the
                                    // Data Out ones are only logged, since their notifications are
                                    // matched by UUID in onCharacteristicChanged.
                                    if (bgc.getUuid().toString().indexOf("2adb") >= 0) {
                                        provDataIn = bgc;
                                        callbacks.logMessage("Find Prov Data In char");
                                    }


                                    if (bgc.getUuid().toString().indexOf("2adc") >= 0) {
                                        callbacks.logMessage("Find Prov Data Out char");
                                    }

                                    if (bgc.getUuid().toString().indexOf("2add") >= 0) {
                                        proxyDataIn = bgc;
                                        callbacks.logMessage("Find PROXY Data In char");
                                    }

                                    if (bgc.getUuid().toString().indexOf("2ade") >= 0) {
                                        callbacks.logMessage("Find PROXY Data Out char");
                                    }
                                }
                            }

                        }

                        // With neither Data In characteristic found, the cache is refreshed and
                        // discovery runs again 50 ms later, so this callback repeats until one
                        // appears.
                        if (proxyDataIn == null&& provDataIn == null) {
                            //无服务force refresh
                            try{
                                Log.e("MeshHelper", "Force refresh");
                                refreshGatt(ProvisioningSession.this, gatt);
                                //refresh後需要重新discoverServices
                                handler.postDelayed(()->gatt.discoverServices(), 50);


                            }catch (Exception ex) {
                                Log.e("MeshHelper", "can't refresh service");
                            }

                        } else {
                            // With at least one Data In characteristic found,
                            // ProvisionerConnectTask runs 300 ms later.
                            handler.postDelayed(new ProvisionerConnectTask(this), 300);
                        }

            }
        };
        // autoConnect is false, so the stack tries a direct connection once instead of waiting in
        // the background for the device.
        this.gatt = this.bleDevice.bluetoothDevice.connectGatt(activity, false, gattCallback);
    }

    /**
     * Makes sure the shared group exists in the network and returns it looked up by name.
     */
    public Group getOrCreateGroup(){

        MeshHelper.findGroupByName("UNO_MESH_GROUP");
        for ( Provisioner provisioner : meshApi.getMeshNetwork().getProvisioners()){
        }
        if(MeshHelper.findGroupByName("UNO_MESH_GROUP") == null){
            // The group is created with the first provisioner, so the network must hold at least
            // one or get(0) throws.
            Group uno_group = meshApi.getMeshNetwork().createGroup(this.meshApi.getMeshNetwork().getProvisioners().get(0),"UNO_MESH_GROUP");
            boolean ret = meshApi.getMeshNetwork().addGroup(uno_group);
            callbacks.logMessage("Create g=" + uno_group.getName() + " " + uno_group.getAddress() + " ret=" +ret);
        }

        return MeshHelper.findGroupByName("UNO_MESH_GROUP");
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    /**
     * Hands one notification value to the mesh library, which reassembles it and reports results
     * through the callbacks on this object.
     */
    public void deliverNotification(int mtu, byte[] data) {

        meshApi.handleNotifications(mtu, data);
        Log.i("MeshHelper", "Recv Data in len=" + data.length);

    }

    /**
     * Holds PDUs produced by the mesh library until writeNextPdu sends them one per characteristic
     * write.
     */
    public ConcurrentLinkedQueue writeQueue = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Set after each characteristic write; in this class only closeConnection clears it, and while
     * it is true writeNextPdu leaves the queue as it is.
     */
    public boolean busy = false;

    public Object writeLock = new Object();

    @SuppressLint("MissingPermission")
    public void queuePdu(byte[] pdu) {

        //如果 queue 完全沒資料就直接寫
        if(this.writeQueue.size()==0){
            this.writeQueue.offer(pdu);
            this.writeNextPdu();
        }else{
            this.writeQueue.offer(pdu);
        }


    }

     @SuppressLint("MissingPermission")
     public synchronized void writeNextPdu() {

        synchronized (writeLock) {
            // While a write is pending, MeshScanRestartTask is posted 30 ms later and the queue is
            // left as it is.
            if (busy) {
                Log.e("MeshHelper", "Busying, Delay to next " + writeQueue.size());
                handler.postDelayed(new MeshScanRestartTask(this), 30);


            } else if (writeQueue.size() > 0) {

                // The PDU is taken off the queue before the checks below, so on their early
                // returns it is dropped rather than kept.
                byte[] data = (byte[]) writeQueue.poll();
                if (provDataIn == null && proxyDataIn == null) {
                    callbacks.logMessage("No Both Data In");
                    return;
                }
                if (gatt == null) {
                    callbacks.logMessage("Can't be write when gatt null");
                    return;
                }
                Log.i("MeshHelper", "Write Data in len=" + data.length + " " + Arrays.toString(data));

                // Before provisioning completes, PDUs go to provisioning Data In; once
                // provisioningDone is set, or when only proxy Data In exists, they go there
                // instead, and with no proxy characteristic nothing is written.
                if (provisioningDone || provDataIn == null) {
                    if (proxyDataIn != null) {
                        proxyDataIn.setValue(data);
                        gatt.writeCharacteristic(proxyDataIn);
                        busy = true;

                    }
                } else {
                    provDataIn.setValue(data);
                    gatt.writeCharacteristic(provDataIn);
                    busy = true;

                }

                // The mesh library is told the PDU was sent so it can continue its own
                // transmission state.
                meshApi.handleWriteCallbacks(mtu, data);
            }
        }
    }



    /**
     * One step of the onboarding state machine: it adjusts the flags from the scan result and node
     * name, then takes exactly one branch (connect, one-time reset, identify, provision,
     * composition, bind or finish), and most branches post work and rely on a later callback to
     * call it again.
     */
    public void runProvisioningStep() {

        // A device advertising the mesh proxy service whose node_name already exists in the
        // network counts as fully onboarded; with no scan result, identification and provisioning
        // are skipped but composition and binding still run once connected.
        if (bleDevice.scanResult!=null) {
            if(MeshHelper.isMeshProxyService(bleDevice.scanResult)){
                if(MeshHelper.hasNode(this.node_name)){
                    //有 node name的話就當成已經 provisioning 過了 ==> 不用再出現 Provising
                    ready = true;
                    configDone = true;
                    provisioningDone = true;
                    elementsBound = true;
                }
            }
        }else{
            ready = true;
            provisioningDone = true; //不用 provision
        }
        // Repeater nodes have their name stored in preferences under the device's Bluetooth
        // address.
        if(this.node_name!=null && (this.node_name.contains("Repeater"))){
            if(bleDevice.bluetoothDevice!=null && bleDevice.bluetoothDevice.getAddress()!=null)
                CommonUtils.saveStringPref(bleDevice.bluetoothDevice.getAddress(), this.node_name);


        }

        // Defaults to true, so the reset branch fires only when discovery found proxy Data In and
        // the network has no node named node_name.
        isMyNode_HasSameName = true;
        if(proxyDataIn !=null)
            isMyNode_HasSameName = MeshHelper.hasNode(node_name);

        if(!isMyNode_HasSameName){
            callbacks.logMessage("isMyNode_HasSameName = " + isMyNode_HasSameName);
        }

        //觸發CHANGE=> 假如已經有重置過，記得要取消下一次重置
        if(this.sent_reset_mesh){
            // After the reset has been sent, later passes no longer treat the node name as missing
            // and go on to the stages below.
            isMyNode_HasSameName = true;
        }




        // With no connection yet, only connect runs; the GATT callbacks lead to
        // ProvisionerConnectTask.
        if (gatt == null) {
            connect();
        }else if (!this.sent_reset_mesh && !isMyNode_HasSameName) {
            //Note: 只送一次RESET MESH 到 Current Mesh GATT
            this.sent_reset_mesh = true;
            sendResetMesh();
            callbacks.logMessage("Reset Send!, Wait 8 seconds for Wait node reset....");
            isForceReset = true;
            // Clearing proxyDataIn keeps isMyNode_HasSameName at its default true on the next
            // pass.
            proxyDataIn = null;
            handler.postDelayed(new StopScanTask(this), 2000);
            handler.postDelayed(new ScanRestartTask(this), 8000);


            return;

        }else if (!ready) {
            // Identification needs a Data In characteristic and the advertising record, and each
            // missing piece ends the step through onError.
            if (proxyDataIn == null && provDataIn == null) {
                callbacks.onError("No Mesh Service Found");

            } else {
                callbacks.logMessage("Indentify()");
                if (bleDevice.scanResult == null) {
                    callbacks.onError("Error no ScanResult, Can NOT indentify and Provising");


                } else {
                    meshApi.getMeshBeaconData(bleDevice.scanResult.getScanRecord().getBytes());

                    // An unprovisioned beacon in the advertising record gives the device UUID
                    // directly to identifyNode.
                    MeshBeacon beaconData = meshApi.getMeshBeacon(bleDevice.scanResult.getScanRecord().getBytes());
                    if (beaconData instanceof UnprovisionedBeacon) {
                        Log.e("MeshHelper", "Get UnprovisionedBeacon");
                        UnprovisionedBeacon unprovisionedBeacon = (UnprovisionedBeacon) beaconData;
                        meshApi.identifyNode(unprovisionedBeacon.getUuid());


                    } else {
                        // Without such a beacon, the device UUID is read from the mesh
                        // provisioning service data; if that is also missing, the step ends with
                        // an error.
                        byte[] data = ServiceDataUtil.getServiceData(bleDevice.scanResult, MeshManagerApi.MESH_PROVISIONING_UUID);

                        if (data != null) {
                            UUID deviceUuid = meshApi.getDeviceUuid(data);
                            Log.e("MeshHelper", "Get UUID " + deviceUuid.toString());
                            Log.e("MeshHelper", "GET TTL:" + meshApi.getMeshNetwork().getGlobalTtl());


                            // identifyNode is not called directly here; IdentifyNodeRunnable runs
                            // 100 ms later with the device UUID.
                            handler.postDelayed(new IdentifyNodeRunnable(this, deviceUuid), 100);

                        } else {
                            Log.e("MeshHelper", "Service data is null");
                            callbacks.onError(CommonUtils.getStringRes(R.string.mesh_provising_error));

                        }
                    }


                }

            }
        }  else if (!provisioningDone) {
            // Identified but not provisioned: CreateGroupAndProvisionTask runs 10 ms later, and
            // onProvisioningCompleted sets provisioningDone.
            handler.postDelayed(new CreateGroupAndProvisionTask(this), 10);

        } else if (!configDone) {

            // CompositionStartTask runs 100 ms later; configDone is set when
            // ConfigCompositionDataStatus arrives, which re-enters this method after 150 ms.
            handler.postDelayed(new CompositionStartTask(this), 100);
        } else if (!elementsBound) {
            try {
                // Blocks the calling thread for 100 ms; an interrupt is rethrown unchecked and
                // ends the step.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // provisionedNode comes from onProvisioningCompleted; for a node provisioned earlier
            // it is looked up by node_name.
            if(provisionedNode==null)
                provisionedNode = MeshHelper.findNode(node_name);
            ProvisionedMeshNode targetNode = provisionedNode;
            if(targetNode!=null){
                callbacks.logMessage("Bind Element Key, node=" + targetNode.getNodeName());

                //重新讀取 最新的狀態
                int eleAddr = targetNode.getUnicastAddress();
                ProvisionedMeshNode lastNode = null;
                Iterator iterator = MeshHelper.meshManager.getMeshNetwork().getNodes().iterator();
                while(iterator.hasNext() ){
                    ProvisionedMeshNode pn2 = (ProvisionedMeshNode) iterator.next();
                    if(pn2.getUnicastAddress() == eleAddr){
                        lastNode = pn2;
                        break;
                    }
                }
                if(lastNode!=null){
                    targetNode = lastNode;
                }


                // Nodes whose name contains Repeater skip binding and move to the final branch 50
                // ms later.
                if(targetNode.getNodeName().contains("Repeater")){
                    elementsBound = true;
                    Log.e("MeshHelper", "IS Repeater, don't need bind key");
                    handler.postDelayed(this::runProvisioningStep, 50);
                }else{


                    // Fewer than five elements stops the flow with only a log message: no onError
                    // and no re-post.
                    if(targetNode.getElements().size()  < 5){
                        callbacks.logMessage("Error Element count < 5, maybe is not UNO? ");
                        return;
                    }

                    // The counters restart at zero each time this branch runs;
                    // onMeshMessageReceived compares them to decide when binding is finished.
                    myModelsBindTargets = 0;
                    myModelsBindOK = 0;
                    myModelsBindFail = 0;
                    for (int id : targetNode.getElements().keySet()) {
                        Element ele = targetNode.getElements().get(id);

                        if (ele.getMeshModels() == null) continue;
                        for (int mid : ele.getMeshModels().keySet()) {
                            MeshModel m_model = ele.getMeshModels().get(mid);
                            // Model id 0 and models that already have an app key bound are
                            // skipped, so later passes queue only unbound models; for example,
                            // three unbound non-zero models give myModelsBindTargets = 3.
                            if (m_model.getModelId() == 0) continue;
                            if(m_model.getBoundAppKeyIndexes().size() != 0) {
                                continue;
                            }
                            // Each request binds app key index 0 to one model on its element
                            // address.
                            ConfigModelAppBind configModelAppBind = new ConfigModelAppBind(ele.getElementAddress(), m_model.getModelId(), 0);
                            bindQueue.add(configModelAppBind);
                            myModelsBindTargets++;
                        }

                    }
                    callbacks.logMessage("Create bind queue, size=" + bindQueue.size());
                    // Only the first request is sent here; the rest stay in bindQueue, and
                    // onMeshMessageReceived posts AppBindRunnable after each ConfigModelAppStatus.
                    if(bindQueue.size() > 0){
                        Log.e("MeshHelper","Trigger Start");
                        ConfigModelAppBind configModelAppBind = bindQueue.get(0);
                        bindQueue.remove(0);
                        postMessage(targetNode.getUnicastAddress(), configModelAppBind);

                    }else{
                        callbacks.logMessage("bindQueue size=0, skip");
                    }

                    // With nothing to bind, elementsBound is set directly and the final branch
                    // runs 50 ms later.
                    if(myModelsBindTargets ==0) {
                        //Total NO any one to Bind
                        callbacks.logMessage("No Other model need to be bind, skip");
                        elementsBound = true;
                        handler.postDelayed(this::runProvisioningStep, 50);
                    }
                }
            }else{
                callbacks.logMessage("Error can't find the Mesh Node" + node_name);
                callbacks.onError(CommonUtils.getStringRes(R.string.mesh_provising_error));
            }



        } else {
            // Lite WiFi devices not yet subscribed to the shared group get a subscription first,
            // and this step is checked again after 200 ms until isSubscribed reports true.
            if(bleDevice.isLiteWifi() && !MeshHelper.isSubscribed(bleDevice.serialNumber,"UNO_MESH_GROUP")) {
                callbacks.logMessage(bleDevice.serialNumber + "is LW, need set subscript");
                addSubscription(bleDevice.serialNumber, "UNO_MESH_GROUP");
                handler.postDelayed(this::runProvisioningStep, 200);
            }else{
                callbacks.logMessage("process flow end, call END");
                String origWorkName = node_name;
                Log.e("MeshCommon", "removeWorkTemp " + origWorkName);
                // Removes every group whose name equals MeshHelper.workPrefix plus node_name,
                // ignoring case; matches are collected first so the group list is not changed
                // while it is being iterated.
                String tarGroupName = MeshHelper.workPrefix + origWorkName;

                ArrayList<Group> rmGs = new ArrayList<>();
                for(Group group : MeshHelper.meshManager.getMeshNetwork().getGroups()){
                    if(group.getName().equalsIgnoreCase(tarGroupName))
                        rmGs.add(group);
                }
                for(Group g3 : rmGs){
                    MeshHelper.meshManager.getMeshNetwork().removeGroup(g3);
                }
                // onClose is the listener's signal that onboarding finished successfully.
                callbacks.onClose();
            }
        }
    }

    public SensorDevice bleDevice = null;

    /**
     * Starts onboarding sensorDevice as the mesh node named targetMeshId, resetting the stage
     * flags and retry count before the first step.
     */
    public void startProvisioning(SensorDevice sensorDevice, String targetMeshId) {
        // The shared group is made to exist before any stage that may subscribe the node to it.
        getOrCreateGroup();
        callbacks.logMessage("Init Provising a node:" + sensorDevice.serialNumber + "@" + sensorDevice.getAddress());

        provisionedNode = null;
        unprovisionedNode = null;
        ready = false;
        provisioningDone = false;
        configDone = false;
        elementsBound = false;
        node_name = targetMeshId;
        bleDevice = sensorDevice;
        err_cnt = 0;
        // Clearing gatt makes the first runProvisioningStep pass take the connect branch.
        gatt = null;

        runProvisioningStep();

        callbacks.logMessage("bleDevice isLW = " + (bleDevice.isLiteWifi()) + "," + sensorDevice.model);

        ProvisionedMeshNode node = MeshHelper.findNode(bleDevice.serialNumber);

    }

    /**
     * Subscribes the named node's subscription model to the named group; a node that is already
     * subscribed gets onSubscribeResult(true) without any message being sent.
     */
    public void addSubscription(String bid, String group_name){
        try {
            callbacks.logMessage("add Subscript:" + bid +", " + group_name);
            Group g = MeshHelper.findGroupByName(group_name);
            ProvisionedMeshNode targetNode = MeshHelper.findNodeByName(bid);
            Element e0 = MeshHelper.findModelElement(targetNode);
            MeshModel b_model = MeshHelper.findSubscriptionModel(targetNode);
            if (MeshHelper.isSubscribed(bid,group_name)) {
                callbacks.onSubscribeResult(true);
            } else {
                ConfigModelSubscriptionAdd configModelSubscriptionAdd = new ConfigModelSubscriptionAdd(e0.getElementAddress(), g.getAddress(), b_model.getModelId());
                postMessage(targetNode.getUnicastAddress(), configModelSubscriptionAdd);


                // ReportMessageTask runs 200 ms after the subscription request is posted, with the
                // node and group names.
                handler.postDelayed(new ReportMessageTask(this, bid, group_name), 200);
            }
        }catch (Exception ex) {
            callbacks.logMessage("Subscript Fail:" + ex.getMessage());
            callbacks.onSubscribeResult(false);
        }
    }
    /**
     * Closes both GATT references this session may hold: its own and the one recorded on bleDevice
     * during service discovery.
     */
    public void closeConnection(){
        callbacks.logMessage("call helper.close(), can't be connect again");
        try {
            synchronized (writeLock) {
                // busy is cleared under writeLock so a later writeNextPdu is not stuck behind a
                // write that will never complete.
                this.busy = false;
            }
            if(gatt!=null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            if(bleDevice!=null && bleDevice.gatt!=null) {
                bleDevice.gatt.disconnect();
                bleDevice.gatt.close();
                bleDevice.gatt = null;
            }


        }catch (Exception ex){
            Log.e("MeshHelper","Fail to close Connection",ex);
        }

    }
    /**
     * Sends ConfigNodeReset to the node named mesh_bid; onResetResult(true) is reported once the
     * message is posted, since a ConfigNodeResetStatus reply is only logged.
     */
    public void resetNode(String mesh_bid){
        try{
            ProvisionedBaseMeshNode p_node = MeshHelper.findNode(mesh_bid);
            // Set before sending so the disconnect caused by the reset is logged and ignored
            // rather than retried.
            isResetNode = true;
            final ConfigNodeReset configNodeReset = new ConfigNodeReset();
            postMessage(p_node.getUnicastAddress(), configNodeReset);
            callbacks.onResetResult(true);
            // Puts err_cnt far above the limit of 2, so an unexpected disconnect that reaches the
            // retry code reports failure instead of reconnecting.
            err_cnt = 9999;
        }catch (Exception ex){
            callbacks.onResetResult(false);
            isResetNode = false;
            Log.e("MeshHelper","Can't Reset Node",ex);

        }

    }
    @Deprecated
    public void resetAndRemoveNode(String subscription_name){
        try{
            Group g = MeshHelper.findGroupByName(subscription_name);
            ProvisionedBaseMeshNode p_node = MeshHelper.findNode(subscription_name);
            final ConfigNodeReset configNodeReset = new ConfigNodeReset();
            postMessage(p_node.getUnicastAddress(), configNodeReset);
            MeshHelper.meshManager.getMeshNetwork().removeGroup(g);

        }catch (Exception ex){
            Log.e("MeshHelper","Can't Reset Node",ex);

        }
    }

    /**
     * Writes a three-byte command to the device-specific write characteristic, with a per-call
     * sequence byte placed at index 1.
     */
    public void sendResetMesh(){
        callbacks.logMessage("Send Reset Mesh!! (UNO GATT)");
        if(gatt!=null && bleDevice.writeCharacteristic!=null){
            byte[] reset_data = {39,0x00,0x04};
            // The counter goes up by one per send: starting from 1, the first reset carries 2; as
            // a signed byte, 127 becomes -128 on the next send.
            this.sequence = (byte)((this.sequence+1)%255);
            reset_data[1] = this.sequence;
            bleDevice.writeCharacteristic.setValue(reset_data);
            gatt.writeCharacteristic(bleDevice.writeCharacteristic);
        }else{
            callbacks.logMessage("Mesh gatt & rx is null, write fail");
        }



    }
    /**
     * Rolling sequence byte used by sendResetMesh.
     */
    public byte sequence = 1;
    @Override
    public void onMeshMessageReceived(int src, MeshMessage meshMessage) {
        callbacks.logMessage("onMeshMessageReceived " + meshMessage.getClass().getName());


        // Publication status is only logged.
        if(meshMessage instanceof ConfigModelPublicationStatus){

            boolean a_result = ((ConfigModelPublicationStatus)meshMessage).isSuccessful();
            ConfigModelPublicationStatus tar_mms = (ConfigModelPublicationStatus)meshMessage;
            callbacks.logMessage("Set ConfigModelPublicationStatus = " + a_result + " r:" + tar_mms.getPublicationResolution() + " e:" + tar_mms.getElementAddress() );





        } else if(meshMessage instanceof SensorStatus){
            Log.e("MeshHelper", "Sensor Status: src, srcAddr= " + meshMessage.getSrc() + "(Eaddr?), " +"hex:" + Integer.toHexString(meshMessage.getSrc())+ ","+Integer.toHexString(((SensorStatus) meshMessage).getSrcAddress()));
            if(callbacks!=null)
                callbacks.onSensorStatus((SensorStatus) meshMessage);
            // Every SensorSource with the sender's address gets its last-seen time, and its TTL
            // when the message carries one.
            if(this.sensorSources !=null){
                for(SensorSource ss : this.sensorSources){
                    if(ss.address == meshMessage.getSrc()){
                        ss.lastSeenTime= System.currentTimeMillis();
                        if(meshMessage.getMessageTtl()!=null)
                            ss.ttl = meshMessage.getMessageTtl();

                    }
                }
            }

            SensorStatus sensorStatus = (SensorStatus) meshMessage;
            List<MarshalledSensorData> lstValues = sensorStatus.getMarshalledSensorData();
            // Each sensor value is parsed on its own; an exception, such as a characteristic
            // longer than the raw bytes or a source address no node owns, is logged and only that
            // value is skipped.
            for (MarshalledSensorData msd : lstValues) {
                try {
                    DeviceProperty deviceProperty = msd.getMarshalledPropertyId().getPropertyId();

                    //may throw an exception if length of characteristic is greater than remaining
                    DevicePropertyCharacteristic deviceCharacteristic = DeviceProperty.getCharacteristic(deviceProperty, msd.getRawValues(), 0, msd.getRawValues().length);


                    String name = DeviceProperty.getPropertyName(deviceProperty);


                    Log.e("MeshHelper", "SensorGet:" + name + "(" + Integer.toHexString(deviceProperty.getPropertyId())+ ", "+ (int)deviceProperty.getPropertyId() + ")" + ":" + deviceCharacteristic.toString() + "(raw:" + Arrays.toString(msd.getRawValues()) +")");
                    callbacks.logMessage(name + "(" + Integer.toHexString(deviceProperty.getPropertyId())+  "):" + deviceCharacteristic.toString() + "(raw:" + Arrays.toString(msd.getRawValues()) +")");
                    boolean eis_aqi;
                    // Finds the element with the sender's address across all nodes of the network.
                    int node_ele_addr = ((SensorStatus) meshMessage).getSrcAddress();

                    Element ele = null;
                    for (ProvisionedMeshNode pn : MeshHelper.meshManager.getMeshNetwork().getNodes()) {

                        for (Element e1 : pn.getElements().values()) {
                            if(e1.getElementAddress() == node_ele_addr){
                                ele = e1;
                                break;
                            }
                        }
                        if(ele!=null)
                            break;
                    }

                    ProvisionedMeshNode targetNode = null;

                    // Finds the node that owns that element address, so its element count and name
                    // can be used below.
                    int ele_src = ((SensorStatus) meshMessage).getSrcAddress();

                        for (ProvisionedMeshNode pn : MeshHelper.meshManager.getMeshNetwork().getNodes()) {

                            for (Element e : pn.getElements().values()) {
                                if(e.getElementAddress() == ele_src){
                                    targetNode = pn;
                                    break;
                                }


                            }
                            if(targetNode!=null)
                                break;
                        }

                    // The AQI value comes from the last element of an 11-element node
                    eis_aqi = targetNode.getElements().size() == 11 && (MeshHelper.getElementAt(targetNode,10).getElementAddress() == ele.getElementAddress());






                    // Only two-byte values from the AQI element are used, combined little-endian
                    // with a sign-extended high byte.
                    if(eis_aqi){
                        if(msd.getRawValues().length == 2){
                            byte[] m_bs = msd.getRawValues();
                            // For raw {0x2C, 0x01}: 1 * 256 + 44 = 300.
                            int data_level = m_bs[1] * 256 + (m_bs[0] & 0xff);

                            // AQI levels are stored per node name in MeshHelper.nodeIcons, and the
                            // listener is told to refresh.
                            MeshHelper.nodeIcons.put(targetNode.getNodeName(),data_level);
                            if(callbacks!=null) {
                                callbacks.onAqiUpdated();
                            }
                            Log.e("MeshHelper","Get AQI Level from " + targetNode.getNodeName() + " aqi=" + data_level);
                        }



                    }


                } catch (Exception ex) {
                    Log.e("MeshHelper","Error while parsing sensor data: " + ex.toString());
                }
            }

        } else {
            int opcode = meshMessage.getOpCode();

            // This opcode is handled as ConfigAppKeyStatus: success re-runs the state machine
            // after 300 ms, while failure posts BindAppKeyFailTask.
            if (opcode == 32771) {
                boolean isS = ((ConfigAppKeyStatus) meshMessage).isSuccessful();
                callbacks.logMessage("Config App Key:" + isS);

                if(!isS){
                    handler.post(new BindAppKeyFailTask(this));
                }else{
                    handler.postDelayed(this::runProvisioningStep,300);
                }



            } else if (meshMessage instanceof ConfigModelAppStatus) {
                // Each bind reply counts as OK or failed, and every one is counted toward
                // myModelsBindTargets.
                boolean isSuccessful = ((ConfigModelAppStatus) meshMessage).isSuccessful();
                ConfigModelAppStatus configModelAppStatus = (ConfigModelAppStatus) meshMessage;
                callbacks.logMessage("element addr=" + configModelAppStatus.getElementAddress() + " ConfigModelAppStatus=" + isSuccessful);
                Log.e("MeshHelper", "ConfigModelAppStatus isSuccessful:" + configModelAppStatus.isSuccessful() + " getSetting=");
                Log.e("MeshHelper", "CMAS:" + Arrays.toString(configModelAppStatus.getParameters()));

                            if(configModelAppStatus.isSuccessful()){
                                myModelsBindOK++;
                            }else{
                                myModelsBindFail++;
                            }
                            callbacks.logMessage("bind model key:(" + myModelsBindOK + "+" + myModelsBindFail + "/" + myModelsBindTargets + ")");
                            // Binding ends when OK plus failed equals the target count: with 3
                            // targets, 2 OK and 1 failed set elementsBound, and the next step runs
                            // only if bindQueue is empty.
                            if(myModelsBindOK+myModelsBindFail == myModelsBindTargets){
                                elementsBound = true;


                                if(bindQueue.size()==0){

                                    callbacks.logMessage("ALl key binded");
                                    handler.postDelayed(this::runProvisioningStep,50);
                                }



                            }

                            // Posted after every bind reply, whether it succeeded or not.
                            handler.postDelayed(new AppBindRunnable(this),50);

            } else if(meshMessage instanceof GenericPropertyStatus){
            GenericPropertyStatus s = (GenericPropertyStatus)meshMessage;
                callbacks.logMessage("GenericPropertyStatus:" +  s.getOpCode() + " pid:" + s.getPropertyId() + "," + Arrays.toString(s.getPropertyValue()));
                callbacks.logMessage("GenericPropertyStatus param:" +  Arrays.toString(s.getParameters()));
                // The property value is decoded with the platform default charset and only logged.
                callbacks.logMessage("GenericPropertyStatus str:" + new String(s.getPropertyValue())  );

            } else if (meshMessage instanceof ConfigCompositionDataStatus) {
                callbacks.logMessage("Get Comp Data Success!");
                // Composition data has arrived, so the next pass moves on to binding.
                configDone = true;

                handler.postDelayed(this::runProvisioningStep,150);
            } else if(meshMessage instanceof ConfigNodeResetStatus){

                ConfigStatusMessage msg = (ConfigStatusMessage) meshMessage;
                // A node reset reply is only logged; the reset result was already reported in
                // resetNode.
                callbacks.logMessage("NodeReset Result=" + msg.getStatusCode() + "," + msg.getStatusCodeName());

            } else
                {
                callbacks.logMessage("Receive Message:" + meshMessage.getOpCode() + ", " + meshMessage.getClass().getSimpleName());
                Log.e("MeshHelper","Receive Unknow OP Code:" + meshMessage.getOpCode());

            }
        }





    }

    @Override
    public void onProvisioningCompleted(ProvisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
        callbacks.logMessage("onProvisioningCompleted");
        provisionedNode = meshNode;

        if(node_name!=null){
            meshNode.setNodeName(node_name);
        }

        provisioningDone = true;
        // Devices whose serial number contains Repeater also skip the binding stage.
        if(bleDevice.serialNumber.contains("Repeater")){
            elementsBound = true;
        }
        handler.post(new ManualDisconnectTask(this));


    }




    @Override
    public void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu) {
        unprovisionedNode = meshNode;

        BluetoothDevice device = bleDevice.bluetoothDevice;


        queuePdu(pdu);
    }

    @Override
    public void onMeshPduCreated(byte[] pdu) {
        BluetoothDevice device = bleDevice.bluetoothDevice;
        queuePdu(pdu);
    }

    /**
     * initMeshNetwork runs in the constructor, so the mesh manager's callbacks point at this
     * object before any connect or send.
     */
    public ProvisioningSession(Activity activity, MeshHelperCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        initMeshNetwork();

    }

    /**
     * Registers this session as the manager's three callback targets and makes sure a network with
     * at least one network key and one app key exists.
     */
    public void initMeshNetwork(){
        meshApi = MeshHelper.getMeshManager(activity);
        meshApi.setMeshManagerCallbacks(this);
        meshApi.setProvisioningStatusCallbacks(this);
        meshApi.setMeshStatusCallbacks(this);
        MeshNetwork meshNetwork;
        meshNetwork = meshApi.getMeshNetwork();
        // A missing network is created and fetched again, so the key checks below always have a
        // network to work on.
        if (meshNetwork == null) {
            meshApi.createMeshNetwork();
            meshNetwork = meshApi.getMeshNetwork();
        }
        if (meshNetwork.getNetKeys().size() == 0) {
            NetworkKey networkKey = meshNetwork.createNetworkKey();
            meshNetwork.addNetKey(networkKey);
        }
        // Binding later uses app key index 0, so a network without app keys gets one here.
        if (meshNetwork.getAppKeys().size() == 0) {
            ApplicationKey applicationKey = meshNetwork.createAppKey();
            meshNetwork.addAppKey(applicationKey);
        }

    }

    /**
     * Builds the PDUs for a message only while connected; the library delivers them to
     * onMeshPduCreated, which queues them for writing.
     */
    public synchronized void sendMessage(int nodeDstAddr, MeshMessage message){
        try{
            if(gatt!=null) {
                meshApi.createMeshPdu(nodeDstAddr, message);
            }else{
                Log.e("MeshHelper","NO GATT (maybe is disconnected)");
            }

        }catch (IllegalArgumentException ex) {
            Log.e("MeshHelper","Send Fail");
        }

    }

    /**
     * Defers the send to the handler so callers, including mesh callbacks, return before the PDUs
     * are built.
     */
    public void postMessage(final int dst, final MeshMessage message){
        handler.post(() -> sendMessage(dst, message));
    }

    @Override
    public void onProvisioningStateChanged(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
        callbacks.logMessage("onProvisioningStateChanged " + state + "," + meshNode.getNodeName());
        unprovisionedNode = meshNode;
        if (state == ProvisioningState.States.PROVISIONING_CAPABILITIES) {
            handler.postDelayed(new UnicastAddressRunnable(meshNode), 50);

            handler.postDelayed(new IdentifySuccessRunnable(this), 300);

        }

    }
    @Override
    public void onProvisioningFailed(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
        callbacks.logMessage("onProvisioningFailed");
        callbacks.onError("Provising Fail");
    }
    /**
     * Network import, update and load events need no handling here; the session reads the network
     * from meshApi when it needs it.
     */
    @Override
    public void onNetworkImported(MeshNetwork meshNetwork) {

    }

    @Override
    public void onNetworkImportFailed(String s) {
        callbacks.logMessage("onNetworkImportFailed");
    }

    @Override
    public void onNetworkUpdated(MeshNetwork meshNetwork) {

    }

    @Override
    public void onNetworkLoaded(MeshNetwork meshNetwork) {

    }

    @Override
    public void onNetworkLoadFailed(String s) {

    }

    /**
     * Transport-level events are not used to advance runProvisioningStep.
     */
    @Override
    public void onBlockAcknowledgementReceived(int i, ControlMessage controlMessage) {

    }

    @Override
    public void onBlockAcknowledgementProcessed(int i, ControlMessage controlMessage) {

    }

    @Override
    public void onMeshMessageProcessed(int i, MeshMessage meshMessage) {

    }

    @Override
    public void onTransactionFailed(int i, boolean b) {

    }

    @Override
    public void onUnknownPduReceived(int i, byte[] bytes) {

    }

    @Override
    public void onMessageDecryptionFailed(String s, String s1) {

    }

    /**
     * Listener that the session reports progress, errors, sensor data and the final close to;
     * logMessage is called on nearly every step, so it must be set before startProvisioning.
     */
    public interface MeshHelperCallbacks{

        void onSubscribeResult(boolean isSuccess);
        void onConnected(boolean isConnected);

        void logMessage(String message);

        void onError(String message);

        void onSensorStatus(SensorStatus meshMessage);

        void onRefresh();

        void onAqiUpdated();

        void onResetResult(boolean isReset);

        void onClose();
    }

    /**
     * GATT callbacks of one connection; the tasks they post reach the session through provisioner.
     */
    public static class ProvisionerGattCallbacks extends BluetoothGattCallback {
        public final ProvisioningSession provisioner;

        public ProvisionerGattCallbacks(ProvisioningSession provisioner) {
            this.provisioner = provisioner;
        }
    }

    /**
     * Subscribes node bid to the group named after node other, creating that group first with the
     * first provisioner when the network has none by that name.
     */
    public void connectNodes(String bid, String other){
        if(MeshHelper.findGroupByName(other) == null){
            Group g = meshApi.getMeshNetwork().createGroup(meshApi.getMeshNetwork().getProvisioners().get(0), other);
            meshApi.getMeshNetwork().addGroup(g);
        }
        addSubscription(bid, other);
    }

    /**
     * Entry for a sensor source; this class only updates lastSeenTime and ttl, matching entries by
     * address.
     */
    public class SensorSource{
        public String name;
        public int address;
        public long lastSeenTime;
        public long createdTime;
        public int ttl;
    }
}
