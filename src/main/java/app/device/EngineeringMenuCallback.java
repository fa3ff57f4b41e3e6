/*
 * Turns engineering-menu actions into device requests, dialogs and screens. onMenuItemSelected
 * branches on the chosen index: it compares firmware and sensor versions with minimums, then opens
 * a dialog or fragment, or drives the engineering fragment's send state and calls back through its
 * listener (onRetry, onStart). The request methods share one pattern: cancel the activity's polls,
 * send through activity.bleService with the activity's device, gatt and characteristics, set
 * WAIT_RSP, and report -2 when nothing was written. All state lives in the activity and the
 * service, and the code locks on the activity or the service around changes to it.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ble.scan.SensorDevice;
import app.device.settings.CommandPacket;
import app.device.settings.IaqLedFragment;
import app.device.settings.WifiErrorCodeFragment;
import app.device.list.EngModeAdapter;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.common.DeviceDebugActivity;

import java.util.Arrays;

/**
 * Callback set for the device list fragment; each override turns a list action into an
 * engineering-mode request to the bound BLE service.
 */
public class EngineeringMenuCallback implements DeviceListFragment.DeviceListCallback{

    /**
     * Every method reads and changes state only through this activity: its BLE service, connection
     * objects, device, handler, dialogs and fragments.
     */
    public final DeviceActivity activity;

    public EngineeringMenuCallback(DeviceActivity activity){
        this.activity = activity;
    }

    /**
     * Holds the activity lock while rescheduling, so getSettingRunnable is removed and re-posted
     * as one step and at most one copy stays queued.
     */
    @Override
    public void onCancel() {
        synchronized(activity) {
            if( activity.bleService != null ) {
                activity.handler.removeCallbacks(activity.deviceInfoPollRunnable);
                Log.d(DeviceActivity.TAG, "EngModeFragment onGetSettingReq");
                // A delay of 0 queues the poll for the handler's next turn instead of running it
                // inline.
                activity.handler.postDelayed(activity.deviceInfoPollRunnable, 0);
            }
        }
    }

    @Override
    public void onSend(SensorDevice o) {
        SensorDevice selectedDevice = (SensorDevice)o;
    }

