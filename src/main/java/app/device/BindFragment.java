/*
 * Shows a BLE binding screen whose text, guide image and buttons follow BindState, and reports a
 * finished bind through a DeviceBindListener. The bind button stores a bind command in the
 * activity's write characteristic while holding the service lock, then moves to WAIT_BIND_RSP,
 * which arms a 10-second timeout. If the timeout fires while the bind is still pending, it shows
 * the failed view and sends a bind-cancel command. BIND_SUCCESS posts a runnable for 3 seconds
 * later that calls onBindDone. onPause clears the pending flag and both timers. The handler exists
 * only after onCreateView, so the lifecycle methods and updateViewForState depend on it having
 * run.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import app.ble.scan.SensorDevice;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * Screen for binding a BLE device, driven by BindState through updateViewForState; timers run on
 * the handler created in onCreateView.
 */
public class BindFragment extends Fragment {
    public View rootView;
    public TextView messageText;
    public TextView titleText;
    public Button cancelButton;
    public Button bindButton;
    public Button directBindButton;
    public View bindGroup;
    public View cancelGroup;
    public GifImageView guideImage;
    /**
     * Built on the looper of the thread running onCreateView, and every timer in this class posts
     * to it.
     */
    public Handler handler;

    public enum BindState {
        CONNECTING,
        WAIT_BIND_REQ,
        WAIT_BIND_RSP,
        WAIT_BIND_CONFIRM,
        BIND_FAIL,
        BIND_SUCCESS
    }

    /**
     * Must be set before updateViewForState, since a switch on a null enum throws
     * NullPointerException.
     */
    public BindState state;
    /**
     * Set by onPause and cleared by onResume. While set, BIND_SUCCESS does not schedule
     * successRunnable.
     */
    public boolean stopped;
    /**
     * Set after a successful bind write. It is cleared by the timeout, onPause, onDestroyView, and
     * the CONNECTING, WAIT_BIND_REQ, BIND_FAIL and BIND_SUCCESS updates. WAIT_BIND_RSP and
     * WAIT_BIND_CONFIRM leave it as it is.
     */
    public boolean bindPending;
    /**
     * Set by BIND_SUCCESS and consumed by successRunnable, so that runnable calls onBindDone at
     * most once per success.
     */
    public boolean bindSucceeded;

    public BindListener listener;

