/*
 * Runs the ventilation control screen as a fragment. It binds MqttService, activates the current
 * SensorDevice on it and re-activates it every 12 s, and turns card and timer taps into control or
 * timer requests. A connecting or sending dialog stays up until the device's reported status
 * matches what was asked. Payloads arrive through deviceCallback, which parses each one for the
 * fragment's own device, pushes the poll back and decides whether the pending command is
 * confirmed. ControlState and setState track a send, wait-for-reply and wait-for-status cycle
 * whose 4 s, 5 s and 12 s timeouts run on main-thread handlers. Shared flags are guarded by the
 * fragment's own lock and view changes are pushed to the UI thread; onPause drops the service and
 * unbinds, while onCreateView and onResume bind again.
 */
package app.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.ble.scan.SensorDevice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.ErvErrorFragment;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

/**
 * The fragment instance is the lock for device, state and the pending-command fields. The service
 * connection and timerSelectListener lock their own objects instead. RefreshViewsTask,
 * ConnectTimeoutTask and FilterClickListener are each handed this fragment.
 */
public class AppController extends Fragment {
    public static final String TAG = AppController.class.getName();
    /**
     * Host activity, given by the second constructor or filled in by onAttach. Every dialog
     * update, runOnUiThread call and bindService call goes through it.
     */
    public Activity activity;
    /**
     * Every use casts this to DeviceStateListener to reach its activity, so a listener of any
     * other ControlListener type fails with ClassCastException at the first such use.
     */
    public ControlListener listener;
    /**
     * Device being controlled. onErvDataReceived compares it by reference, so a payload for any
     * other SensorDevice object is only logged.
     */
    public SensorDevice device;
    /**
     * Bound service. It is null until onServiceConnected and again after onPause or a disconnect,
     * and most handlers return early or stop re-arming while it is null.
     */
    public MqttService mqttService;

    /**
     * Main-looper handler for refreshRunnable, waitRspTimeout and sendTimeoutRunnable. Each of
     * these is removed before it is posted, so at most one copy is pending.
     */
    public Handler mainHandler;

    public ImageView turboBackground;
    public ImageView smartBackground;
    public ImageView highBackground;
    public ImageView midBackground;
    public ImageView lowBackground;
    public ImageView offBackground;

    public View dialogView;
    public TextView dialogText;

    /**
     * Card currently shown as active. It is null until the first tap, and tapping it again sends
     * nothing.
     */
    public ImageView selectedView;
    /**
     * Set when a status payload re-arms the 12 s poll. Cleared when the poll runs, when a device
     * is set and when the view is created. setState(BLE_CONNECTING) skips the connecting dialog
     * while it is set.
     */
    public boolean pendingLoop;

    public TextView timerLifeText;
    public TextView timerLifeValue;
    public TextView timerCancelText;
    public RelativeLayout timerLayout;
    public RelativeLayout ervTimerLayout;
    public RelativeLayout blockLayout;
    public RelativeLayout ervBlockLayout;
    /**
     * Index 0 to 5 stands for turbo, smart, high, mid, low and off, filled in onCreateView in that
     * order. textViews 2 to 5 and iconViews[5] stay null, so readers must check each entry.
     */
    public View[] maskViews = new View[6];
    public ImageView[] iconViews = new ImageView[6];
    public ImageView[] iconViews2 = new ImageView[6];
    public TextView[] titleViews = new TextView[6];
    public TextView[] textViews = new TextView[6];
    /**
     * Static copy of the last bound service. Unlike mqttService it is not cleared on pause or
     * disconnect, so onResume can re-register before a new binding completes.
     */
    public static MqttService sService;
    public ImageView settingIcon;
    public ImageView scheduleIcon;

    public View errorView;
    public View errorCodeView;

    public View filterView;

    public View filterErrorIcon;
    public TextView filterLifeText;

    public int defaultSpeed = 3;

    /**
     * Apart from setState, only sendCommand (SEND_REQ) and onCreateView (BLE_CONNECTING) write the
     * state. STATUS_UPDATE is only ever requested: setState turns it into START, so state never
     * holds it.
     */
    public enum ControlState {
        NONE,
        BLE_CONNECTING,
        START,
        SEND_REQ,
        WAIT_RSP,
        WAIT_STATUS,
        STATUS_UPDATE
    }

