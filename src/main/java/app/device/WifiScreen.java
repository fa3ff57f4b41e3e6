/*
 * Runs a Wi-Fi setup screen as a state machine held in status and guarded by the fragment's
 * monitor. A send tap, a START request or onCreateView calls sendConfig, which hands SSID,
 * security and password to the SetupListener and arms timeoutRunnable on the main-thread handler
 * for 10 s. setStatus accepts SEND_REQ → WAIT_RSP → WAIT_STATUS, re-arming the timeout at 50 s,
 * and onConnected or onFailed then post a WifiStatusRunnable to the UI thread and schedule
 * resetRunnable 3 s later. Text watchers and the security spinner keep the send button enabled
 * only when the SSID and password suit the chosen security. setDevice and setParam must run before
 * onCreateView, which returns no view without a device.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import app.ble.scan.SensorDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Wi-Fi setup screen: sends the chosen or typed network to the device over BLE and waits for the
 * device to report the connection.
 */
public class WifiScreen extends androidx.fragment.app.Fragment {
    public static final String logTag = WifiScreen.class.getName();
    /**
     * Set true when a send tap is accepted; cleared by onResume and by resetRunnable.
     */
    public boolean sendPressed = false;
    public SensorDevice device;
    public TextView resultText;
    public ImageView resultIcon;
    public ProgressBar sendingIcon;
    public View wifiSettingView;
    public Button sendButton;
    public View commandDialog;
    public View connectedStatus;
    public TextView wifiSsidText;
    public EditText ssidInput;
    public EditText passwordInput;
    public Spinner secTypeSpinner;
    public ImageView secPickIcon;
    /**
     * Security chosen in the spinner, taken from its item ids: 0 for open, 2 for WPA/WPA2; read by
     * the watchers and by the manual-entry send.
     */
    public int selectedSecType;

    public View dialogView;
    public TextView dialogText;

    /**
     * Implemented by the host; onSettingRequest receives each request built by sendConfig and
     * onCanceled is called from the cancel button.
     */
    public interface SetupListener {
        void onClosed(boolean isConnected);

        void onCanceled();

        void onSettingRequest(String ssid, int security, String password);
    }

    /**
     * Read and written under this fragment's monitor; set to null by clearListener and
     * onDestroyView, after which sendConfig still arms the timeout but sends nothing.
     */
    public SetupListener listener;
    /**
     * Network passed to setParam; null selects manual entry, where the typed SSID replaces it in
     * every comparison and send.
     */
    public String ssid;
    public String savedSsid;
    public boolean manualSsid;
    /**
     * Security of a listed network from the arguments; 0 together with a non-null ssid means no
     * password form is needed.
     */
    public int secType;

    public Activity hostActivity;
    /**
     * Bound to the main looper, so timeoutRunnable and resetRunnable run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Manual-entry rule: enabled only with a non-empty SSID and either open security or a password
     * of at least 8 characters, e.g. SSID "home", security 2 and a 7-character password leave it
     * disabled.
     */
    public TextWatcher ssidWatcher = new TextWatcher() {
        public void afterTextChanged(Editable paramEditable) {
            if (TextUtils.isEmpty(paramEditable.toString())) {
                sendButton.setEnabled(false);
            } else {
                if (passwordInput.getText().length() < 8 && selectedSecType != 0 )
                    sendButton.setEnabled(false);
                else
                    sendButton.setEnabled(true);
            }

            // Dims the button to half opacity whenever the branch above left it disabled.
            updateSendButton();
        }

        public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }

