/*
 * Runs a firmware update for one device. onCreate reads the target address, the expected file-name
 * prefix and suffix and the IS_LITE flag from the intent. It then opens the document picker and
 * registers progressListener with the Nordic helper. onActivityResult checks the picked name
 * against prefix + vX.Y.Z + suffix and starts one of the two upload paths. Both share a single
 * progress dialog built lazily by showProgressDialog, whose Cancel stops whichever upload exists.
 * Completion, abort and error replace it with an alert whose OK sets the result and finishes, and
 * onDestroy stops the upload and unregisters.
 */
package com.cynorix.isd.uno_next;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.cynorix.isd.uno_next.common.ZipPackage;

import app.device.CommonUtils;
import app.device.FwDfuListener;
import app.ble.scan.SensorDevice;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Picks a firmware file and flashes it either through the Nordic DFU service or, for Lite devices,
 * through the mcumgr FirmwareUpgradeManager.
 */
public class FwDfuActivity extends AppCompatActivity {
    public static final String LOG_TAG = FwDfuActivity.class.toString();
    public String deviceAddress;
    /**
     * Only one of dfuController and mcuManager is set per run, chosen by isLite; the other stays
     * null. Cancel and onDestroy stop whichever is non-null.
     */
    public DfuServiceController dfuController;
    public FirmwareUpgradeManager mcuManager;
    /**
     * The one progress dialog; null means none is built. The listener callbacks and
     * showProgressDialog check this before building it.
     */
    public AlertDialog dialog;
    /**
     * These views live inside the progress dialog and are assigned only when showProgressDialog
     * builds it.
     */
    public TextView statusText;
    public ProgressBar progressBar;
    public ProgressBar loader;
    public Button cancelButton;
    public Handler handler = new Handler();
    /**
     * Prefix and suffix the picked name must have around its vX.Y.Z version. Both are inserted
     * into the regex as given, so any regex metacharacters in them keep their meaning.
     */
    public String fileNameStart;
    public String fileNameEnd;
    /**
     * From the IS_LITE extra; true selects the mcumgr path.
     */
    public boolean isLite = false;
    /**
     * Byte lengths of the first two images of a zip package; both are 0 for a single binary.
     */
    public int firstPartSize = 0;
    public int secondPartSize = 0;
    /**
     * Static, and read only by the Lite path for its Bluetooth device, so it must be assigned
     * before a Lite file is picked.
     */
    public static SensorDevice pendingDevice;

    /**
     * Callbacks from the Nordic DFU service. onError is also called directly when the mcumgr path
     * fails to start.
     */
    public final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // Nothing is updated once the activity is finishing. Otherwise the progress dialog is
            // built if missing, then the status text is set.
            if(isFinishing()) return;
            if (dialog == null) {
                showProgressDialog();
            }
            statusText.setText(R.string.eng_dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            if(isFinishing()) return;
            if (dialog == null) {
                showProgressDialog();
            }
            statusText.setText(R.string.eng_dfu_status_starting);
        }

        @Override
        public void onProgressChanged(
                final String deviceAddress,
                final int percent,
                float speed,
                float avgSpeed,
                int currentPart,
                int partsTotal) {
            Log.d("@@~", "dfu progress:" + percent + " current:" + currentPart + " partsTotal:" + partsTotal);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()) return;