    public Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            // Checking and clearing the flag makes a second run of this runnable do nothing.
            if (bindSucceeded) {
                bindSucceeded = false;
                bindPending = false;
                if (listener != null) {
                    ((DeviceBindListener) listener).onBindDone();
                }
            }
        }
    };

    /**
     * Runs 10 seconds after WAIT_BIND_RSP but acts only if the bind is still pending. A bind that
     * was answered, or a fragment that paused, leaves the screen alone.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (bindPending) {
                bindPending = false;
                titleText.setText(R.string.bind_fail);
                messageText.setText(CommonUtils.getStringRes(R.string.press_the_bind_button_to_start));
                guideImage.setImageResource(R.drawable.disconnect);
                guideImage.setScaleType(ScaleType.CENTER);
                // Re-enables and undims the bind button so the user can try again.
                bindButton.setEnabled(true);
                bindButton.setAlpha(1f);
                if (CommonUtils.dialogShown)
                    directBindButton.setVisibility(View.VISIBLE);
                if (listener != null) {
                    DeviceActivity activity = ((DeviceBindListener) listener).activity;
                    // No cancel command is sent once the activity is destroyed or has no service.
                    if (!activity.isDestroyed()) {
                        BleDeviceService service = activity.bleService;
                        if (service != null) {
                            service.sendBindCancelCommand(activity.device, activity.gatt, activity.notifyCharacteristic, activity.writeCharacteristic);
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bind_fragment, container, false);
        rootView = view;
        handler = new Handler(Looper.myLooper());
        guideImage = (GifImageView) view.findViewById(R.id.bind_guide);
        messageText = (TextView)view.findViewById(R.id.bind_dialog_text);
        titleText = (TextView)view.findViewById(R.id.bind_dialog_title);
        cancelButton = (Button)view.findViewById(R.id.cancel_button);
        bindButton = (Button)view.findViewById(R.id.bind_button);
        directBindButton = (Button)view.findViewById(R.id.btnBindDirectly);
        bindGroup = view.findViewById(R.id.bind_group);
        cancelGroup = view.findViewById(R.id.cancel_group);

        // The screen starts with the bind button disabled and dimmed until a state update enables
        // it. The direct-bind button stays hidden unless CommonUtils.dialogShown is set below.
        directBindButton.setVisibility(View.GONE);
        bindButton.setEnabled(false);
        bindButton.setAlpha(0.3f);

        // Cancel tries to send a bind-cancel command and then finishes the activity with an error.
        // A failure while sending is only logged, so the activity still finishes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    DeviceBindListener bindListener = (DeviceBindListener) listener;
                    try {
                        DeviceActivity activity = bindListener.activity;
                        activity.bleService.sendBindCancelCommand(activity.device, activity.gatt, activity.notifyCharacteristic, activity.writeCharacteristic);
                    } catch (Exception e) {
                        Log.e(DeviceActivity.TAG, "force send a cancel bind");
                    }
                    bindListener.activity.finishWithError("\u53d6\u6d88BIND");
                }
            }
        });

        if (CommonUtils.dialogShown) {
            directBindButton.setVisibility(View.VISIBLE);
            // Direct bind skips the bind exchange. With a serial number it starts monitoring at
            // once. Without one it requests device info and posts a DirectBindRetry for 1000 ms
            // later. onBindDone is called in both cases.
            directBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceBindListener bindListener = (DeviceBindListener) listener;
                    Log.e(DeviceActivity.TAG, "Call direct bind!! sn=" + bindListener.activity.device.serialNumber);
                    SensorDevice device = bindListener.activity.device;
                    if (device.serialNumber == null) {
                        // The serial number is needed first; request the device info and retry later
                        Log.e(DeviceActivity.TAG, "No SN, Send a info first and wait");
                        DeviceActivity activity = bindListener.activity;
                        activity.bleService.getDeviceInfo(activity.device, activity.gatt, activity.notifyCharacteristic, activity.writeCharacteristic);
                        bindListener.activity.handler.postDelayed(new DirectBindRetry(bindListener), 1000L);
                    } else {
                        device.startMonitoring();
                    }
                    ((DeviceBindListener) listener).onBindDone();
                }
            });
        }

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null)
                    return;
                boolean result = false;
                DeviceActivity activity = ((DeviceBindListener) listener).activity;
                // Without a GATT connection and both characteristics, the click does nothing and
                // no error dialog appears.
                if (activity.gatt == null || activity.writeCharacteristic == null || activity.notifyCharacteristic == null) {
                    return;
                } else {
                    BluetoothGatt gatt = activity.gatt;
                    BluetoothGattCharacteristic characteristic = activity.notifyCharacteristic;
                    BluetoothGattCharacteristic characteristic2 = activity.writeCharacteristic;
                    BleDeviceService service = activity.bleService;
                    SensorDevice device = activity.device;
                    // Locking the service makes the stage check, the parameter check and the write
                    // one step for any other code that also locks the service.
                    synchronized (service) {
                        // The service only accepts a bind command in stage 34
                        if (service.state != 34) {
                            Log.e(BleDeviceService.TAG, "sendBindCommand: wrong Stage=" + service.state);
                        } else if (service.gatt == gatt && service.mNotifyCharacteristic == characteristic && service.mWriteCharacteristic == characteristic2 && service.currentDevice == device) {
                            // Bind command 0x06 followed by the message sequence number
                            result = characteristic2.setValue(new byte[]{0x06, BleDeviceService.msgSeq++});
                            Log.d(BleDeviceService.TAG, " sendBindCommand: setValue ret=" + result);
                            // Removing then posting keeps a single bindCancelRunnable on the
                            // service handler, due 50 ms from now.
                            service.handler.removeCallbacks(service.bindCancelRunnable);
                            service.handler.postDelayed(service.bindCancelRunnable, 50L);
                        } else {
                            Log.e(BleDeviceService.TAG, "sendBindCommand: wrong device parameter");
                        }
                    }
                }
                // result stays false for a wrong stage or mismatched parameters. Then an error
                // dialog appears and the state is left unchanged.
                if (!result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.bind_device_failed);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                    return;
                }
                // bindPending is set before the state update so the timeout armed by WAIT_BIND_RSP
                // can act when it fires.
                bindPending = true;
                state = BindState.WAIT_BIND_RSP;
                updateViewForState(BindFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        // Only the timeout is removed here; onPause removes successRunnable.
        handler.removeCallbacks(timeoutRunnable);
        bindPending = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pausing abandons any pending bind and drops both timers. A success view reached later
        // does not schedule onBindDone until onResume clears stopped.
        stopped = true;
        bindPending = false;
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(successRunnable);
        super.onPause();
    }
    @Override
    public void onResume() {
        stopped = false;
        super.onResume();
    }

    public void setListener(BindListener listener) {
        this.listener = listener;
    }

    /**
     * True while a bind command waits for the device's answer; other answers are ignored.
     */
    public boolean isProcessing() {
        return bindPending;
    }
    /**
     * Synchronized on the fragment, so concurrent callers apply one state's changes at a time.
     * Each case sets the title, message, guide image, buttons and groups for that state.
     */
    public static void updateViewForState(BindFragment fragment) {
        synchronized (fragment) {
            switch (fragment.state) {
                case CONNECTING:
                    fragment.bindPending = false;
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                    fragment.titleText.setText(R.string.connecting);
                    fragment.messageText.setText(R.string.please_wait);
                    fragment.titleText.setVisibility(View.VISIBLE);
                    fragment.messageText.setVisibility(View.VISIBLE);
                    fragment.guideImage.setImageResource(R.drawable.closer);
                    fragment.guideImage.setScaleType(ScaleType.FIT_CENTER);
                    fragment.bindButton.setEnabled(false);
                    fragment.bindButton.setAlpha(0.3f);
                    fragment.directBindButton.setVisibility(View.GONE);
                    fragment.bindGroup.setVisibility(View.VISIBLE);
                    fragment.cancelGroup.setVisibility(View.VISIBLE);
                    break;
                case WAIT_BIND_REQ:
                    // Returns to the idle prompt: the timeout is cancelled and the bind button is
                    // enabled again.
                    fragment.bindPending = false;
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                    fragment.titleText.setText(CommonUtils.getStringRes(R.string.press_the_bind_button_to_start));
                    fragment.titleText.setVisibility(View.VISIBLE);
                    fragment.messageText.setVisibility(View.GONE);
                    fragment.guideImage.setImageResource(R.drawable.closer);
                    fragment.guideImage.setScaleType(ScaleType.FIT_CENTER);
                    fragment.bindButton.setEnabled(true);
                    fragment.bindButton.setAlpha(1f);
                    if (CommonUtils.dialogShown)
                        fragment.directBindButton.setVisibility(View.VISIBLE);
                    fragment.bindGroup.setVisibility(View.VISIBLE);
                    fragment.cancelGroup.setVisibility(View.VISIBLE);
                    break;
                // Leaves the title, message and group visibility as the earlier state set them,
                // and restarts the 10000 ms timeout. A second call re-arms the timeout instead of
                // adding another.
                case WAIT_BIND_RSP:
                    fragment.titleText.setText(R.string.sending);
                    fragment.guideImage.setImageResource(R.drawable.closer);
                    fragment.guideImage.setScaleType(ScaleType.FIT_CENTER);
                    fragment.messageText.setText(R.string.please_wait);
                    fragment.bindButton.setEnabled(false);
                    fragment.bindButton.setAlpha(0.3f);
                    fragment.directBindButton.setVisibility(View.GONE);
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                    fragment.handler.postDelayed(fragment.timeoutRunnable, 10000L);
                    break;
                // The timeout is cancelled but bindPending keeps its value while the user confirms
                // on the device.
                case WAIT_BIND_CONFIRM:
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                    fragment.titleText.setText(CommonUtils.getStringRes(R.string.long_press_the_bind_button_on_device));
                    fragment.titleText.setVisibility(View.VISIBLE);
                    fragment.messageText.setVisibility(View.GONE);
                    fragment.guideImage.setImageResource(R.drawable.pair);
                    fragment.guideImage.setScaleType(ScaleType.FIT_CENTER);
                    fragment.bindButton.setEnabled(false);
                    fragment.bindButton.setAlpha(0.3f);
                    fragment.directBindButton.setVisibility(View.GONE);
                    fragment.bindGroup.setVisibility(View.VISIBLE);
                    fragment.cancelGroup.setVisibility(View.VISIBLE);
                    break;
                case BIND_FAIL:
                    // Shows the same failed view as the timeout, but with FIT_CENTER scaling where
                    // the timeout uses CENTER.
                    fragment.bindPending = false;
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                    fragment.titleText.setText(R.string.bind_fail);
                    fragment.messageText.setText(CommonUtils.getStringRes(R.string.press_the_bind_button_to_start));
                    fragment.titleText.setVisibility(View.VISIBLE);
                    fragment.messageText.setVisibility(View.VISIBLE);
                    fragment.guideImage.setImageResource(R.drawable.disconnect);
                    fragment.guideImage.setScaleType(ScaleType.FIT_CENTER);
                    fragment.bindButton.setEnabled(true);
                    fragment.bindButton.setAlpha(1f);
                    if (CommonUtils.dialogShown)
                        fragment.directBindButton.setVisibility(View.VISIBLE);
                    fragment.bindGroup.setVisibility(View.VISIBLE);
                    fragment.cancelGroup.setVisibility(View.VISIBLE);
                    break;
                case BIND_SUCCESS:
                    fragment.bindPending = false;
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                    // The flag lets successRunnable call onBindDone once. Both groups are hidden
                    // so no button stays usable on the success view.
                    fragment.bindSucceeded = true;
                    fragment.titleText.setText(R.string.bind_success);
                    fragment.titleText.setVisibility(View.VISIBLE);
                    fragment.messageText.setVisibility(View.GONE);
                    fragment.guideImage.setImageResource(R.drawable.successed);
                    fragment.guideImage.setScaleType(ScaleType.CENTER);
                    fragment.bindGroup.setVisibility(View.GONE);
                    fragment.cancelGroup.setVisibility(View.GONE);
                    // A paused fragment skips the 3000 ms post, and onPause also removes one
                    // already posted.
                    if(!fragment.stopped)
                        fragment.handler.postDelayed(fragment.successRunnable, 3000L);
                    break;
            }
        }
    }

    /**
     * Has no methods. Every use of the listener in this class casts it to DeviceBindListener.
     */
    public interface BindListener {
    }
}