    /**
     * Toggles control mode. The local fields follow the requested value whether or not the write
     * succeeds; a false result only adds the -2 status.
     */
    @Override
    public void onStart() {
        boolean res = false;
        // Each request cancels the queued polls first, so a poll does not go out while the request
        // is in flight.
        activity.cancelPendingPolls();
        if( activity.bleService != null ) {
            Log.d(DeviceActivity.TAG, "onControlModeRequest");
            SensorDevice sd = activity.device;
            // The request asks for the opposite of the current mode, so each call flips it.
            boolean modeOn = ! sd.modeOn;
            res = activity.bleService.sendControlModeRequest(sd,
                    activity.gatt,
                    activity.notifyCharacteristic,
                    activity.writeCharacteristic,(byte) 1, modeOn);
            sd = activity.device;
            // Turning the mode off also clears ervModelId and sensorCount. For example, modeOn
            // true becomes a request for false, leaving ctlMode 0, ervModelId 0 and sensorCount 0.
            if( modeOn ) {
                sd.ctlMode = 1;
            } else {
                sd.ctlMode = 0;
                sd.ervModelId = 0;
                sd.sensorCount = 0;
            }
            // WAIT_RSP is set whenever a service exists, even if the send failed. A failure then
            // moves on to -2 below.
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.WAIT_RSP, 0, null);
        }
        // res stays false when bleService is null, so the -2 status also covers a missing service,
        // not only a failed write.
        if( !res ) {
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }
    }

    /**
     * Sends the baud-rate reset frame {25, seq} directly instead of through a service helper,
     * under the same stage and device checks.
     */
    @Override
    public void onStop() {
        boolean res = false;
        activity.cancelPendingPolls();
        // The gatt, characteristics and device are captured once, so the identity checks below
        // compare exactly what will be used.
        if( activity.bleService != null ) {
            Log.d(DeviceActivity.TAG, "onBaudRateRestRequest");
            BleDeviceService service = activity.bleService;
            SensorDevice sd = activity.device;
            BluetoothGatt gatt = activity.gatt;
            BluetoothGattCharacteristic notifyChar = activity.notifyCharacteristic;
            BluetoothGattCharacteristic writeChar = activity.writeCharacteristic;
            // Locks the service so the stage check, the sequence increment and the write use one
            // consistent state.
            synchronized (service) {
                // only sent in stage 34 and to the device the service is bound to
                if (service.state != 34) {
                    Log.e(BleDeviceService.TAG, "sendBaudRateResetRequest: wrong Stage=" + service.state);
                } else if (service.gatt == gatt && service.mNotifyCharacteristic == notifyChar
                        && service.mWriteCharacteristic == writeChar && service.currentDevice == sd) {
                    // Post-increments the shared sequence counter; storing it in baudRateResetSeq
                    // lets the reply be matched to this request.
                    byte[] packet = {25, BleDeviceService.msgSeq++};
                    service.lastBaudRateResetMsgId = packet[1];
                    // The setValue result is only logged. The write is attempted either way.
                    boolean setValue = service.mWriteCharacteristic.setValue(packet);
                    Log.d(BleDeviceService.TAG, " sendBaudRateResetRequest: setValue ret=" + setValue);
                    // Only the write's own result sets res, so a wrong stage or a device mismatch
                    // leaves res false and ends in -2.
                    res = gatt.writeCharacteristic(service.mWriteCharacteristic);
                    Log.d(BleDeviceService.TAG, " writeCharacteristic ret=" + res);
                } else {
                    Log.e(BleDeviceService.TAG, "sendBaudRateResetRequest: wrong device parameter");
                }
            }
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.WAIT_RSP, 0, null);
        }
        if( !res ) {
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }

    }


    /**
     * Sends the Wi-Fi DFU frame {27, seq} under the same stage-34 and same-device checks as
     * onStop.
     */
    @Override
    public void onRetry() {
        boolean res = false;
        activity.cancelPendingPolls();
        if( activity.bleService != null ) {
            Log.d(DeviceActivity.TAG, "onWifiDfuRequst");
            BleDeviceService service = activity.bleService;
            SensorDevice sd = activity.device;
            BluetoothGatt gatt = activity.gatt;
            BluetoothGattCharacteristic notifyChar = activity.notifyCharacteristic;
            BluetoothGattCharacteristic writeChar = activity.writeCharacteristic;
            synchronized (service) {
                // only sent in stage 34 and to the device the service is bound to
                if (service.state != 34) {
                    Log.e(BleDeviceService.TAG, "sendWifiDFURequest: wrong Stage=" + service.state);
                } else if (service.gatt == gatt && service.mNotifyCharacteristic == notifyChar
                        && service.mWriteCharacteristic == writeChar && service.currentDevice == sd) {
                    // wifiDfuSeq keeps the sequence byte so the response can be matched to this
                    // request.
                    byte[] packet = {27, BleDeviceService.msgSeq++};
                    // lastWifiDfuMsgId holds this request's sequence byte, just as the baud-rate
                    // request stores its own.
                    service.lastWifiDfuMsgId = packet[1];
                    boolean setValue = service.mWriteCharacteristic.setValue(packet);
                    Log.e(BleDeviceService.TAG,
                            " sendWifiDFURequest: setValue ret=" + setValue + " data=" + Arrays.toString(packet));
                    // As in onStop, res comes from the gatt write alone, and every rejected path
                    // keeps it false.
                    res = gatt.writeCharacteristic(service.mWriteCharacteristic);
                    Log.d(BleDeviceService.TAG, " writeCharacteristic ret=" + res);
                } else {
                    Log.e(BleDeviceService.TAG, "sendWifiDFURequest: wrong device parameter");
                }
            }
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.WAIT_RSP, 0, null);
        }
        if( !res ) {
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }

    }

    /**
     * Filter reset goes through the service helper; the status handling is the same as for the
     * other requests.
     */
    @Override
    public void onRefresh() {
        boolean res = false;
        activity.cancelPendingPolls();
        if( activity.bleService != null ) {
            Log.d(DeviceActivity.TAG, "onErvFilterResetRequest");
            // The service helper receives the same device and connection objects as the other
            // requests and decides itself whether to write.
            res = activity.bleService.sendErvFilterReset(activity.device, activity.gatt,
                    activity.notifyCharacteristic,
                    activity.writeCharacteristic);
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.WAIT_RSP, 0, null);
        }
        if( !res ) {
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }
    }

    //select options for eng mode
    @Override
    public void onMenuItemSelected(int selectedIndex) {
        SensorDevice dvc = activity.device;
        // The firmware version is read once. Every minimum below compares against this number, for
        // example 519 < 520 or 520 < 521.
        int selectedFW = dvc.firmwareVersion;

        switch (selectedIndex) {
            case 0:
            case 1:
            case 2:{

                // Indices 0 to 2 open the same debug dialog. It reads the device from a static
                // field, so that field is set before show().
                DeviceDebugActivity dbgActivity = new DeviceDebugActivity();
                DeviceDebugActivity.device = activity.device;
                dbgActivity.show(activity.getSupportFragmentManager(), "");
            }
            break;
            case 3: {
                // Lite devices skip the firmware minimum; other devices below 520 get the
                // required-version prompt instead.
                if (selectedFW < 520 && !dvc.isLite()) {
                    // Example: a non-Lite device at 519 gets the 520 prompt and nothing else
                    // happens, while a Lite device at 519 goes on.
                    DeviceActivity.showEngFwTooOld(activity, 520);
                    break;
                }

                // Polls are stopped and both tracked dialogs are closed before the screen changes.
                activity.cancelPendingPolls();
                DeviceActivity.dismissFirstDialog(activity);
                DeviceActivity.dismissSecondDialog(activity);
                // The calibration fragment is created once and reused. If it is already the
                // current fragment it is re-attached rather than added a second time.
                synchronized (activity) {
                    if (activity.sensorFragment2 == null) {
                        activity.sensorFragment2 = new EngineeringFragment(activity, R.layout.calibration_fragment);
                    }
                    SettingSendFragment fragment = activity.sensorFragment2;
                    // A new callback replaces the fragment's listener on each selection. The
                    // fragment's own lock is held so a send in progress does not see a half-set
                    // listener.
                    CalibrationCommandCallback callback = new CalibrationCommandCallback(activity);
                    synchronized (fragment) {
                        fragment.listener = callback;
                    }

                    // The tab bar stays hidden while the calibration screen is shown.
                    activity.tabGroup.setVisibility(View.GONE);

                    if (activity.sensorFragment2 != null) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        activity.sensorFragment2.setSensorData(activity.device);
                        // The screen gets the device data and starts in the connecting state
                        // before it is attached or added.
                        activity.sensorFragment2.handleStateChange(SettingSendFragment.SendState.BLE_CONNECTING, 0, null);
                        FragmentTransaction ft;
                        if (activity.sensorFragment2 == activity.currentFragment) {
                            ft = fragmentManager.beginTransaction();
                            ft.attach(activity.sensorFragment2);
                        } else {
                            ft = fragmentManager.beginTransaction();
                            ft.add(R.id.fragment_container, activity.sensorFragment2, "Calibration");
                        }
                        ft.commit();
                        // Recording the fragment as current makes the next selection take the
                        // attach branch instead of adding it again.
                        activity.currentFragment = activity.sensorFragment2;
                    }
                }

                // While the activity is busy, the calibration runnable is not posted.
                if (!activity.paused) {
                    // This is the same poll that CalibrationCommandCallback.onCancel re-posts
                    // after each reply.
                    activity.handler.postDelayed(activity.engPollRunnable, 0);
                }
            }
            break;
            case 4: {
                if (selectedFW < 520 && !dvc.isLite()) {
                    DeviceActivity.showEngFwTooOld(activity, 520);
                    break;
                }

                activity.cancelPendingPolls();
                DeviceActivity.dismissFirstDialog(activity);
                DeviceActivity.dismissSecondDialog(activity);
                // Same 520 minimum as calibration. This opens the broker screen and restarts the
                // ERV poll unless paused.
                DeviceActivity.showMqttBroker(activity);
                if (!activity.paused) {
                    activity.handler.postDelayed(activity.ervPollRunnable, 0);
                }
            }
            break;
            case 5: {
                // Proposes the next sensor image: one past the current version, never below 4389.
                // For example, 4390 becomes 4391 and 100 becomes 4389.
                int fw = dvc.sensorVersion;
                if (fw >= 4389) {
                    fw++;
                } else {
                    fw = 4389;
                }
                // The same version is formatted twice: with "." for the version shown to the user
                // and with "_" for the file path.
                String swFw = EngModeAdapter.formatVersion(activity, fw, ".");
                swFw = "v" + swFw;
                String hwFw = EngModeAdapter.formatVersion(activity, fw, "_");
                hwFw = "v" + hwFw;
                // The dialog shows a masked file name, while fwPath uses the underscore-formatted
                // version.
                String dialogFw = "UNOSNR_" + "v******" + ".bin";
                String fwPath = "UNOSNR_" + hwFw + ".bin";
                activity.showFileSelectDialog(dialogFw, swFw, fwPath, new FileChooserClickListener(activity));
            }
            break;
            case 6: {

                // A Lite device gets a one-entry menu with its own download listener. The break
                // leaves the switch, so the model list below is not shown.
                if (dvc.isLite()) {
                    String[] options = {"UNO-L"};
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
                    dlgBuilder.setTitle("Select UNO Menu");
                    FirmwareDownloadListener cl = new FirmwareDownloadListener(activity);
                    dlgBuilder.setItems(options, cl);
                    dlgBuilder.create().show();
                    break;
                }

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
                dlgBuilder.setTitle(R.string.select_model_id);
                // Other devices choose from the activity's model list, and the click listener
                // handles the file.
                dlgBuilder.setItems(DeviceActivity.MODEL_OPTIONS, new FirmwareFileClickListener(activity));
                AlertDialog dlg = dlgBuilder.create();
                dlg.show();
            }
            break;
            case 7: {
                if (selectedFW < 521 && !dvc.isLite()) {
                    DeviceActivity.showEngFwTooOld(activity, 521);
                    break;
                }
                // The engineering fragment's send state is set up by hand here: SEND_REQ, the
                // retry flag, the sending view and a restarted timeout.
                DeviceListFragment listFragment = activity.engModeFragment;
                Runnable task = activity.hideConnectingRunnable;
                Log.d(SettingSendFragment.TAG, "sendWifiDFUReq");
                listFragment.state = SettingSendFragment.SendState.SEND_REQ;
                listFragment.wifiRetryPending = true;
                listFragment.showSending();
                listFragment.handler.removeCallbacks(listFragment.timeoutTask);
                // The send timeout fires after 3 s, and the pending task after 10 s, so the
                // timeout expires first.
                listFragment.handler.postDelayed(listFragment.timeoutTask, 3000);
                // replace the delayed task that is still pending
                Runnable pending = listFragment.pendingCallback;
                if (pending != null) {
                    listFragment.handler.removeCallbacks(pending);
                    listFragment.pendingCallback = null;
                }
                if (task != null) {
                    // hideConnectingRunnable becomes the fragment's one pending callback,
                    // replacing any earlier one, so later code can cancel it through
                    // pendingCallback.
                    listFragment.pendingCallback = task;
                    listFragment.handler.postDelayed(task, 10000);
                }
                SettingSendFragment.SendListener<SensorDevice> listener = listFragment.listener;
                // The listener must implement DeviceListCallback for this cast to succeed. Its
                // onRetry sends the actual request.
                if (listener != null) {
                    ((DeviceListFragment.DeviceListCallback) listener).onRetry();
                }
            }
            break;


            case 8:{
                if (selectedFW < 521 && !dvc.isLite()) {
                    DeviceActivity.showEngFwTooOld(activity, 521);
                    break;
                }

                synchronized (activity) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.eng_reset_baud_rate);
                    builder.setPositiveButton(R.string.ok, new BaudRateResetListener(activity));
                    builder.setNegativeButton(R.string.cancel, null);
                    // Storing the dialog in firstDialog lets dismissFirstDialog close it later.
                    // Cancel has no listener and just closes it.
                    activity.firstDialog = builder.create();
                    activity.firstDialog.show();
                }
            }
            break;

            case 9:{
                if (selectedFW < 521 && !dvc.isLite()) {
                    DeviceActivity.showEngFwTooOld(activity, 521);
                    break;
                }
                // Same sequence as index 7, but it cancels polls first, does not set the retry
                // flag, uses refreshRunnable as the pending task and ends with onStart.
                activity.cancelPendingPolls();
                DeviceListFragment listFragment = activity.engModeFragment;
                Runnable task = activity.refreshRunnable;
                Log.d(SettingSendFragment.TAG, "sendControlModeSetReq");
                listFragment.state = SettingSendFragment.SendState.SEND_REQ;
                listFragment.showSending();
                listFragment.handler.removeCallbacks(listFragment.timeoutTask);
                listFragment.handler.postDelayed(listFragment.timeoutTask, 3000);
                // replace the delayed task that is still pending
                Runnable pending = listFragment.pendingCallback;
                if (pending != null) {
                    listFragment.handler.removeCallbacks(pending);
                    listFragment.pendingCallback = null;
                }
                if (task != null) {
                    listFragment.pendingCallback = task;
                    listFragment.handler.postDelayed(task, 10000);
                }
                SettingSendFragment.SendListener<SensorDevice> listener = listFragment.listener;
                if (listener != null) {
                    ((DeviceListFragment.DeviceListCallback) listener).onStart();
                }
            }
            break;
            case 10: {
                // Devices with ERV v3 confirm the reset through a dialog action and skip the
                // firmware check.
                if (!dvc.supportsErvV3()) {
                    if (selectedFW < 521 && !activity.device.isLite()) {
                        DeviceActivity.showEngFwTooOld(activity, 521);
                        break;
                    }

                    activity.cancelPendingPolls();
                    // Older devices send the filter reset through the engineering fragment's
                    // helper, after the 521 check and with polls stopped.
                    activity.engModeFragment.sendErvFilterReset(0, null);
                } else {
                    // Newer devices send raw command 5, and ResetFilterDialogRunnable runs when
                    // the reply arrives.
                    activity.sendPacketWithCallback(5, new ResetFilterDialogRunnable(this));
                }
            }
            break;
            case 11: {
                String title;
                String msg;

                int v = dvc.sensorVersion;

                // A Lite device without sensor info is treated as having the newest sensor, so the
                // sensor checks pass.
                if (dvc.isLite() && activity.device.sensorVersion == 0) {
                    // A Lite device with a non-zero sensor version keeps its real value, but every
                    // check below requires isNotLite, so Lite devices reach the unit dialog in
                    // either case.
                    v = Integer.MAX_VALUE;
                }

                // When both the firmware and the sensor are too old, one combined message is shown
                // first, before the separate checks below.
                if (selectedFW < 521 && v < 4397 && dvc.isNotLite()) {
                    title = activity.getString(R.string.eng_version_too_old);
                    msg = activity.getString(R.string.eng_fw_sensor_version_minmum,
                            EngModeAdapter.formatVersion(activity, 521, "."), EngModeAdapter.formatVersion(activity, 4397, "."));
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(title);
                    dialog.setMessage(msg);
                    dialog.setPositiveButton(R.string.ok, null);
                    AlertDialog ad = dialog.create();
                    ad.show();
                    break;
                }

                if (selectedFW < 521 && dvc.isNotLite()) {
                    DeviceActivity.showEngFwTooOld(activity, 521);
                    break;
                }

                if (v < 4397 && dvc.isNotLite()) {
                    title = activity.getString(R.string.eng_sensor_too_old);
                    msg = activity.getString(R.string.eng_sensor_version_minmum,
                            EngModeAdapter.formatVersion(activity, 4397, "."));

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(title);
                    dialog.setMessage(msg);
                    dialog.setPositiveButton(R.string.ok, null);
                    AlertDialog ad = dialog.create();
                    ad.show();
                    break;
                }

                synchronized (activity) {
                    CharSequence options[] = new CharSequence[2];
                    options[0] = activity.getString(R.string.celsius);
                    options[1] = activity.getString(R.string.fahrenheit);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.temp_unit);
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (activity) {
                                activity.cancelPendingPolls();
                                // which == 1 is the Fahrenheit entry, index 1 of options.
                                activity.engModeFragment.sendTempDegreeUnitSet(0, (which == 1),
                                        null);
                                dialog.dismiss();
                                // Clearing secondDialog after dismissing means dismissSecondDialog
                                // later has nothing left to close.
                                activity.secondDialog = null;
                            }
                        }
                    });
                    // Storing the dialog in secondDialog lets dismissSecondDialog close it when
                    // another menu item is chosen.
                    activity.secondDialog = builder.create();
                    activity.secondDialog.show();
                }
            }
            break;

            case 12:{
                boolean isVersionValid = true;
                String min_uno_fw = "0.3.08";
                String min_sensor_fw = "1.1.62";

                String min_unolite_fw = "0.2.02";
                // A Lite device needs only its firmware minimum. Other devices need the new
                // protocol and sensor version 1.1.62 or later.
                if(dvc.isLite()) {
                    // The version strings go through CommonUtils.parseVersion so they compare as
                    // the same kind of number as the device fields.
                    if (dvc.firmwareVersion < CommonUtils.parseVersion(min_unolite_fw)) {
                        isVersionValid = false;
                    }
                }
                else {
                    boolean newProtocol = dvc.supportsNewProtocol();
                    if(dvc.sensorVersion < CommonUtils.parseVersion(min_sensor_fw)){
                        isVersionValid = false;
                    }
                    // For non-Lite devices both conditions must hold. An old enough sensor still
                    // fails without the new protocol.
                    isVersionValid &= newProtocol;
                }


                if (!isVersionValid) {
                    String prompt = "UNONext Device: >= " + min_uno_fw
                            + "\nUNONext Sensor: >= " + min_sensor_fw
                            + "\nUNOLite: >= 0.2.2";
                    CommonUtils.showMessage(activity, activity.getString(R.string.update_support), prompt);
                    // return ends the method outright. No code follows the switch, so this works
                    // the same as break.
                    return;
                }

                final IaqLedFragment fragment = new IaqLedFragment();
                fragment.show(activity.getSupportFragmentManager(), "IAQLEDFragment");
                // The callback is set after show(); the three range values are only logged here,
                // and nothing is sent.
                fragment.onSaved = new Runnable() {
                    @Override
                    public void run() {
                        int green = fragment.sensorRanges.get(0).currentValue;
                        int yellow = fragment.sensorRanges.get(1).currentValue;
                        int red = fragment.sensorRanges.get(2).currentValue;
                        Log.i(DeviceActivity.TAG, "on IAQ Frag inputs:" + green + "," + yellow + "," + red);
                        activity.cancelPendingPolls();
                    }
                };
            }
            break;

            case 13:{
                boolean isVersionValid;
                String min_uno_fw = "0.3.08";
                String min_uno_wifi_fw = "0.1.18";

                if(dvc.isLite()) {
                    // For Lite devices, Wi-Fi support alone decides whether the error-code view is
                    // allowed.
                    isVersionValid = dvc.isLiteWifi();
                } else {
                    isVersionValid = dvc.supportsNewProtocol();
                    // Non-Lite devices need the new protocol and a Wi-Fi version of at least
                    // 0.1.18 once parsed.
                    isVersionValid &= dvc.wifiVersion >= CommonUtils.parseVersion(min_uno_wifi_fw);
                }

                if (!isVersionValid) {
                    String prompt = "UNONext Device: >= " + min_uno_fw
                            + "\nUNONext Wi-Fi: >= " + min_uno_wifi_fw
                            + "\nUNO-LW: >= 0.2.3";
                    CommonUtils.showMessage(activity, activity.getString(R.string.update_support), prompt);
                    return;
                }
                WifiErrorCodeFragment fragment = new WifiErrorCodeFragment();
                // The fragment gets the shared device object before it is shown.
                fragment.device = activity.device;
                fragment.show(activity.getSupportFragmentManager(), "WIFIErrorCodeFragment");
            }
            break;
            case 14: {
                CommandPacket command = new CommandPacket();
                // The reply triggers ActivityRefreshTask, which posts MaxSpeedRunnable 100 ms
                // later.
                command.packet = new byte[]{0x02,(byte) 0x00};
                command.callback = new ActivityRefreshTask(this);
                // The request goes through the static DeviceActivity.instance rather than this
                // callback's activity field.
                DeviceActivity.instance.sendRawRequest(command);
            }
            break;
            case 15:{
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_dropdown_item_1line);

                // The order of these entries fixes the position each one gets in the click
                // listener below.
                adapter.add("REBOOT");
                adapter.add("FACTORY_RESET");
                adapter.add("RESET_MESH_NODE");
                adapter.add("SWITCH_POWER_MODE");

                builder.setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                DialogInterface.OnClickListener liteResetOptionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        byte sendValue;
                        // Maps list positions to command values: 0→0, 1→1, RESET_MESH_NODE(2)→4,
                        // SWITCH_POWER_MODE(3)→5.
                        switch (i) {
                            case 3:
                                sendValue = 0x05; break;
                            case 2:
                                sendValue = 0x04; break;
                            default:
                                sendValue = (byte) i;
                        }
                        byte[] packet = new byte[3];
                        packet[0] = 0x27;
                        packet[1] = (byte)0x00;
                        packet[2] = sendValue;
                        final CommandPacket command = new CommandPacket();
                        command.packet = packet;
                        // The reply callback only logs the reply bytes. The dialog does not wait
                        // for it.
                        command.callback = new Runnable() {
                            @Override
                            public void run() {
                                Log.e(DeviceActivity.TAG, "Data is Callback!" + Arrays.toString(command.reply));
                            }
                        };
                        DeviceActivity.instance.sendRawRequest(command);
                    }
                };

                builder.setAdapter(adapter, liteResetOptionListener);
                builder.show();
            }
            break;
            case 16:{
                // Nothing is sent without a bound service. The dialog opens 200 ms later,
                // after the status request has been sent.
                if (activity.bleService == null) {
                    break;
                }
                activity.bleService.getSensorStatus(
                        activity.device,
                        activity.gatt,
                        activity.notifyCharacteristic,
                        activity.writeCharacteristic
                );
                // LowPowerModeDialog receives this callback and runs on the activity handler.
                activity.handler.postDelayed(new LowPowerModeDialog(this),200);
            }
            break;
        }
    }

    @Override
    public void onTempUnitChanged(boolean isFarenheit) {
        boolean res = false;
        activity.cancelPendingPolls();
        if( activity.bleService != null ) {
            Log.d(DeviceActivity.TAG, "onTempDegreeUnitSetRequest");
            // The Celsius/Fahrenheit choice becomes byte 0 or 1, and a false result ends in the -2
            // status, as for the other requests.
            res = activity.bleService.sendTempDegreeUnitRequest(activity.device,
                    activity.gatt,
                    activity.notifyCharacteristic,
                    activity.writeCharacteristic,
                    (byte) 1,
                    isFarenheit?(byte) 1:(byte) 0);
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.WAIT_RSP, 0, null);
        }
        if( !res ){
            activity.engModeFragment.handleStatus(SettingSendFragment.SendState.STATUS_UPDATE, -2, null);
        }

    }
}