                    // The first progress report swaps the indeterminate loader for the bar. The
                    // bar is scaled 0 to 100 so percent maps directly; 42 fills 42% of it.
                    loader.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(percent);
                }
            });
        }
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.d("@@~", "on DFU Complete");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()) return;
                    // Completion can be reported twice (after RESET and on completion), so the
                    // dialog may already be gone.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Cleared so a later showProgressDialog call builds a fresh dialog.
                    dialog = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(FwDfuActivity.this);
                    builder.setTitle(R.string.dfu);
                    builder.setMessage(R.string.eng_dfu_status_completed);
                    // Not cancelable, so OK is the only way out: it returns RESULT_OK to the
                    // caller and finishes.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    builder.create().show();
                }
            });
        }
        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.d("@@~", "on DFU Aborted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()) return;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Same teardown as onDfuCompleted, but OK reports RESULT_CANCELED.
                    dialog = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(FwDfuActivity.this);
                    builder.setTitle(R.string.dfu);
                    builder.setMessage(R.string.eng_dfu_status_aborted_msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    builder.create().show();
                }
            });
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d("@@~", "on DFU Aborted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()) return;
                    // The progress dialog is not shown yet when starting the update failed
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(FwDfuActivity.this);
                    builder.setTitle(R.string.dfu);
                    // The error code, type and message are only passed in; every error shows this
                    // same fixed text.
                    builder.setMessage(R.string.eng_dfu_status_error_msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Reset before the extras are read, so a missing intent also ends in the no-address exit
        // below.
        deviceAddress = null;
        if(intent != null) {
            deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
            fileNameStart = intent.getStringExtra("FILENAME_START");
            fileNameEnd = intent.getStringExtra("FILENAME_END");
            isLite = intent.getBooleanExtra("IS_LITE", false);
        }
        // An address is required even for the Lite path, which connects through pendingDevice.
        // Without one the activity ends at once as cancelled.
        if(deviceAddress == null)
        {
            Log.e(LOG_TAG, "No device address!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        getSupportActionBar().hide();

        // Any MIME type may be picked, since the file is checked by name afterwards. Request code
        // 0 is the one onActivityResult handles.
        Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileIntent.setType("*/*");
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(fileIntent, getString(R.string.duf_select_file)), 0);
        } catch (ActivityNotFoundException ex) {
            // With no picker available, only a toast is shown and the activity stays open with no
            // result pending.
            Toast.makeText(this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
        }

        // Registered even if the picker failed to open; onDestroy unregisters it.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    /**
     * The alert can't be dismissed except by OK, which returns RESULT_CANCELED and finishes. The
     * name is appended on a new line and is empty when unknown.
     */
    public final void showWrongFileError(String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        String errorMsg = CommonUtils.getStringRes(R.string.wrong_file_name);
        errorMsg += "\n" + fileName;
        builder.setMessage(errorMsg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only request 0, the picker, is handled here; super still runs for every request.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    Uri dataUri = resultData.getData();
                    Log.d(LOG_TAG, "File Uri: " + dataUri.toString());
                    boolean isValidFileName = true;
                    String fName = DocumentFile.fromSingleUri(this, dataUri).getName();
                    if(fName != null) {
                        // The whole name must match: prefix, 'v', three version numbers of 1-2,
                        // 1-2 and 1-3 digits, then suffix. The dots are unescaped, so each matches
                        // any character. With prefix "fw_" and suffix ".zip", "fw_v1.2.345.zip"
                        // matches and "fw_v1.2.3456.zip" does not.
                        Pattern fileNameRegExp = Pattern.compile(fileNameStart + "v([0-9]{1,2}).([0-9]{1,2}).([0-9]{1,3})" + fileNameEnd);
                        Matcher versionMatcher = fileNameRegExp.matcher(fName);
                        isValidFileName = versionMatcher.matches();
                    }else
                    {
                        // A null name shows the error here with an empty name. The branch below
                        // adds a dialog only when a name exists, so one dialog appears in either
                        // case.
                        isValidFileName = false;
                        showWrongFileError("");
                    }
                    if(!isValidFileName)
                    {
                        if(fName != null) {
                            showWrongFileError(fName);
                        }
                    }
                    else {
                        if(isLite)
                        {
                            // The Lite path connects to pendingDevice's Bluetooth device, not to
                            // deviceAddress.
                            BluetoothDevice mDev = pendingDevice.bluetoothDevice;
                            McuMgrBleTransport transport = new McuMgrBleTransport(this, mDev);
                            mcuManager = new FirmwareUpgradeManager(transport, new FwDfuListener(this));
                            // Allows up to 6 upload packets in flight, with 4-byte memory
                            // alignment.
                            mcuManager.setWindowUploadCapacity(6);
                            mcuManager.setMemoryAlignment(4);
                            try {
                                byte[] data = CommonUtils.readUriBytes(this, dataUri);
                                // The name is fetched again to choose the mode: a .zip is unpacked
                                // as a multi-image package, and anything else is sent as one
                                // binary.
                                if (DocumentFile.fromSingleUri(this, dataUri).getName().endsWith(".zip")) {
                                    // Estimated swap times are in milliseconds: 40 s for a package
                                    // here, 20 s for a single image below.
                                    mcuManager.setMode(FirmwareUpgradeManager.Mode.CONFIRM_ONLY);
                                    mcuManager.setEstimatedSwapTime(40000);
                                    Log.i(LOG_TAG, "DFU with zip mode");
                                    ZipPackage pack = new ZipPackage(data);
                                    // Part sizes are the byte lengths of the first two images'
                                    // data. They are recorded only when the package has at least
                                    // two images; otherwise they keep their earlier values.
                                    if(pack.images.size() >= 2) {
                                        firstPartSize = pack.images.get(0).second.length;
                                        secondPartSize = pack.images.get(1).second.length;
                                    }
                                    mcuManager.start(pack.images, false);
                                }
                                else {
                                    mcuManager.setMode(FirmwareUpgradeManager.Mode.TEST_AND_CONFIRM);
                                    mcuManager.setEstimatedSwapTime(20000);
                                    Log.i(LOG_TAG, "DFU with single binary");
                                    firstPartSize = 0;
                                    secondPartSize = 0;
                                    mcuManager.start(data);
                                }
                                // Reached only after start returned without throwing; on failure
                                // the catch below shows the error alert instead.
                                showProgressDialog();
                            } catch (McuMgrException | IOException ex) {
                                Log.e(LOG_TAG, "McuMgrException " + ex.getMessage(), ex);
                                // Sends the failure through the same error alert as the Nordic
                                // path, with an empty address and -1 codes.
                                progressListener.onError("", -1, -1, ex.getMessage());
                            }
                        }
                        else {
                            // Sets up the Nordic service with bonding not kept, buttonless secure
                            // DFU enabled and a 400 ms delay before each data object. It also
                            // turns off the notification and uses the picked URI as the zip
                            // package. start then launches BleDfuService.
                            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress).setDeviceName("ISD_IAQ").setKeepBond(false);
                            DfuServiceInitiator.createDfuNotificationChannel(this);
                            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                            starter.setPrepareDataObjectDelay(400L);
                            starter.setDisableNotification(true);
                            starter.setZip(dataUri);
                            dfuController = starter.start(this, BleDfuService.class);
                            // onActivityResult runs on the UI thread, so the runOnUiThread inside
                            // showProgressDialog builds the dialog before statusText is used here.
                            if (dialog == null) {
                                showProgressDialog();
                            }
                            statusText.setText(R.string.eng_dfu_status_initializing);
                        }
                    }
                } else {
                    // The picker was dismissed without a file.
                    setResult(RESULT_CANCELED);
                    finish();
                }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Builds the dialog only when none exists, so repeated calls from callbacks reuse one dialog.
     * The builder and inflated view are still made on every call and discarded when a dialog is
     * already present.
     */
    public final void showProgressDialog() {
        FwDfuActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FwDfuActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View promptView = inflater.inflate(R.layout.progress, null);
                builder.setView(promptView);
                builder.setCancelable(false);
                if(dialog == null) {
                    dialog = builder.create();
                    statusText = (TextView) promptView.findViewById(R.id.progress_msg);
                    progressBar = (ProgressBar) promptView.findViewById(R.id.progress_bar);
                    loader = (ProgressBar) promptView.findViewById(R.id.progress_loader);
                    // The dialog starts with the indeterminate loader; onProgressChanged switches
                    // to the bar.
                    loader.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    cancelButton = (Button) promptView.findViewById(R.id.progress_cancel_button);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(LOG_TAG, "on Cancel press");
                            // The dialog is not dismissed here; it stays until a listener callback
                            // replaces it.
                            if (dfuController != null) {
                                dfuController.abort();
                            }
                            if(mcuManager != null)
                                mcuManager.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Stops any upload still running and unregisters progressListener, which was registered in
        // onCreate. Dismissing the dialog keeps its window from outliving the activity.
        super.onDestroy();
        if(dfuController != null)
            dfuController.abort();
        if(mcuManager != null)
            mcuManager.cancel();
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
        if(dialog != null)
            dialog.dismiss();
        dfuController = null;
    }
}
