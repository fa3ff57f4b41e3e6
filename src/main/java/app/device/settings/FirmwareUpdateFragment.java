/*
 * Runs a firmware update for a connected device inside a dialog and reports it through a progress
 * bar, a subtitle and a log view. startUpdate chooses the path from the firmware's deviceType: a
 * wifi-module command with timed polling, an mcumgr image upload or a DFU-service zip upload for
 * main firmware, or a sensor upload sent chunk by chunk and driven by device replies. Library
 * callbacks and timers all funnel through the single handler created in onCreateDialog, which also
 * orders the UI updates. The wifi and DFU-service paths compare the reported version with
 * firmware.maxVersion and call scheduleRecheck on a match. Every error goes through failUpdate.
 * onPause cancels every pending step, and the onResume that follows reports the update as failed.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.CommonUtils;
import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.BleDfuService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.common.ZipPackage;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * The public fields here hold the shared state of one update run. Helper runnables and listeners
 * in this package receive this fragment and read or change those fields.
 */
public class FirmwareUpdateFragment extends androidx.fragment.app.DialogFragment {

    /**
     * One step of the sensor update: each device reply sends the next firmware piece.
     */
    public abstract static class DfuStep implements BleDeviceService.ResponseCallback {
        public final FirmwareUpdateFragment fragment;