        public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }
    };

    /**
     * Same rule as ssidWatcher, triggered by password edits; onResume attaches it only in
     * manual-entry mode.
     */
    public TextWatcher passwordWatcher = new TextWatcher() {
        public void afterTextChanged(Editable paramEditable) {
            if (passwordInput.getText().length() < 8 && selectedSecType != 0) {
                sendButton.setEnabled(false);
            } else {
                if (TextUtils.isEmpty(ssidInput.getText().toString())) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }

            updateSendButton();
        }

        public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }

        public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }
    };

    /**
     * Used for a network picked from the list, whose SSID is fixed, so only the 8-character
     * password minimum decides.
     */
    public TextWatcher openWatcher = new TextWatcher() {
        public void afterTextChanged(Editable paramEditable) {
            if (passwordInput.getText().length() < 8) {
                sendButton.setEnabled(false);
            } else {
                sendButton.setEnabled(true);
            }

            updateSendButton();
        }

        public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }

        public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }
    };

    /**
     * Posted 3 s after onConnected or onFailed; setStatus only accepts WAIT_STATUS from WAIT_RSP,
     * so from CONNECTED or FAIL this clears sendPressed, logs a wrong-status line and leaves
     * status unchanged.
     */
    public Runnable resetRunnable = new Runnable() {
        public void run() {
            sendPressed = false;
            setStatus(WifiState.WAIT_STATUS);
        }
    };

    /**
     * Fires 10 s after sendConfig or 50 s after WAIT_STATUS is entered; any other state, such as a
     * result already reached or NONE after onDestroyView, makes it do nothing.
     */
    public Runnable timeoutRunnable = new Runnable() {
        public void run() {
            synchronized (WifiScreen.this) {
                // Still sending or waiting for the reply means the device never answered, which
                // counts as a plain failure.
                if (WifiScreen.this.status == WifiState.WAIT_RSP ||
                        WifiScreen.this.status == WifiState.SEND_REQ) {
                    WifiScreen.this.onFailed(false);
                }else if (status == WifiState.WAIT_STATUS) {
                    String device_ssid = ssid;

                    if (manualSsid) {
                        device_ssid = ssidInput.getText().toString();
                    }

                    // Success needs the device connected, in Wi-Fi-only mode and reporting the
                    // same SSID. With device.wifiSsid "home", input "home", wifiConnected true and
                    // isWifiOnlyMode false, the next branch calls onFailed(true).
                    if (device.wifiConnected &&  device.isWifiOnlyMode() && device_ssid != null && device_ssid.equals(device.wifiSsid)) {
                        WifiScreen.this.onConnected();
                    }else if(device.wifiConnected &&  device_ssid != null && device_ssid.equals(device.wifiSsid)) {
                        WifiScreen.this.onFailed(true);
                    }else {
                        WifiScreen.this.onFailed(false);
                    }
                }
            }
        }
    };

    /**
     * Sets the host activity and the chosen network (a null SSID lets the user type one) as the
     * arguments read in onCreateView.
     */
    public void setParam(DeviceActivity activity, String ssid, int secType) {
        // The host is stored directly; SSID and security go into the arguments so onCreateView can
        // read them. An existing bundle is updated in place rather than replaced, because
        // setArguments is not allowed once the fragment's state is saved.
        this.hostActivity = activity;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString("SSID", ssid);
        args.putInt("SEC_TYPE", secType);
    }

    public synchronized void setListener(SetupListener listener) {
        this.listener = listener;
    }

    /**
     * True while this screen is already added, so showing it again leaves the scan list's listener
     * in place.
     */
    public boolean keepScanListener() {
        // isAdded is true from the time the fragment is added until it is removed.
        return isAdded();
    }

    public synchronized WifiState getStatus() {
        Log.d(logTag, "getStatus: " + status);
        return status;
    }

    /**
     * Only a different device is stored and has resetWifiStatus called; passing the same device
     * again keeps its reported state, and null is stored without any call.
     */
    public synchronized void setDevice(SensorDevice paramDevice) {
        if (this.device != paramDevice) {
            this.device = paramDevice;
            if (this.device != null) {
                Log.e("@@", "call set ble device clean info..");
                this.device.resetWifiStatus();
            }
        }
    }

    /**
     * Status becomes FAIL before anything is posted, so a pending timeoutRunnable that fires later
     * finds a final state and does nothing. The flag is forwarded to WifiStatusRunnable to pick
     * the failure shown.
     */
    public final void onFailed(boolean no_mqtt_connection) {
        synchronized (this) {
            this.status = WifiState.FAIL;
            this.handler.postDelayed(this.resetRunnable, 3000L);
            this.hostActivity.runOnUiThread(new WifiStatusRunnable(this, false, no_mqtt_connection));

            // Java monitors are reentrant, so this inner block re-acquires the lock already held.
            synchronized (this) {
                if (this.listener != null) {
                    // Casting the host requires it to be a DeviceActivity whenever a listener is
                    // set; the host's noopRunnable is removed from its handler.
                    DeviceActivity activity = (DeviceActivity) this.hostActivity;
                    activity.handler.removeCallbacks(activity.noopRunnable);
                }
            }
        }
    }

    /**
     * Mirrors onFailed with CONNECTED: the host's noopRunnable is removed, the reset is scheduled,
     * and the success view is posted to the UI thread.
     */
    public final void onConnected() {
        synchronized (this) {
            this.status = WifiState.CONNECTED;
            synchronized (this) {
                if (this.listener != null) {
                    DeviceActivity activity = (DeviceActivity) this.hostActivity;
                    activity.handler.removeCallbacks(activity.noopRunnable);
                }
            }

            this.handler.postDelayed(this.resetRunnable, 3000L);
            this.hostActivity.runOnUiThread(new WifiStatusRunnable(this, true, false));
        }
    }

    public enum WifiState {
        /**
         * NONE is the initial state and the state after onDestroyView; BLE_CONNECTING and
         * SEND_REQ_CONNECTING wait for the link; SEND_REQ → WAIT_RSP → WAIT_STATUS track a
         * request. FAIL_NO_MQTT_CONN and WIFI_STATUS_UPDATE only arrive as requests to setStatus,
         * which never stores them.
         */
        NONE, BLE_CONNECTING, START, SEND_REQ_CONNECTING, SEND_REQ, WAIT_RSP, WAIT_STATUS, WIFI_STATUS_UPDATE, CONNECTED, FAIL, FAIL_NO_MQTT_CONN;

        /**
         * Private Constructor.
         */
        WifiState() {
        }
    }

    /**
     * The current state.
     */
    public WifiState status = WifiState.NONE;


    /**
     * Applies a state requested from outside only when the current state allows it. A request
     * equal to the current state is ignored, and targets without a case, such as NONE, SEND_REQ or
     * CONNECTED, fall to default and change nothing.
     */
    public void setStatus(WifiState paramWifiState) {
        synchronized (this) {
            if (this.status != paramWifiState)
                switch (paramWifiState) {
                    default:
                        break;
                    case FAIL:
                    case FAIL_NO_MQTT_CONN:
                        // A failure report only counts while a request is outstanding;
                        // FAIL_NO_MQTT_CONN becomes onFailed(true), FAIL becomes onFailed(false).
                        if ((status == WifiState.SEND_REQ) || (this.status == WifiState.WAIT_RSP)) {
                            onFailed((paramWifiState == WifiState.FAIL_NO_MQTT_CONN));
                            break;
                        }
                        StringBuilder localStringBuilder4 = new StringBuilder();
                        localStringBuilder4.append("!! wrong status, current:");
                        localStringBuilder4.append(this.status);
                        localStringBuilder4.append(" new_status: FAIL");
                        Log.e(logTag, localStringBuilder4.toString());
                        break;

                    case WIFI_STATUS_UPDATE:
                        // Runs the same success check as timeoutRunnable, but a mismatch only logs
                        // and keeps waiting, leaving the 50 s timeout to decide. On success the
                        // pending timeout later finds CONNECTED and does nothing.
                        if (this.status == WifiState.WAIT_STATUS) {
                            String device_ssid = this.ssid;
                            if (manualSsid) {
                                device_ssid = ssidInput.getText().toString();
                            }
                            if (device.wifiConnected && device.isWifiOnlyMode() && device_ssid != null && device_ssid.equals(device.wifiSsid)) {
                                onConnected();
                                return;
                            }
                            Log.e(logTag, "Wifi status = fail, not connect yet");
                        } else {
                            StringBuilder localStringBuilder3 = new StringBuilder();
                            localStringBuilder3.append("!! wrong status, current:");
                            localStringBuilder3.append(this.status);
                            localStringBuilder3.append(" new_status:WIFI_STATUS_UPDATE");
                            Log.e(logTag, localStringBuilder3.toString());
                        }
                        break;
                    case WAIT_STATUS:
                        // The reply arrived, so the 10 s timeout from sendConfig is replaced by a
                        // 50 s wait for the device to report its connection.
                        if (this.status == WifiState.WAIT_RSP) {
                            this.handler.removeCallbacks(this.timeoutRunnable);
                            Log.d(logTag, "WAIT_STATUS");
                            this.status = WifiState.WAIT_STATUS;
                            this.handler.postDelayed(this.timeoutRunnable, 50000);
                            return;
                        }
                        StringBuilder localStringBuilder5 = new StringBuilder();
                        localStringBuilder5.append("!! wrong status, current:");
                        localStringBuilder5.append(this.status);
                        localStringBuilder5.append(" new_status:WAIT_STATUS");
                        Log.e(logTag, localStringBuilder5.toString());
                        break;

                    case WAIT_RSP:
                        // Accepted only from SEND_REQ, and the 10 s timeout armed by sendConfig
                        // keeps running.
                        if (this.status == WifiState.SEND_REQ) {
                            this.status = WifiState.WAIT_RSP;
                            Log.d(logTag, "WAIT_RSP");
                            return;
                        }

                        StringBuilder localStringBuilder6 = new StringBuilder();
                        localStringBuilder6.append("!! wrong status, current:");
                        localStringBuilder6.append(this.status);
                        localStringBuilder6.append(" new_status:WAIT_RSP");
                        Log.e(logTag, localStringBuilder6.toString());
                        break;
                    case BLE_CONNECTING:
                        // After a result the link state is ignored. During a request, a link drop
                        // fails it at once. Otherwise the screen waits for START: BLE_CONNECTING
                        // keeps the form, while SEND_REQ_CONNECTING marks an open listed network
                        // to be sent when START arrives.
                        if ((status == WifiState.CONNECTED) || (this.status == WifiState.FAIL)) {
                            return;
                        }

                        if ((status == WifiState.SEND_REQ) || (this.status == WifiState.WAIT_RSP) || (this.status == WifiState.WAIT_STATUS)) {
                            onFailed(false);
                        } else {
                            if (isPasswordRequired()) {
                                this.status = WifiState.BLE_CONNECTING;
                            } else {
                                this.status = WifiState.SEND_REQ_CONNECTING;
                            }
                            showConnecting();
                        }
                        break;
                    case START:
                        Log.d(logTag, "START");

                        // Link ready: when a password is needed, the overlays are hidden and the
                        // form is shown. An open network picked from the list is sent at once with
                        // security 0 and a null password.
                        if (isPasswordRequired()) {
                            this.status = WifiState.START;
                            hideDialog();

                            this.hostActivity.runOnUiThread(new HideCommandDialogRunnable(this));
                        } else {
                            this.status = WifiState.SEND_REQ;
                            hideDialog();

                            showSending();
                            sendConfig(this.ssid, 0, null);
                        }
                        break;
                }
        }
    }

    public void hideDialog() {
        // Posted to the UI thread and null-checked, because it can be called before onCreateView
        // has set dialogView.
        this.hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onAttach(Context paramActivity) {
        super.onAttach(paramActivity);

        // A host already given through setParam is kept; getActivity fills it only when none was
        // set.
        if(hostActivity == null) hostActivity = getActivity();
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Limits the input to a maximum number of UTF-8 bytes.
     */
    public class MaxBytesFilter implements InputFilter {
        public int maxBytes;

        public MaxBytesFilter(int bytes) {
            this.maxBytes = bytes;
        }

        public final int utf8Length(String dest) {
            return dest.getBytes(StandardCharsets.UTF_8).length;
        }

        public CharSequence filter(CharSequence paramCharSequence1, int paramInt1, int paramInt2, Spanned paramSpanned, int paramInt3, int paramInt4) {
            String str1 = paramSpanned.subSequence(0, paramInt3).toString() + paramCharSequence1.subSequence(paramInt1, paramInt2) + paramSpanned.subSequence(paramInt4, paramSpanned.length()).toString();
            int i = str1.length();
            int j = maxBytes;

            // Character budget for the insertion: maxBytes less the extra bytes that multi-byte
            // characters add beyond one per character, less the characters of dest kept outside
            // the replaced range.
            int sizeLeft = (utf8Length(str1) == 0 ? 0 : j - (utf8Length(str1) - i)) - (paramSpanned.length() - (paramInt4 - paramInt3));
            if (sizeLeft < 0)
                sizeLeft = 0;

            String str3 = paramSpanned.toString();
            String str4 = paramCharSequence1.toString();
            int k = paramInt2 - paramInt1;
            // Bytes still free, measured against the whole current text, including any range being
            // replaced.
            int m = maxBytes - utf8Length(str3.toString());
            int n = paramInt1 + k;
            int spaceLeft = m;
            // Drops characters from the end of the insertion until its UTF-8 form fits in
            // spaceLeft, leaving k characters that end at n.
            while (true) {
                String str5 = (String) str4.subSequence(paramInt1, n).toString();
                if (utf8Length(str5) <= spaceLeft)
                    break;
                k--;
                n--;
            }

            // Returning an empty string rejects the insertion, and returning null accepts it
            // unchanged, as InputFilter defines.
            if ((sizeLeft <= 0) && (k <= 0))
                return "";
            else {
                if (sizeLeft >= paramInt2 - paramInt1)
                    return null;
                if ((paramSpanned.length() == 0) && (k <= 0))
                    return paramCharSequence1.subSequence(paramInt1, sizeLeft + paramInt1);
                // When no trimmed prefix fits but the character budget is positive, the first
                // sizeLeft characters are kept instead.
                if (k <= 0)
                    return paramCharSequence1.subSequence(paramInt1, sizeLeft + paramInt1);

                return paramCharSequence1.subSequence(paramInt1, n);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
        // Keeps the typed SSID in the arguments so onResume can restore it after the view is
        // rebuilt.
        if (getArguments() != null)
            if (ssidInput != null) {
                getArguments().putString("INPUT_SSID", ssidInput.getText().toString());
            }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener and resetting to NONE makes a timeout or reset still queued on the
        // handler send nothing and change nothing.
        synchronized (this) {
            this.listener = null;
            this.status = WifiScreen.WifiState.NONE;
        }

        if (passwordInput != null) {
            passwordInput.removeTextChangedListener(passwordWatcher);
            passwordInput.removeTextChangedListener(openWatcher);
        }

        if (ssidInput != null) {
            ssidInput.removeTextChangedListener(ssidWatcher);
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {
        // No device means no view; setDevice must come first.
        if (this.device == null)
            return null;

        if (this.getArguments() != null) {
            this.ssid = this.getArguments().getString("SSID");
            Log.d(this.logTag, "onCreateView SSID=" + this.ssid);
            this.secType = this.getArguments().getInt("SEC_TYPE");
            this.savedSsid = this.getArguments().getString("INPUT_SSID");
            this.manualSsid = (this.ssid == null);
        }
        View localView = paramLayoutInflater.inflate(R.layout.wifi_setting_fragment, paramViewGroup, false);
        this.dialogView = localView.findViewById(R.id.dialog);
        // A clickable overlay consumes touches, so the form behind it can't be used while it is
        // shown.
        this.dialogView.setClickable(true);
        this.dialogText = (TextView) localView.findViewById(R.id.dialog_text);
        this.commandDialog = localView.findViewById(R.id.command_dialog);
        this.sendingIcon = (ProgressBar) localView.findViewById(R.id.sending_icon_pb);
        this.resultText = (TextView) localView.findViewById(R.id.result_text);
        this.resultIcon = (ImageView) localView.findViewById(R.id.result_icon);
        this.connectedStatus = localView.findViewById(R.id.connected_status);
        this.wifiSsidText = (TextView) localView.findViewById(R.id.wifi_ssid);
        this.ssidInput = (EditText) localView.findViewById(R.id.input_ssid);
        this.secTypeSpinner = (Spinner) localView.findViewById(R.id.sec_type_spinner);
        this.secPickIcon = (ImageView) localView.findViewById(R.id.sec_pick_icon);
        this.passwordInput = (EditText) localView.findViewById(R.id.password);
        this.wifiSettingView = localView.findViewById(R.id.wifi_setting);
        Button localButton1 = (Button) localView.findViewById(R.id.cancel_button);
        localButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                synchronized (WifiScreen.this) {
                    // With Bluetooth not ready, the tap asks the activity to enable it instead of
                    // cancelling.
                    if ((DeviceActivity.instance == null) || (DeviceActivity.instance.isBleReady())) {
                        if (listener != null)
                            listener.onCanceled();
                        return;
                    } else {
                        DeviceActivity.instance.ensureBluetooth();
                        return;
                    }
                }
            }
        });
        this.sendButton = ((Button) localView.findViewById(R.id.send_button));
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((DeviceActivity.instance == null) || (DeviceActivity.instance.isBleReady())) {
                    WifiScreen.this.sendPressed = true;
                    // Failure to hide the keyboard, for example with no context, is ignored so the
                    // send still goes out.
                    try {
                        ((InputMethodManager) WifiScreen.this.getContext().getSystemService("input_method"))
                                .hideSoftInputFromWindow(view.getWindowToken(),
                                        0);
                    } catch (Exception localException) {
                    }
                    synchronized (WifiScreen.this) {
                        // SEND_REQ is set directly rather than through setStatus, so a send tap
                        // overrides whatever state came before.
                        WifiScreen.this.status = WifiState.SEND_REQ;
                        WifiScreen.this.showSending();
                        if (WifiScreen.this.manualSsid) {
                            String ssidString = WifiScreen.this.ssidInput.getText().toString();
                            WifiScreen.this.sendConfig(ssidString, selectedSecType, WifiScreen.this.passwordInput.getText().toString());
                        } else {
                            WifiScreen.this.sendConfig(WifiScreen.this.ssid, secType, WifiScreen.this.passwordInput.getText().toString());
                        }
                        return;
                    }
                } else {
                    DeviceActivity.instance.ensureBluetooth();
                }
            }

        });
        // Passwords are capped at 64 UTF-8 bytes and, below, SSIDs at 32.
        this.passwordInput.setFilters(new InputFilter[]{new MaxBytesFilter(64)});
        final ArrayList<String> spinnerList = new ArrayList<String>();
        spinnerList.add(getResources().getString(R.string.wifi_sec_open));
        spinnerList.add(getResources().getString(R.string.wifi_sec_wpa_wpa2));
        // Captured once, so getCount always reports these two entries.
        final int count = spinnerList.size();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(hostActivity, R.layout.text_view_spinner, spinnerList) {
            @Override
            public int getCount() {
                return count;
            }

            // Item ids are the security type values
            @Override
            public long getItemId(int position) {
                switch (position) {
                    case 0:
                        return 0;
                    case 1:
                        return 2;
                }
                return -1;
            }
        };
        this.secTypeSpinner.setAdapter(arrayAdapter);

        this.secTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View paramAnonymousView, int position, long id) {

                // Open security hides the password and needs only an SSID. WPA/WPA2 clears the
                // password and disables sending until the watchers see 8 or more characters.
                if (id == 0) {
                    selectedSecType = 0;
                    passwordInput.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(ssidInput.getText().toString())) {
                        sendButton.setEnabled(true);
                    } else {
                        sendButton.setEnabled(false);
                    }
                } else {
                    selectedSecType = 2;
                    passwordInput.setText("");
                    passwordInput.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(false);
                }

                updateSendButton();
            }

            public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView) {
            }
        });
        // The form starts on WPA/WPA2; onResume picks the selection again for the actual mode.
        this.secTypeSpinner.setSelection(1);

        this.ssidInput.setFilters(new InputFilter[]{new MaxBytesFilter(32)});

        this.ssidInput.addTextChangedListener(this.ssidWatcher);

        synchronized (this) {
            // An open listed network needs no form. If the link is past connecting, the request
            // goes out now. Otherwise SEND_REQ_CONNECTING waits for START, e.g. on a first show
            // with status NONE.
            if (!isPasswordRequired()) {
                this.wifiSettingView.setVisibility(View.INVISIBLE);
                if ((this.status != WifiState.NONE) && (this.status != WifiState.BLE_CONNECTING)) {
                    this.status = WifiState.SEND_REQ;
                    showSending();
                    sendConfig(this.ssid, 0, null);
                } else {
                    this.status = WifiState.SEND_REQ_CONNECTING;
                }
            } else {
                this.wifiSettingView.setVisibility(View.VISIBLE);
            }
            // The connecting overlay stays up while the link is still being set up; any other
            // state hides it.
            if ((this.status == WifiState.NONE) || (this.status == WifiState.BLE_CONNECTING) || (this.status == WifiState.SEND_REQ_CONNECTING))

                showConnecting();
            else {
                hideDialog();
            }

            return localView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sendPressed = false;
        Log.d(this.logTag, "onResume");

        if (getArguments() != null)
            savedSsid = getArguments().getString("INPUT_SSID");

        // Manual entry shows an editable SSID and the spinner with passwordWatcher. A listed
        // network shows its fixed SSID with openWatcher. Removing the other watcher first avoids
        // attaching both.
        if (manualSsid) {
            connectedStatus.setVisibility(View.GONE);
            ssidInput.setVisibility(View.VISIBLE);
            // Restoring the saved text also triggers ssidWatcher, which re-evaluates the button.
            ssidInput.setText(savedSsid);
            passwordInput.removeTextChangedListener(openWatcher);
            passwordInput.addTextChangedListener(passwordWatcher);
            secTypeSpinner.setEnabled(true);
            secPickIcon.setVisibility(View.VISIBLE);
            if ((passwordInput.getText().length() < 8 && (selectedSecType != 0))
                    || TextUtils.isEmpty(ssidInput.getText().toString()))
                sendButton.setEnabled(false);
            else sendButton.setEnabled(true);
        } else {
            wifiSsidText.setText(ssid);
            connectedStatus.setVisibility(View.VISIBLE);
            ssidInput.setVisibility(View.GONE);
            secTypeSpinner.setEnabled(false);
            secPickIcon.setVisibility(View.GONE);
            passwordInput.removeTextChangedListener(passwordWatcher);
            passwordInput.addTextChangedListener(openWatcher);
            if (passwordInput.getText().length() < 8)
                sendButton.setEnabled(false);
            else sendButton.setEnabled(true);
        }

        // Only a listed open network shows as open with no password field; manual entry always
        // starts on WPA/WPA2.
        if (this.secType == 0 && !this.manualSsid) {
            this.secTypeSpinner.setSelection(0);
            this.passwordInput.setVisibility(View.GONE);
        } else {
            this.secTypeSpinner.setSelection(1);
            this.passwordInput.setVisibility(View.VISIBLE);
        }

        updateSendButton();
    }

    public void showConnecting() {
        // When the activity reports Bluetooth not ready, the overlay is hidden instead of shown.
        if ((DeviceActivity.instance != null) && (!DeviceActivity.instance.isBleReady())) {
            hideDialog();
            return;
        }
        this.hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (dialogText != null) {
                    dialogText.setText(hostActivity.getString(R.string.connecting_ellipsis) + "\n" +
                            CommonUtils.getStringRes(R.string.go_close_to_device));
                }
                if (dialogView != null) {
                    dialogView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void updateSendButton() {
        // Keeps opacity in step with the enabled state: 1.0 when enabled, 0.5 when disabled.
        sendButton.setAlpha(sendButton.isEnabled() ? 1.0f : 0.5f);
    }

    public boolean isPasswordRequired() {
        // A password form is needed for manual entry or any listed network with a non-zero
        // security type, e.g. a listed ssid with secType 0 gives false.
        return ((this.manualSsid) || (this.secType != 0));
    }

    public synchronized void clearListener() {
        this.listener = null;
    }

    public final void sendConfig(String ssid, int secType, String password) {
        // The 10 s timeout is armed even without a listener, so a request nobody received still
        // ends in onFailed(false) if the state stays SEND_REQ.
        synchronized (this) {
            if (this.listener != null)
                this.listener.onSettingRequest(ssid, secType, password);
            this.handler.removeCallbacks(this.timeoutRunnable);
            this.handler.postDelayed(this.timeoutRunnable, 10000L);
        }
    }

    public final void showSending() {
        // Switches the command dialog to its sending look: the progress bar replaces the result
        // icon. Each view is null-checked because it may be called before onCreateView.
        this.hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (resultText != null) {
                    resultText.setText(hostActivity.getString(R.string.sending));
                }
                if (resultIcon != null) {

                    resultIcon.setVisibility(View.INVISIBLE);
                }
                if (sendingIcon != null) {
                    sendingIcon.setVisibility(View.VISIBLE);
                }
                if (commandDialog != null) {
                    commandDialog.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