    public LinearLayoutCompat timerSelectLayout;
    /**
     * Once the state has left BLE_CONNECTING and NONE, sendCommand forwards its command and both
     * byte arguments unchanged to onStatus.
     */
    public interface ControlListener {
        void onStatus(int operationMode, byte fanSpeed, byte filterType);
    }
    /**
     * Armed for 5 s by sendCommand on the listener path. If the state is still WAIT_RSP by then,
     * it stops waiting for the reply and asks for a status instead.
     */
    public Runnable waitRspTimeout = new Runnable() {
        @Override
        public void run() {
            if(activity!=null&&state == ControlState.WAIT_RSP) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the state may change between
                        // posting and running.
                        if(state == ControlState.WAIT_RSP)
                            setState(ControlState.WAIT_STATUS, false);
                    }
                });
            }
        }
    };
    /**
     * Id returned by sendErvControl for the command awaiting a reply, or noResult when none is
     * outstanding.
     */
    public int pendingRequestId = MqttService.noResult;

    /**
     * Greys out or restores one card. Selected hides its mask and sets alpha 1.0; unselected shows
     * the mask and sets alpha 0.3 on whichever of icon, title and text exist at that index.
     */
    public static void setSpeedIconState(AppController instance, int index, boolean selected) {
        // Takes the fragment lock, the same one sendCommand and the status handlers hold.
        synchronized (instance) {
            if(index<0 || index > 6)
                return;
            if(selected) {
                instance.maskViews[index].setVisibility(View.GONE);
            } else {
                instance.maskViews[index].setVisibility(View.VISIBLE);
            }
            float alpha = selected?1.0f:0.3f;
            if(instance.iconViews[index]!=null) {
                instance.iconViews[index].setAlpha(alpha);
            }
            if(instance.titleViews[index]!=null) {
                instance.titleViews[index].setAlpha(alpha);
            }
            if(instance.textViews[index]!=null) {
                instance.textViews[index].setAlpha(alpha);
            }
        }
    }
    /**
     * Maps each card to a control request. Turbo sends mode 0 and smart mode 2, both with zero
     * arguments. High, mid and low send mode 1 with power 1 and the clamped speed, 2 and 1. Off
     * sends mode 1 with power 0 and speed 0.
     */
    public View.OnClickListener speedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without Bluetooth, permission or location, the activity asks for them and no
            // command is sent.
            if(DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                DeviceActivity.instance.ensureBluetooth();
                return;
            }
            ImageView v = (ImageView) view;
            synchronized (AppController.this) {
                if(device == null)
                    return;
                if(selectedView == v)
                    return;
                // The previous card gets its idle background back; the high card uses a different
                // idle drawable from the others.
                if(selectedView != null) {
                    if(selectedView == highBackground) {
                        selectedView.setBackgroundResource(R.drawable.erv_card_none);
                    } else {
                        selectedView.setBackgroundResource(R.drawable.erv_card);
                    }
                }
                selectedView = v;
                if(selectedView != null) {
                    selectedView.setBackgroundResource(R.drawable.erv_card_active);
                }
                if(selectedView==turboBackground) {
                    sendCommand(0, (byte)0, (byte)0);
                } else if(selectedView == smartBackground) {
                    sendCommand(2, (byte)0, (byte)0);
                } else if(selectedView == highBackground) {
                    // The high card takes its speed from the device, while mid and low use fixed
                    // speeds.
                    sendCommand(1, (byte)1, (byte)device.getClampedSpeed());
                } else if(selectedView == midBackground) {
                    sendCommand(1, (byte)1, (byte)2);
                } else if(selectedView == lowBackground) {
                    sendCommand(1, (byte)1, (byte)1);
                } else if(selectedView == offBackground) {
                    sendCommand(1, (byte)0, (byte)0);
                }
            }
        }
    };
    /**
     * Periodic poll that re-activates the device on the service. It re-arms itself every 12 s only
     * while the service is bound, and it stops while Bluetooth, permission or location is missing.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                Log.i(TAG, "Do not loop runnable in ERV");
                return;
            }
            synchronized (AppController.this) {
                // Cleared first, so a later setState(BLE_CONNECTING) shows the dialog again until
                // fresh data sets the flag.
                pendingLoop = false;
                if(device!=null && mqttService != null)
                    mqttService.activateErvDevice(device);
                // isAdded guards the dialog, so a poll that runs after the fragment has left its
                // activity does not reopen it.
                if(isAdded()) {
                    if(state == ControlState.BLE_CONNECTING)
                        showConnectDialog();
                }

                // Re-arming depends on mqttService, so after onPause clears it the loop stops at
                // its next run. Removing before posting keeps a single pending copy.
                if(mqttService!=null) {
                    mainHandler.removeCallbacks(refreshRunnable);
                    mainHandler.postDelayed(refreshRunnable, 12000);
                }

            }
        }
    };


    /**
     * Service listener, added in onServiceConnected and onResume and removed in onPause. Only
     * onErvDataReceived changes what this screen shows.
     */
    public MqttService.DeviceListener deviceCallback = new MqttService.DeviceListener() {
            @Override
            public void onActionResponse(SensorDevice d, SensorDevice.HistoryData historyData) {
                if(mqttService!=null) {
                    Log.e(TAG, "removeHistoryBleDevice");
                    mqttService.releaseActionDevice(d);
                }
            }

            @Override
            public void onDeviceDataUpdated(final SensorDevice device) {
                // The parameter shadows the device field, so the service drops whichever device it
                // reports, not necessarily this fragment's.
                if(mqttService!=null) {
                    Log.e(TAG, "removeDevices");
                    mqttService.removeDevice(device);
                }
            }

            // Only replies that match the outstanding request id are considered. The id is reset
            // to noResult whenever the dialog is shown or hidden, so late replies are
            // ignored.
            @Override
            public void onActionReply(SensorDevice device, int requestId, int ret) {
                if(requestId == pendingRequestId) {
                    if(ret != 0) {
                        Log.e(TAG, "ERV Control Reply ret = "+ret);
                    }
                }
            }

            @Override
            public void onErvDataReceived(SensorDevice d, String payload) {
                // Runs under the fragment lock, so it cannot interleave with sendCommand or the
                // dialog methods.
                synchronized (AppController.this) {
                    if (d == device) {
                        // Schedule data is parsed from every payload for this device, before any
                        // status check.
                        device.parseScheduleJson(payload);
                        // Cancels every task still pending on delayHandler, including a
                        // ConnectTimeoutTask posted by a timer tap. Only the tasks for the newest
                        // payload then run.
                        delayHandler.removeCallbacksAndMessages(null);
                        // After 500 ms the 12 s poll is pushed back, so payloads that keep
                        // arriving keep delaying the next poll.
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pendingLoop = true;
                                if(mainHandler!=null) {
                                    mainHandler.removeCallbacks(refreshRunnable);
                                    mainHandler.postDelayed(refreshRunnable, 12000);
                                }
                            }
                        }, 500);
                        // After 2 s, confirmation is checked again against whatever status has
                        // arrived by then. With no command awaiting a reply, the dialog is simply
                        // hidden.
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(replyReceived) {
                                    pendingCommand2 = true;
                                    boolean ncr_buzzer_correct = false;
                                    if(!device.ervFlag){
                                        if(pendingCommand == 1) {
                                            // Command 1 counts as confirmed only when mode, speed
                                            // and power all match. pendingArg1 == 1 means power
                                            // on. Other commands only need the mode to match.
                                            // A set ervFlag accepts any state.
                                            ncr_buzzer_correct = device.ctlMode == pendingCommand &&
                                                    device.fanSpeed == pendingArg2 &&
                                                    device.lightOn == (pendingArg1 == 1);
                                        } else {
                                            ncr_buzzer_correct = device.ctlMode == pendingCommand;
                                        }
                                    } else {
                                        ncr_buzzer_correct = true;
                                    }
                                    if(ncr_buzzer_correct) {
                                        hideConnectDialog();
                                    }
                                } else {
                                    hideConnectDialog();
                                }
                            }
                        }, 2000);
                        // Records that a status has arrived since the send, which lets
                        // sendTimeoutRunnable hide the dialog instead of falling back to the
                        // connecting text.
                        if (replyReceived) {
                            pendingCommand2 = true;
                        }
                        Log.e(TAG, "Parse Schedule data:true");

                        boolean showSchedule = false;
                        boolean showTimer = false;
                        // While connecting, the status parse decides both flags. Once connected,
                        // only the schedule flag can be set, and the timer branch below is
                        // skipped. For example, firmware 526 with wifi 270 sets it, while firmware
                        // 525 sets it only for the lite model.
                        if (state == ControlState.BLE_CONNECTING) {
                            showSchedule = device.parseMqttErvStatus(payload);
                            showTimer = showSchedule;
                        } else {
                            if((device.firmwareVersion >= 526 && device.wifiVersion >= 270) || device.isLiteWifi()) {
                                showSchedule = true;
                            }
                        }
                        if(showSchedule) {
                            // A status for this device means polling is live, so
                            // setState(BLE_CONNECTING) will not reopen the dialog until the next
                            // poll clears this flag.
                            pendingLoop = true;
                            if(mainHandler!=null) {
                                mainHandler.removeCallbacks(refreshRunnable);
                                mainHandler.postDelayed(refreshRunnable, 12000);
                            }
                            if(showTimer) {
                                // Hide the dialog only once the device reports the requested mode
                                if(replyReceived) {
                                    pendingCommand2 = true;
                                    // Example: tapping mid stores command 1, arg1 1 and arg2 2, so
                                    // the dialog closes once the device reports ctlMode 1,
                                    // fanSpeed 2 and lightOn true. Tapping turbo stores command 0
                                    // and needs only ctlMode 0.
                                    boolean ncr_buzzer_correct = false;
                                    if(!device.ervFlag){
                                        if(pendingCommand == 1) {
                                            ncr_buzzer_correct = device.ctlMode == pendingCommand &&
                                                    device.fanSpeed == pendingArg2 &&
                                                    device.lightOn == (pendingArg1 == 1);
                                        } else {
                                            ncr_buzzer_correct = device.ctlMode == pendingCommand;
                                        }
                                    } else {
                                        ncr_buzzer_correct = true;
                                    }
                                    if(ncr_buzzer_correct) {
                                        hideConnectDialog();
                                    }
                                } else {
                                    hideConnectDialog();
                                }
                            }
                            // Refreshes the activity's tabs, version check and mode label, then
                            // rebuilds this screen's views on the UI thread.
                            if(listener!=null && showTimer) {
                                DeviceActivity deviceActivity = ((DeviceStateListener)listener).activity;
                                deviceActivity.updateTabsVisibility();
                                DeviceActivity.checkVersion(((DeviceStateListener)listener).activity);
                                ((DeviceStateListener)listener).activity.updateModeLabel();
                                synchronized (AppController.this) {
                                    activity.runOnUiThread(new RefreshViewsTask(AppController.this));
                                }
                            }
                        }
                    } else {
                        // A payload for another device is only logged; the dialog and the poll are
                        // left as they are.
                        Log.e(TAG, "@@T Hide dialog with different device! " + d.serialNumber);
                    }
                }
            }



        };

    /**
     * Locks on the connection object itself. The fragment lock is taken only around activation and
     * the poll.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (this) {
                // This is called when the connection with the service has been
                // established; the binder is cast to its concrete class to get
                // the service object.
                mqttService = ((MqttService.LocalBinder) service).getService();
                // Kept in the static field as well, so onResume can reach the service before a new
                // binding completes.
                sService= mqttService;
                // The service's device list is cleared before this fragment's device is activated
                // on it.
                mqttService.removeAllDevices();
                // With no device yet, neither activation nor the poll starts here.
                if (device != null){
                    synchronized (AppController.this) {
                        mqttService.activateErvDevice(device);
                        mainHandler.removeCallbacks(refreshRunnable);
                        mainHandler.postDelayed(refreshRunnable, 12000);
                    }
                }
                mqttService.addListener(deviceCallback);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            synchronized (this) {
                // Only the instance field is cleared; sService keeps the old reference.
                mqttService = null;
            }
        }
    };

    /**
     * Starts as NONE and is set to BLE_CONNECTING each time the view is created.
     */
    public ControlState state = ControlState.NONE;

    /**
     * Public no-argument form, which the platform needs to re-create a fragment. activity stays
     * null until onAttach.
     */
    public AppController() {
        mainHandler = new Handler(Looper.getMainLooper());
        delayHandler = new Handler(Looper.getMainLooper());
    }
    public AppController(Activity activity) {
        this.activity=activity;
        mainHandler = new Handler(Looper.getMainLooper());
        delayHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * Countdown last requested by a timer tap, in the unit of device.countdownMinutes. It is -1
     * before any tap and 0 after a cancel; updateTimerDisplay and TimerCallback compare it with
     * the device's count.
     */
    public int timerSeconds = -1;
    /**
     * Main-looper handler for delayed tasks tied to payloads and timer taps. onErvDataReceived
     * clears it wholesale, but that does not touch mainHandler's tasks.
     */
    public Handler delayHandler;
    /**
     * Cancels the countdown by requesting zero. It shows the block overlay, arms a 10 s
     * ConnectTimeoutTask and stores 0, so the overlay drops once the device reports no countdown.
     */
    public View.OnClickListener cancelTimerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mqttService == null) {
                return;
            }
            // Taps within 1 s of the last timer tap, on either timer listener, are ignored.
            if(System.currentTimeMillis() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            blockLayout.setVisibility(View.VISIBLE);
            delayHandler.postDelayed(new ConnectTimeoutTask(AppController.this), 10000);
            mqttService.setErvDeviceSilently(device);
            timerSeconds = 0;
            mqttService.sendTimerStart(device, 0);
        }
    };
    /**
     * Shared by both timer listeners, so a tap on one also blocks the other for 1 s.
     */
    public long lastClickTime = 0;
    /**
     * Starts a countdown of the tapped hour button's length. It locks on the listener object, not
     * on the fragment.
     */
    public View.OnClickListener timerSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            synchronized (this) {
                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    return;
                }
                if (mqttService == null) {
                    return;
                }
                // A select row that is not clickable rejects taps even while it is visible.
                if (!timerSelectLayout.isClickable()) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // The overlay stays up until updateTimerDisplay sees the device report the
                // requested count, or is called with delaySync.
                blockLayout.setVisibility(View.VISIBLE);
                delayHandler.postDelayed(new ConnectTimeoutTask(AppController.this), 10000);
                mqttService.setErvDeviceSilently(device);
                // The view tag holds whole hours and is sent and kept as minutes, the unit the
                // device reports; for example, tag "4" becomes 240. A non-numeric tag throws
                // NumberFormatException.
                timerSeconds = Integer.parseInt(view.getTag().toString()) * 60;
                mqttService.sendTimerStart(device, 60 * Integer.parseInt(view.getTag().toString()));
            }
        }
    };
    /**
     * True while a command sent through the service awaits confirmation. setSendingCommand sets it
     * and both dialog methods clear it.
     */
    public boolean replyReceived = false;
    /**
     * Set when a status payload arrives after the send, telling sendTimeoutRunnable that the
     * device has answered.
     */
    public boolean pendingCommand2 = false;
    /**
     * Mode of the command awaiting confirmation; -1 before the first send.
     */
    public int pendingCommand = -1;
    /**
     * Power flag and speed for mode 1, stored as unsigned values. They are -1 for every other
     * mode, and the confirmation check does not read them then.
     */
    public int pendingArg1 = -1, pendingArg2 = -1;
    /**
     * Runs 4 s after a command is sent through the service. If the command is still unconfirmed,
     * it hides the dialog when a status has arrived meanwhile, or reopens the connecting dialog
     * while still connecting.
     */
    public Runnable sendTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (AppController.this) {
                if(replyReceived) {
                    if(pendingCommand2) {
                        hideConnectDialog();
                    } else {
                        if(state == ControlState.BLE_CONNECTING) {
                            showConnectDialog();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment built with the no-argument constructor gets its activity here.
        if(activity==null)
            activity=getActivity();
        if(mainHandler==null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.erv_control_fragment, container, false);

        timerLayout = (RelativeLayout) view.findViewById(R.id.rlTimer);
        ervTimerLayout = (RelativeLayout) view.findViewById(R.id.rlErvTimer);
        timerLifeText = (TextView) view.findViewById(R.id.timer_life_text);
        timerLifeValue = (TextView) view.findViewById(R.id.timer_life_value);
        timerSelectLayout = (LinearLayoutCompat) view.findViewById(R.id.llTimerSelect);
        timerCancelText = (TextView) view.findViewById(R.id.tvTimerCancel);
        blockLayout = (RelativeLayout) view.findViewById(R.id.rlBlock);
        ervBlockLayout = (RelativeLayout) view.findViewById(R.id.rlErvBlock);
        // The five hour buttons share one listener, which reads the hour count from each button's
        // tag.
        int[] textId = new int[] {R.id.tvHour1, R.id.tvHour2, R.id.tvHour4, R.id.tvHour8, R.id.tvHour12};
        for(int id : textId) {
            TextView tv = (TextView) view.findViewById(id);
            tv.setOnClickListener(timerSelectListener);
        }
        timerCancelText.setOnClickListener(cancelTimerListener);
        // Shows the idle or counting timer layout only if a device is already set; otherwise
        // nothing changes here.
        updateTimerDisplay(false);
        ervTimerLayout.setOnClickListener(EmptyClickListener.INSTANCE);

        settingIcon = (ImageView) view.findViewById(R.id.setting_icon);
        // Leaves the control screen for the threshold tab. It cancels the activity's polls and
        // removes this fragment, then restarts the status poll at once unless the activity is
        // paused.
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                if (listener != null) {
                    DeviceActivity deviceActivity = ((DeviceStateListener) listener).activity;
                    deviceActivity.cancelPendingPolls();
                    deviceActivity.removeErvFragment();
                    synchronized (deviceActivity) {
                        deviceActivity.showErvThresholdTab(false);
                    }
                    if (!deviceActivity.paused)
                        deviceActivity.handler.postDelayed(deviceActivity.statusPollRunnable, 0);
                }
            }
        });
        scheduleIcon = (ImageView) view.findViewById(R.id.iv_schedule);
        // Only the visibility call depends on this condition; the click listener below is set in
        // every case.
        if(this.device == null || !this.device.isLiteWifi())
            scheduleIcon.setVisibility(View.GONE);
            scheduleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                        DeviceActivity.instance.ensureBluetooth();
                        return;
                    }
                    if (listener != null) {
                        DeviceActivity deviceActivity = ((DeviceStateListener) listener).activity;
                        deviceActivity.cancelPendingPolls();
                        deviceActivity.removeErvFragment();
                        deviceActivity.showErvThresholdTab(true);
                        if (!deviceActivity.paused)
                            deviceActivity.handler.postDelayed(deviceActivity.statusPollRunnable, 0);
                    }
                }
            });
        // When the activity holds its own device, that device decides the schedule icon's
        // visibility, overriding the check above.
        if(DeviceActivity.instance != null) {
            SensorDevice sensorDevice = DeviceActivity.instance.device;
            if(sensorDevice!=null) {
                scheduleIcon.setVisibility(sensorDevice.isLiteWifi()?View.VISIBLE:View.GONE);
            }
        }

        warningText = (TextView) view.findViewById(R.id.erv_warning);
        warningText.setVisibility(View.GONE);


        // Each card is wired in the index order used by setSpeedIconState and the view arrays.
        turboBackground = (ImageView) view.findViewById(R.id.turbo_background);
        turboBackground.setOnClickListener(speedClickListener);
        maskViews[0] = view.findViewById(R.id.turbo_mask);
        iconViews[0] = (ImageView)view.findViewById(R.id.erv_turbo_icon);
        titleViews[0] = (TextView)view.findViewById(R.id.erv_turbo_title);
        textViews[0] = (TextView)view.findViewById(R.id.erv_turbo_text);
        iconViews2[0] = turboBackground;
        smartBackground = (ImageView) view.findViewById(R.id.smart_background);
        smartBackground.setOnClickListener(speedClickListener);
        maskViews[1] = view.findViewById(R.id.smart_mask);
        iconViews[1] = (ImageView)view.findViewById(R.id.erv_smart_icon);
        titleViews[1] = (TextView)view.findViewById(R.id.erv_smart_title);
        textViews[1] = (TextView)view.findViewById(R.id.erv_smart_text);
        iconViews2[1] = smartBackground;
        highBackground = (ImageView) view.findViewById(R.id.hi_background);
        highBackground.setOnClickListener(speedClickListener);
        maskViews[2] = view.findViewById(R.id.hi_speed_mask);
        iconViews[2] = (ImageView)view.findViewById(R.id.erv_hi_speed);
        titleViews[2] = (TextView)view.findViewById(R.id.erv_hi_speed_text);
        textViews[2] = null;
        iconViews2[2] = highBackground;
        midBackground = (ImageView) view.findViewById(R.id.mid_background);
        midBackground.setOnClickListener(speedClickListener);
        maskViews[3] = view.findViewById(R.id.mid_speed_mask);
        iconViews[3] = (ImageView)view.findViewById(R.id.erv_mid_speed);
        titleViews[3] = (TextView)view.findViewById(R.id.erv_mid_speed_text);
        textViews[3] = null;
        iconViews2[3] = midBackground;
        lowBackground = (ImageView) view.findViewById(R.id.low_background);
        lowBackground.setOnClickListener(speedClickListener);
        maskViews[4] = view.findViewById(R.id.low_speed_mask);
        iconViews[4] = (ImageView)view.findViewById(R.id.erv_low_speed);
        titleViews[4] = (TextView)view.findViewById(R.id.erv_low_speed_text);
        textViews[4] = null;
        iconViews2[4] = lowBackground;
        offBackground = (ImageView) view.findViewById(R.id.off_background);
        offBackground.setOnClickListener(speedClickListener);
        maskViews[5] = view.findViewById(R.id.off_mask);
        iconViews[5] = null;
        titleViews[5] = (TextView)view.findViewById(R.id.erv_power_off);
        textViews[5] = null;
        iconViews2[5] = offBackground;

        dialogView = (View) view.findViewById(R.id.dialog);
        // Made clickable so taps on the dialog are consumed instead of reaching the cards behind
        // it.
        dialogView.setClickable(true);
        dialogText = (TextView) view.findViewById(R.id.dialog_text);

        // Every new view starts in BLE_CONNECTING, so commands go through the service until a
        // status update moves the state to START.
        state = ControlState.BLE_CONNECTING;

        errorView = (View) view.findViewById(R.id.erv_error);
        errorView.setVisibility(View.GONE);

        errorCodeView = (View) view.findViewById(R.id.erv_error_code);
        // Opens ErvErrorFragment in the same container, re-showing it if it is already current. It
        // then sets the activity's device on it and puts it into BLE_CONNECTING.
        errorCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    DeviceActivity deviceActivity = ((DeviceStateListener)listener).activity;
                    deviceActivity.cancelPendingPolls();
                    deviceActivity.removeErvFragment();
                    synchronized (deviceActivity) {
                        if (deviceActivity.ervErrorFragment == null) {
                            deviceActivity.ervErrorFragment = new ErvErrorFragment(deviceActivity);
                        }
                        if (deviceActivity.ervErrorFragment != null) {
                            FragmentManager fragmentManager = deviceActivity.getSupportFragmentManager();
                            FragmentTransaction transaction;
                            if (deviceActivity.ervErrorFragment == deviceActivity.currentFragment) {
                                transaction = fragmentManager.beginTransaction();
                                transaction.show(deviceActivity.ervErrorFragment);
                            } else {
                                transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.fragment_container, deviceActivity.ervErrorFragment, "ERV_ERROR");
                            }
                            transaction.commit();
                            ErvErrorFragment fragment = deviceActivity.ervErrorFragment;
                            deviceActivity.currentFragment = fragment;
                            fragment.setModel(deviceActivity.device);
                            deviceActivity.ervErrorFragment.setState(ErvErrorFragment.State.BLE_CONNECTING);
                        }
                        deviceActivity.updateTabsVisibility();
                    }
                    if(!deviceActivity.paused)
                        deviceActivity.handler.postDelayed(deviceActivity.statusPollRunnable, 0);
                }
            }
        });


        filterView = (View) view.findViewById(R.id.erv_filter);

        filterErrorIcon = (View) view.findViewById(R.id.filter_error_icon);
        filterLifeText = (TextView) view.findViewById(R.id.filter_life_value);
        filterLifeText.setOnClickListener(new FilterClickListener(this));

        defaultSpeed = 3;

        // Binds only when no service is held; onServiceConnected then activates the device and
        // starts the poll.
        synchronized (this) {
            pendingLoop = false;
            if (mqttService == null) {
                Intent bindServiceIntent = new Intent(activity, MqttService.class);
                activity.bindService(bindServiceIntent, serviceConnection, activity.BIND_AUTO_CREATE);
            }
        }


        // Reset before the first dialog, so no earlier command is treated as awaiting a reply.
        pendingLoop = false;
        replyReceived = false;
        showConnectDialog();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Only the reply timeout is removed here. The poll stops on its own once onPause has
        // cleared mqttService.
        if(mainHandler!=null) {
            mainHandler.removeCallbacks(waitRspTimeout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG,"@@E OnPause and unbind ");

        try {
            MqttService service;
            // The reference is swapped out under the lock, so handlers that run after this see
            // null.
            synchronized (AppController.this) {
                service = mqttService;
                mqttService = null;
            }
            // The service calls its listeners holding its own lock, and this fragment's listener
            // takes this fragment's lock: the listener is removed outside it, or the two deadlock.
            if (service != null) {
                service.removeListener(deviceCallback);
                service.releaseErvDevice(device);
            }
            // unbindService throws IllegalArgumentException when the connection is not bound; the
            // catch below absorbs it.
            if (activity != null)
                activity.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e(TAG, "Call Destory First");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "@@E OnResume");
        // Re-registers through the last known service right away, before the new binding below
        // completes.
        if(sService != null) {
            sService.addListener(deviceCallback);
            sService.activateErvDevice(device);
        }

        synchronized (this) {
            pendingLoop = false;
            // onPause leaves this null, so a resume after a pause binds again.
            if (mqttService == null) {
                Log.e("@@E", "Recreate mqtt serivce at on resume");
                Intent bindServiceIntent = new Intent(activity, MqttService.class);
                activity.bindService(bindServiceIntent, serviceConnection, activity.BIND_AUTO_CREATE);
            } else {
                Log.e("@@E", "Recreate mqtt serivce already exist");
            }
        }

    }

    /**
     * Sends a control request along one of two paths, chosen by the state. The arguments are kept
     * unsigned so the confirmation check can compare them with device values.
     */
    public final void sendCommand(int command, byte arg1, byte arg2) {
        synchronized (this) {
            Log.e(TAG, "@@E Send ERV Command" + command + "," + arg1 + "," + arg2);
            if (state == ControlState.BLE_CONNECTING || state == ControlState.NONE) {
                // Not connected yet: send the command through the MQTT service
                if (mqttService != null) {
                    pendingCommand = command;
                    // Masking with 0xFF makes the bytes unsigned; for example, (byte)0xC8 becomes
                    // 200 rather than -56.
                    pendingArg1 = arg1 & 0xFF;
                    pendingArg2 = arg2 & 0xFF;
                    // Only mode 1 carries power and speed; every other mode sends -1 for both.
                    if (command != 1) {
                        pendingArg1 = -1;
                        pendingArg2 = -1;
                    }
                    pendingCommand2 = false;
                    pendingRequestId = mqttService.sendErvControl(device, command, pendingArg1, pendingArg2);
                    // With no request id, no dialog is shown and nothing waits for a reply.
                    if (pendingRequestId != MqttService.noResult) {
                        setSendingCommand(true);
                    }

                }
            } else {
                // Once connected, the request goes to the listener instead. The dialog shows
                // without the 4 s timeout, and waitRspTimeout is armed for 5 s.
                state = ControlState.SEND_REQ;
                setSendingCommand(false);
                mainHandler.removeCallbacks(waitRspTimeout);
                mainHandler.postDelayed(waitRspTimeout, 5000);
                if (listener != null)
                    ((DeviceStateListener)listener).onStatus(command, arg1, arg2);
            }
        }
    }
    public TextView warningText;

    /**
     * This does nothing while Bluetooth, permission or location is missing. It always drops the outstanding
     * request id and cancels the send timeout before showing the dialog.
     */
    public final void showConnectDialog() {
        synchronized (this) {
            if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                Log.i(TAG, "Do not loop dialog in show connect dialog");
                return;
            }
            pendingRequestId = MqttService.noResult;
            replyReceived = false;
            mainHandler.removeCallbacks(sendTimeoutRunnable);
            if (dialogView != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogText != null) {
                            // Example: firmware 526 with wifi 270 gets the plain connecting text.
                            // Firmware 525 or wifi 269 also gets a second line from
                            // go_close_to_device.
                            boolean isNewFwAndwifi = device != null && device.firmwareVersion >= 526 && device.wifiVersion >= 270;
                            dialogText.setText(isNewFwAndwifi? activity.getString(R.string.connecting_ellipsis) :
                                    activity.getString(R.string.connecting_ellipsis)+"\n"+ CommonUtils.getStringRes(R.string.go_close_to_device));
                        }
                        dialogView.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
    }
    /**
     * Switches the dialog to the sending text. The argument becomes replyReceived, and true also
     * arms sendTimeoutRunnable for 4 s.
     */
    public final void setSendingCommand(boolean checkTimeout) {
        synchronized (AppController.this) {
            replyReceived = checkTimeout;
            if(checkTimeout) {
                mainHandler.removeCallbacks(sendTimeoutRunnable);
                mainHandler.postDelayed(sendTimeoutRunnable, 4000);
            }
            if(dialogView!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogText != null) {
                            dialogText.setText(activity.getString(R.string.sending));
                        }
                        dialogView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
    /**
     * Ends any wait for a reply as well as hiding the dialog. Replies with the old request id are
     * ignored afterwards, and the pending send timeout is cancelled.
     */
    public final void hideConnectDialog() {
        synchronized (this) {
            pendingRequestId = MqttService.noResult;
            replyReceived = false;
            mainHandler.removeCallbacks(sendTimeoutRunnable);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Swaps the controlled device and reopens the connecting dialog. It neither activates the
     * device on the service nor starts the poll.
     */
    public void setDevice(SensorDevice device) {
        synchronized (AppController.this) {
            this.device = device;
            pendingLoop = false;
            if (this.device != null) {

                showConnectDialog();
            }
        }
    }

    /**
     * Transitions are dropped when the state is unchanged or Bluetooth, permission or location is missing.
     * WAIT_STATUS is accepted from WAIT_RSP or SEND_REQ, WAIT_RSP only from SEND_REQ, and START
     * only from NONE or BLE_CONNECTING. BLE_CONNECTING is always accepted.
     */
    public void setState(ControlState newState, boolean checkWrongState) {
        synchronized (AppController.this) {
            if (state == newState)
                return;
            if(DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady())
                return;
            switch (newState) {
                // Asks the activity for a status now; removing the poll first keeps only one
                // pending.
                case WAIT_STATUS: {
                    if (state == ControlState.WAIT_RSP || state == ControlState.SEND_REQ) {
                        state = ControlState.WAIT_STATUS;
                        if (listener != null) {
                            DeviceActivity deviceActivity = ((DeviceStateListener)listener).activity;
                            deviceActivity.handler.removeCallbacks(deviceActivity.statusPollRunnable);
                            deviceActivity.handler.postDelayed(deviceActivity.statusPollRunnable, 0);
                        }
                    }
                }
                break;
                case WAIT_RSP: {
                    if (state == ControlState.SEND_REQ) {
                        state = newState;
                        Log.d(TAG, "WAIT_RSP");
                    } else {
                        Log.e(TAG, "!! wrong status, current:" + state + " new_status:" + newState);
                    }
                }
                break;
                // The reply timeout is dropped, and the dialog reopens unless live data has set
                // pendingLoop.
                case BLE_CONNECTING: {
                    mainHandler.removeCallbacks(waitRspTimeout);
                    state = newState;
                    if (!pendingLoop)
                        showConnectDialog();
                }
                break;
                case START: {
                    if (state == ControlState.NONE || state == ControlState.BLE_CONNECTING) {
                        state = newState;
                    } else {
                        Log.e(TAG, "!! wrong status, current:" + state + " new_status:" + newState);
                    }
                }
                break;
                // Confirms a command. From SEND_REQ or WAIT_STATUS, the state returns to START
                // with the dialog hidden; an immediate poll follows only from SEND_REQ, since
                // WAIT_STATUS already asked for one. From BLE_CONNECTING, the state moves to START
                // with the dialog hidden.
                case STATUS_UPDATE: {
                    if (state == ControlState.SEND_REQ || state == ControlState.WAIT_STATUS) {
                        mainHandler.removeCallbacks(waitRspTimeout);
                        ControlState oldState = state;
                        state = ControlState.START;
                        hideConnectDialog();
                        ControlListener tmpListener = listener;
                        if (tmpListener != null && oldState != ControlState.WAIT_STATUS) {
                            DeviceActivity deviceActivity = ((DeviceStateListener)tmpListener).activity;
                            deviceActivity.handler.removeCallbacks(deviceActivity.statusPollRunnable);
                            deviceActivity.handler.postDelayed(deviceActivity.statusPollRunnable, 0);
                        }

                    } else if (state == ControlState.BLE_CONNECTING) {
                        state = ControlState.START;
                        hideConnectDialog();

                    }
                    // The views are refreshed on every STATUS_UPDATE that passes the checks at the
                    // top, even when no transition happened.
                    synchronized (AppController.this) {
                        activity.runOnUiThread(new RefreshViewsTask(AppController.this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the device's countdown as hours and minutes; for example, 125 becomes 02:05. A count
     * of 0 shows --:-- with the hour buttons in place of the cancel link. It sets view properties,
     * so it must run on the UI thread.
     */
    public void updateTimerDisplay(boolean delaySync) {
        if(device!=null) {

            int data = device.countdownMinutes;
            boolean isCounting = true;
            if (data == 0) {
                timerLifeValue.setText("--:--");
                isCounting = false;
            } else {
                int hour = data / 60;
                int minute = data % 60;
                timerLifeValue.setText(String.format("%02d:%02d", hour, minute));
            }

            // The block overlay lifts when the device reports the requested count, or
            // unconditionally when delaySync is set.
            if(timerSeconds == device.countdownMinutes)
                blockLayout.setVisibility(View.GONE);
            if(delaySync)
                blockLayout.setVisibility(View.GONE);
            timerSelectLayout.setVisibility(isCounting? View.GONE: View.VISIBLE);
            timerCancelText.setVisibility(isCounting? View.VISIBLE: View.GONE);
            timerLifeValue.setVisibility(isCounting? View.VISIBLE: View.GONE);
            timerLifeText.setVisibility(isCounting? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Checks a timer command once its wait is over: when the device reports the countdown that was
     * asked for, the display is refreshed with the block overlay forced off (ShowOuterRunnable);
     * otherwise it is only refreshed (HideOuterRunnable). Both run on the UI thread.
     */
    public class TimerCallback implements Runnable {
        /**
         * Gives holders of this callback a reference to the enclosing fragment; run passes the
         * callback itself to both runnables.
         */
        public final AppController outer = AppController.this;

        @Override
        public void run() {
            // Compared under the fragment lock, the same lock status payloads are handled under.
            synchronized (AppController.this) {
                if (activity == null || device == null) {
                    return;
                }
                if (device.countdownMinutes == timerSeconds) {
                    activity.runOnUiThread(new ShowOuterRunnable(this));
                } else {
                    activity.runOnUiThread(new HideOuterRunnable(this));
                }
            }
        }
    }
}