        public DfuStep(FirmwareUpdateFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static final int NONE_CODE = 0x0;

    /**
     * Passes only when the device reports a firmware version of at least firmware.maxVersion. A
     * lower version fails the update. An equal or higher one logs the match and schedules another
     * device-info read and match check. Both firmware and deviceInfo must be set before this runs.
     */
    public static void verifyVersion(FirmwareUpdateFragment f)
    {
        // For example, maxVersion 260 against a device version 259 fails, while 260 against 260 or
        // 261 passes.
        if (f.firmware.maxVersion
                > f.deviceInfo.firmwareVersion) {
            f.appendLog("Version not match:"+CommonUtils.formatVersion(f.firmware.maxVersion)+"!="+CommonUtils.formatVersion(f.deviceInfo.firmwareVersion));
            f.failUpdate();
            return;
        }

        f.appendLog("Device Version Matched:"+CommonUtils.formatVersion(f.deviceInfo.firmwareVersion));
        f.scheduleRecheck();
    }

    /**
     * Set by startUpdate and null until then. The version checks and the download read it without
     * a null check.
     */
    public FirmwareItem firmware = null;

    public TextView subtitleView;
    public TextView warningView;
    public TextView debugView;
    /**
     * Created in onCreateDialog. Every delayed step, library callback and UI update is posted
     * here, so appendLog, setProgress and failUpdate must not run before the dialog exists.
     */
    public Handler handler;
    public ProgressBar progressBar;
    public Button cancelButton;
    public SensorDevice deviceInfo;
    /**
     * Byte sizes of the first two images of a zip package. UploadStateListener uses them to turn
     * per-image progress into one overall percentage. Both are set to zero for a single-binary
     * upload.
     */
    public int firstPartSize = 0;
    public int secondPartSize = 0;
    /**
     * Set by onPause and never cleared in this class, so every later onResume reports a failed
     * update.
     */
    public boolean appSwitched = false;
    public boolean debugMode = false;

    /**
     * Grows by one line on every appendLog call for the fragment's lifetime. The debug view shows
     * only the last 14 lines.
     */
    public String logText = "";
    public boolean wifiStarted = false;
    /**
     * The 50-second wifi check retries once while this is 0 and then sets it to 1. No shown code
     * resets it, so a fragment gets at most one retry.
     */
    public int wifiRetryCount = 0;

    /**
     * Runs after the cancel button dismisses the dialog, if it has been set.
     */
    public Runnable cancelAction;

    /**
     * The wifi update command, built anew on every startWifiUpdate call, including the retry.
     */
    public CommandPacket pendingCommand;

    /**
     * Set only on the DFU-service path. onPause pauses and aborts it.
     */
    public DfuServiceController dfuController;
    /**
     * Receives DFU-service events, and each event posts its UI work to handler. It is registered
     * just before the DFU service starts and unregistered in onDestroy.
     */
    public final DfuProgressListener dfuListener = new UpdateTask(this) {
        @Override
        public void onProgressChanged(String deviceAddress, int progress, float speed, float averageSpeed,
                                      int currentPart, int partsTotal) {
            Log.d("@@~", "dfu progress:" + progress + " current:" + currentPart + " partsTotal:" + partsTotal);
            FirmwareUpdateFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress update once the fragment is being removed.
                    if (isRemoving()) {
                        return;
                    }
                    setProgress(progress);
                }
            });
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            FirmwareUpdateFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    appendLog("Start DFU upload");
                }
            });
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // Refreshes the subtitle when the DFU process starts, unless the fragment is being
            // removed.
            FirmwareUpdateFragment.this.handler.post(new RefreshStatusRunnable(FirmwareUpdateFragment.this));
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d("@@~", "on DFU Aborted");
            FirmwareUpdateFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRemoving()) {
                        return;
                    }
                    failUpdate();
                    appendLog("dfu is aborted");
                }
            });
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {

            Log.d("@@~", "on DFU Aborted");
            FirmwareUpdateFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRemoving()) {
                        return;
                    }
                    failUpdate();
                    appendLog("dfu on error");
                }
            });
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d("@@~", "on DFU Complete");
            FirmwareUpdateFragment.this.handler.post(new UpdateStep(this) {
                @Override
                public void run() {
                    if (isRemoving()) {
                        return;
                    }
                    // After completion, verifyVersion runs at 10 s, which is 2 s after the two
                    // steps scheduled at 8 s, so the version read started at 8 s has 2 s before
                    // deviceInfo is compared.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appendLog("scan for update");
                        }
                    }, 8000);
                    // read the restarted device's versions before they are checked
                    handler.postDelayed(new OuterTaskRunnable(this), 8000);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyVersion(FirmwareUpdateFragment.this);
                        }
                    }, 10000);
                }
            });
        }
    };

    /**
     * How long the sensor upload waits for a reply before checkTimeout fails it. It is also the
     * delay of each DfuStepNextRunnable.
     */
    public int timeoutMillis = 10000;
    /**
     * Time of the last sensor reply, or 0 when no reply is awaited. While it is 0, onResponse
     * ignores replies and checkTimeout does nothing.
     */
    public long lastResponseTime = 0;
    /**
     * The sensor image split by startUpdate into chunks of at most 200 bytes.
     */
    public ArrayList<byte[]> sensorPackets = new ArrayList<>();
    /**
     * Index of the next chunk to send. It equals the list size once every chunk is sent, and
     * onPause pushes it to 9999.
     */
    public int packetIndex = 0;
    /**
     * Each call sends one chunk and passes itself as the reply callback, so every device reply
     * sends the next chunk. startUpdate makes the first call directly with zero arguments. The
     * index and value arguments are never read.
     */
    public BleDeviceService.ResponseCallback sensorCallback = new DfuStep(this) {
        @Override
        public void onResponse(byte index, byte value) {

            // Drops replies that arrive after the upload finished or timed out, or before it
            // started.
            if (lastResponseTime == 0) {
                return;
            }

            lastResponseTime = System.currentTimeMillis();
            // Every accepted reply schedules another DfuStepNextRunnable, timeoutMillis later.
            handler.postDelayed(new DfuStepNextRunnable(this), timeoutMillis);

            // Step code per chunk: 0 for the first, 2 for the last, 1 otherwise. With 3 chunks,
            // index 0 sends 0, index 1 sends 1 and index 2 sends 2. With a single chunk the first
            // test wins, so that chunk is sent with 0.
            int step = 1;
            if (packetIndex == 0) {
                step = 0;
            } else if (packetIndex == sensorPackets.size() - 1) {
                step = 2;
            } else if (packetIndex == sensorPackets.size()) {
                // all packets sent: wait for the sensor to restart
                lastResponseTime = 0;
                // Clearing lastResponseTime above stops checkTimeout and drops further replies.
                // The poll then runs at 43 s and the version comparison at 45 s.
                handler.postDelayed(new DfuStepPollRunnable(this), 43000);
                final VersionCompareRunnable cbFinal = new VersionCompareRunnable(this);
                appendLog("start countdown wait:45");

                int s = 1;
                // Schedules one CountdownRunnable for each second from 1 to 44.
                while (s < 45) {

                    if (22 == s) {
                        sendDeviceInfoCommand();
                    }

                    final int ss = s;
                    handler.postDelayed(new CountdownRunnable(FirmwareUpdateFragment.this, ss), s * 1000);

                    s++;
                }

                handler.postDelayed(new RunnableWrapper(cbFinal), 45000);
                return;
            } else if (packetIndex > sensorPackets.size()) {
                // Reached after onPause has set packetIndex to 9999, for any upload shorter than
                // 9999 chunks. A late reply therefore fails the update instead of sending more
                // data.
                failUpdate();
                return;
            }

            // Sends the step code, the length of the whole image, the chunk length and the chunk
            // itself. The chunk length is at most 200, so it fits the byte cast. sensorCallback
            // handles the reply.
            boolean ret = DeviceActivity.instance.sendDfuCommand(
                    (byte) step,
                    firmware.data.length,
                    (byte) sensorPackets.get(packetIndex).length,
                    sensorPackets.get(packetIndex),
                    sensorCallback);

            // A send that cannot start fails the update, and packetIndex is left unchanged.
            if (ret == false) {
                failUpdate();
                return;
            }

            // Progress is the share sent before this chunk. With 4 chunks it reports 0, 25, 50 and
            // 75.
            setProgress(packetIndex * 100 / sensorPackets.size());
            // Incremented only after a successful send, so the next reply sends the following
            // chunk.
            packetIndex++;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the DFU listener, which only the DFU-service path registers.
        DfuServiceListenerHelper.unregisterProgressListener(this.getActivity(), this.dfuListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen is kept on only while the dialog is in the foreground. onResume adds the flag
        // back.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("FirmwareUpdateFragment", "Firmware Update on onPause");
        appSwitched = true;
        if (this.dfuController != null) {
            // Stops a running DFU-service upload. Only that path sets dfuController.
            this.dfuController.pause();
            this.dfuController.abort();
        }
        if (this.packetIndex > 0) {
            // Moves a sensor upload in progress past the end of its chunk list, so the next reply
            // takes the failure branch in sensorCallback.
            this.packetIndex = 9999;
        }

        // Drops every pending delayed step of whichever path is running: countdowns, polls,
        // timeouts and version checks.
        this.handler.removeCallbacksAndMessages(null);
        // Replaces the field with a new ProgressBar that is not attached to any view. Later
        // updates made through this field no longer reach the dialog's bar.
        this.progressBar = new ProgressBar(this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("FirmwareUpdateFragment", "Firmware Update on Resume");
        // Any pause during the fragment's life counts as switching apps, so the update is reported
        // as failed.
        if (this.appSwitched) {
            failUpdate();

            appendLog("DFU Fail, Please don't switch app");
        }
    }

    /**
     * Always adds the message to logText. With debugMode on, the view update is posted to handler
     * and shows only the latest lines. Otherwise a placeholder string is set directly, so that
     * branch needs the UI thread.
     */
    public void appendLog(String message) {
        Log.e("FirmwareUpdateFragment", message);
        this.logText += message + "\n";

        if (this.debugMode) {
            this.handler.post(new Runnable() {
                public void run() {
                    String[] logs = logText.split("\n");
                    String text = "";
                    int n = logs.length;
                    int count = 14;
                    if (n > count) {
                        int start = n - count;
                        for (int i = start; i < n; i = i + 1) {
                            text = text + logs[i] + "\n";
                        }
                    } else {
                        text = logText;
                    }

                    debugView.setText(text);
                }
            });

        } else {
            this.debugView.setText(this.getString(R.string.more_dot));
        }
    }

    public void startWifiUpdate() {
        // Builds the wifi update command. Its reply runs WifiDfuCallbackRunnable.
        this.pendingCommand = new CommandPacket();
        this.pendingCommand.packet = new byte[]{27, 0};
        this.pendingCommand.callback = new WifiDfuCallbackRunnable(this);

        // Cleared for each attempt, including the retry.
        this.wifiStarted = false;

        appendLog("Current Wifi Status=" + this.deviceInfo.wifiConnected);
        appendLog("Current Wifi Ver=" + this.deviceInfo.wifiVersion);
        // deviceInfo must already be set. Without a wifi connection, nothing is sent.
        if (this.deviceInfo.wifiConnected == false) {
            appendLog("update fail, need wifi");
            this.handler.post(new WifiDfuNeedWifiRunnable(this));
        } else {
            // Posted before the send, so it stays scheduled even when the send fails.
            this.handler.postDelayed(new WifiTimeoutRunnable(this), 50000);
            if (DeviceActivity.instance.sendRawRequest(this.pendingCommand) == false) {
                appendLog("send command fail-_-");
                failUpdate();
            } else {
                refreshStatusText();

                // poll once a second for 50 seconds, then compare the wifi version
                int i = 0;
                // Schedules 51 runnables at 0 to 50 s. Each one sets progress to second*100/50;
                // for example, second 25 gives 50.
                while (i <= 50) {
                    final int second = i;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (second == 50) {
                                // At 50 s, the device-info request sent at 40 s has had 10 s to
                                // return. For example, maxVersion 300 against wifiVersion 299 is a
                                // mismatch.
                                if (firmware.maxVersion > deviceInfo.wifiVersion) {
                                    appendLog("Version not match:" + CommonUtils.formatVersion(firmware.maxVersion) + "!=" + CommonUtils.formatVersion(deviceInfo.wifiVersion));

                                    // The first mismatch restarts the whole wifi sequence once. A
                                    // second mismatch reports a bad wifi connection.
                                    if (wifiRetryCount == 0) {
                                        wifiRetryCount = 1;
                                        setProgress(0);

                                        startWifiUpdate();
                                        appendLog("Wifi Update Fail, Try Again");
                                    } else {
                                        appendLog("update fail, need wifi");
                                        handler.post(new WifiConnectBadRunnable(FirmwareUpdateFragment.this));
                                    }
                                } else {
                                    appendLog("Wifi Version Matched:" + CommonUtils.formatVersion(deviceInfo.wifiVersion));
                                    scheduleRecheck();
                                }
                            }

                            if (second == 40) {
                                sendDeviceInfoCommand();
                            }

                            setProgress(second * 100 / 50);
                        }
                    }, i * 1000);

                    i++;
                }
            }
        }
    }

    // the main firmware update code
    public void startUpdate(FirmwareItem firmware) {
        // With no firmware to install, only the recheck runs.
        if (firmware == null) {
            scheduleRecheck();
            return;
        }

        this.firmware = firmware;
        refreshStatusText();

        appendLog("Update firmware:" + firmware.toString());
        // type 3: wifi module
        if (firmware.deviceType == 3) {
            startWifiUpdate();
            return;
        }

        // download binary to local by URL, before update
        if (firmware.data == null) {
            // firmware.data is null, so the image must first be fetched from the URL held in
            // firmware.note.
            appendLog("no binary, start download...");

            //download, save
            UpdateCallback getData = new UpdateCallback(this) {
                // Does blocking network and file I/O, and posts every UI change to handler instead
                // of touching views directly.
                public void run() {
                    FirmwareItem item = FirmwareUpdateFragment.this.firmware;
                    byte[] data;
                    try {
                        // note is used as the download URL here. The lite path later checks the
                        // same string for .zip to choose the upload mode.
                        InputStream stream = new URL(item.note).openStream();
                        DataInputStream input = new DataInputStream(stream);
                        byte[] buffer = new byte[1024];
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        while (true) {
                            int read = input.read(buffer);
                            // Stops at the end of the stream, where read returns -1.
                            if (read <= 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                        item.data = output.toByteArray();
                        // The cache file suffix is the current time in milliseconds modulo 100000;
                        // for example, 123456 gives 23456.
                        long suffix = System.currentTimeMillis() % 100000L;
                        File file = new File(DeviceActivity.instance.getCacheDir(), "test" + suffix + ".file");
                        FileOutputStream fileOutput = new FileOutputStream(file);
                        fileOutput.write(item.data);
                        fileOutput.close();
                        // The lite and DFU-service paths read the image from this uri. The sensor
                        // path uses item.data.
                        item.uri = Uri.fromFile(file);
                        Log.i("FirmwareItem", "Get Download file:" + item.note);
                        Log.d("FirmwareItem",
                                "Get URI/File:" + item.uri.toString() + "," + file.toString() + " f.size=" + file.length());
                        Log.d("FirmwareItem", "Get File size=:" + item.data.length);
                        data = item.data;
                    } catch (IOException e) {
                        Log.e("FirmwareItem", "Get Fail", e);
                        data = null;
                    }
                    // data is null only when the IOException branch ran.
                    if (data == null) {
                        handler.post(new Runnable() {
                            public void run() {
                                failUpdate();
                                appendLog("Download file fail -_-");
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                refreshStatusText();
                            }
                        });
                        // with the binary downloaded, go on with the update
                        handler.post(new OuterRefreshRunnable(this));
                    }
                }
            };
            // Returns at once. The update continues from the posted OuterRefreshRunnable after the
            // download ends.
            getData.start();
        } else {
            appendLog("binary size=" + firmware.data.length);

            // type 2: main firmware of a Lite or Next device
            if (firmware.deviceType == 2) {

                // check for lite or next?
                if (deviceInfo.isLite()) {
                    appendLog("init lite update");
                    BluetoothDevice bluetoothDevice = deviceInfo.bluetoothDevice;

                    McuMgrBleTransport transport = new McuMgrBleTransport(getActivity(), bluetoothDevice);
                    FirmwareUpgradeManager dfuMgr = new FirmwareUpgradeManager(transport, new UploadStateListener(this));
                    // mcumgr upload tuning: up to 6 requests in flight and 4-byte memory
                    // alignment.
                    dfuMgr.setWindowUploadCapacity(6);
                    dfuMgr.setMemoryAlignment(4);
                    try {
                        byte[] bytes = CommonUtils.readUriBytes(getActivity(), this.firmware.uri);
                        getActivity();
                        Uri imageUri = this.firmware.uri;

                        // The upload mode is chosen from the note string, not from the bytes: a
                        // name containing .zip is unpacked into images.
                        if (this.firmware.note.contains(".zip")) {
                            dfuMgr.setMode(FirmwareUpgradeManager.Mode.CONFIRM_ONLY);
                            dfuMgr.setEstimatedSwapTime(40000);

                            Log.i("FirmwareUpdateFragment", "DFU with zip mode");
                            ZipPackage pkg = new ZipPackage(bytes);

                            // Only the first two images feed the combined progress in
                            // UploadStateListener.
                            if (pkg.images.size() >= 2) {
                                byte[] firstImageBuffer = pkg.images.get(0).second;
                                byte[] secondImageBuffer = pkg.images.get(1).second;
                                firstPartSize = firstImageBuffer.length;
                                secondPartSize = secondImageBuffer.length;
                            }

                            dfuMgr.start(pkg.images, false);
                        } else {
                            dfuMgr.setMode(FirmwareUpgradeManager.Mode.TEST_AND_CONFIRM);
                            dfuMgr.setEstimatedSwapTime(20000);
                            Log.i("FirmwareUpdateFragment", "DFU with single binary");
                            firstPartSize = 0;
                            secondPartSize = 0;
                            dfuMgr.start(bytes);
                        }
                        refreshStatusText();

                    } catch (McuMgrException | IOException e) {
                        Log.e("FirmwareUpdateFragment", "McuMgrExceiption " + e.getMessage(), e);
                        failUpdate();
                    }

                } else {
                    appendLog("init Next update");
                    // Registered before the service starts, so no early event is missed. onDestroy
                    // unregisters it.
                    DfuServiceListenerHelper.registerProgressListener(this.getActivity(), this.dfuListener);
                    DfuServiceInitiator dfuStarter = new DfuServiceInitiator(deviceInfo.getAddress())
                            .setDeviceName("ISD_IAQ")
                            .setKeepBond(false);

                    DfuServiceInitiator.createDfuNotificationChannel(getActivity());

                    // Allows the buttonless secure DFU switch, so the device can enter its
                    // bootloader without a button press.
                    dfuStarter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                    dfuStarter.setPrepareDataObjectDelay(800);

                    dfuStarter.setDisableNotification(true);
                    // The zip is read from the file path of firmware.uri.
                    dfuStarter.setZip(this.firmware.uri.getPath());
                    // The returned controller is kept so that onPause can pause and abort the
                    // upload.
                    this.dfuController = dfuStarter.start(this.getActivity(), BleDfuService.class);
                    refreshStatusText();
                }


            } else if (firmware.deviceType == 1) { // type 1: sensor
                // A nonzero value arms both onResponse and checkTimeout.
                lastResponseTime = System.currentTimeMillis();
                appendLog("Init Sensor DFU Update");
                packetIndex = 0;

                // Chunk size for the sensor. A 450-byte image gives chunks of 200, 200 and 50
                // bytes.
                int bufSize = 200;
                appendLog("BUF SIZE=" + bufSize);

                sensorPackets.clear();
                for (int j = 0; j < firmware.data.length; j += bufSize) {
                    // The last chunk takes only the bytes that remain.
                    int size = Math.min(bufSize, firmware.data.length - j);
                    byte[] buf = new byte[size];
                    for (int i = 0; i < buf.length; i++) {
                        buf[i] = firmware.data[j + i];
                    }
                    sensorPackets.add(buf);
                }
                appendLog("sensor dfu packages=" + sensorPackets.size() + " first size=" + sensorPackets.get(0).length);
                // Starts the chain by hand: this call sends chunk 0, and each reply then sends the
                // next.
                sensorCallback.onResponse((byte) 0, (byte) 0);
                // A single check 10 s after the start. It fails the update if no reply has come
                // for more than timeoutMillis.
                handler.postDelayed(this::checkTimeout, timeoutMillis);
            } else {
                appendLog("unknow error");
            }
        }
    }

    public void setProgress(int i) {
        // Posts the change, so callers on any thread can report progress.
        handler.post(new ProgressRunnable(this, i));
    }

    /**
     * Can run more than once for one failure. It logs and posts the error status but leaves
     * already scheduled handler steps in place.
     */
    public void failUpdate() {
        appendLog("update fail");
        this.handler.post(new ErrorStatusRunnable(this));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Views are bound and the handler is created here, so every other method assumes this has
        // run.
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.firmwareupdate_fragment, null);
        this.subtitleView = (TextView) view.findViewById(R.id.tvSubTitle);
        this.warningView = (TextView) view.findViewById(R.id.tvWarning);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
        this.cancelButton = (Button) view.findViewById(R.id.btnCancel);

        this.debugView = (TextView) view.findViewById(R.id.tvDebug);
        this.debugView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the debug view toggles the full log, and the empty appendLog call
                // redraws it.
                debugMode = !debugMode;
                appendLog("");
            }
        });
        this.handler = new Handler();
        AlertDialog dlg = new AlertDialog.Builder(this.requireContext()).setView(view).create();

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Dismisses first, then runs cancelAction if one was set.
                FirmwareUpdateFragment.this.dismiss();

                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });

        // The cancel button starts hidden.
        this.cancelButton.setVisibility(View.INVISIBLE);

        this.handler.postDelayed(new SelectMatchRunnable(this), 2000);

        //show logs
        appendLog("Update Logs");
        return dlg;
    }

    /**
     * Returns early when no reply is awaited. With lastResponseTime 1000 and timeoutMillis 10000,
     * a check at 11500 times out and one at 10500 does not. It does not reschedule itself.
     */
    public void checkTimeout() {
        if (lastResponseTime == 0) {
            return;
        }

        if (lastResponseTime + timeoutMillis < System.currentTimeMillis()) {
            lastResponseTime = 0;

            appendLog("Time out no response error");
            failUpdate();

            return;
        }
    }

    /**
     * Sends a device-info request after 5 s and runs FirmwareMatchRunnable at 6 s, one second
     * after that request.
     */
    public void scheduleRecheck() {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                sendDeviceInfoCommand();
            }
        }, 5000);

        this.handler.postDelayed(new FirmwareMatchRunnable(this), 6000);
    }

    /**
     * The latest device-info request. DeviceInfoRunnable reads its reply from this field.
     */
    public CommandPacket infoCommand;

    public void sendDeviceInfoCommand() {
        // Each call replaces infoCommand, so a reply handled later is read from whichever request
        // is newest.
        this.infoCommand = new CommandPacket();
        this.infoCommand.packet = new byte[]{15, 0};
        this.infoCommand.callback = new DeviceInfoRunnable(this);

        // The result of the send is not checked.
        DeviceActivity.instance.sendRawRequest(this.infoCommand);
    }

    public void refreshStatusText() {
        // Touches subtitleView directly, so it must run on the UI thread after onCreateDialog. The
        // download thread posts it instead of calling it.
        subtitleView.setText(CommonUtils.getStringRes(R.string.please_wait) + CountLabelFormatter.INSTANCE.formatCounts(deviceInfo, firmware));
    }
}
