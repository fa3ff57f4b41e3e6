/*
 * Shows an ERV device's threshold spinners, its list of up to four fan schedules and a
 * filter-lifespan toggle, and sends changes to the device. Threshold changes run through the
 * shared `status` state machine: a spinner choice counts only in START, goes out through
 * DeviceActivity.sendErvThresholdRequest, and is guarded by the 5 second `mSetRunnable` timeout
 * until updateStatus receives a response or TIMEOUT. Schedule rows come from
 * `device.scheduleList`; in MQTT mode each edit, toggle or delete sends the list through
 * AppController.sService, and updates arrive through `mqttListener` and the `updateReceiver`
 * broadcast. `setDevice` and `useMqtt` must be set before onCreateView runs, because that method
 * returns no view without a device and wires the MQTT parts only when the flag is on.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.device.list.StringSpinnerAdapter;
import app.ble.scan.SensorDevice;
import app.ble.scan.UnoSchedule;
import app.device.settings.AddScheduleFragment;
import app.device.settings.CommandPacket;
import app.swipe.SwipeItemCallback;
import app.swipe.SwipeActions;
import app.swipe.SwipeState;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ErvThresholdFragment extends Fragment {
    public static final String TAG = ErvThresholdFragment.class.getName();

    /**
     * Declares no methods; every use casts `callback` to DeviceActivityHandler to reach its
     * activity and that activity's handler, so an assigned callback of any other type throws
     * ClassCastException at the first set request or response.
     */
    public interface ThresholdCallback {
    }

    /**
     * Carries the fragment to the add-schedule confirm runnables (SaveScheduleRunnable,
     * ScheduleApplyRunnable).
     */
    public static class SaveClickListener {
        public final ErvThresholdFragment fragment;

        public SaveClickListener(ErvThresholdFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * The fragment's MQTT listener; owner is the fragment whose screen it updates.
     */
    public abstract class Listener implements MqttService.DeviceListener {
        public final ErvThresholdFragment owner = ErvThresholdFragment.this;
    }

    // CO2 threshold options in ppm
    public static final int[] CO2_THRESHOLDS = new int[] {600, 800, 1000, 1200, 1400};
    // PM2.5 threshold options in μg/m3
    public static final int[] PM2P5_THRESHOLDS = new int[] {21, 28, 35, 42, 49};
    // PM10 threshold options in μg/m3
    public static final int[] PM10_THRESHOLDS = new int[] {45, 60, 75, 90, 105};
    // Max speed options
    public static final int[] MAX_SPEEDS = new int[] {1, 2, 3};

    /**
     * Set by the one-argument constructor or, when still null, by onAttach from getActivity();
     * used for runOnUiThread and for building dialogs.
     */
    public FragmentActivity activity;
    /**
     * Assigned only through setDevice in this class; onCreateView returns null while it is null,
     * and the schedule adapter shows zero rows.
     */
    public SensorDevice device;
    /**
     * Overlay over the threshold spinners while connecting or sending; it is made clickable in
     * onCreateView so it takes taps itself rather than passing them to the spinners beneath.
     */
    public View dialogView;
    public TextView dialogText;
    public Spinner co2Spinner;
    public Spinner pm2p5Spinner;
    public Spinner pm10Spinner;
    public Spinner maxSpeedSpinner;

    /**
     * Visible only in MQTT mode; holds the schedule list and its add and timer buttons.
     */
    public RelativeLayout scheduleLayout;
    public RecyclerView scheduleList;
    public ScheduleAdapter scheduleAdapter;
    public ImageView addScheduleButton;
    public ImageView timerButton;
    /**
     * Overlay over the schedule area, shown while a change is being sent or when MQTT is not
     * connected, and hidden once an update or reply arrives.
     */
    public RelativeLayout blockLayout;
    public TextView titleText;
    public LinearLayout filterGroup;
    public Button toggleFilterButton;
    public TextView filterStateText;
    /**
     * Seeds the next add-schedule dialog once and is then cleared, so later adds start from the
     * dialog's own default.
     */
    public UnoSchedule pendingSchedule = null;

    /**
     * Holds at most one success or fail dialog; before a new one is shown, the old one is
     * dismissed with its dismiss listener removed, so that dismissal cannot reset `status`.
     */
    public AlertDialog alertDialog;
    /**
     * Set by updateReceiver; the 5 second no-connection check shows its dialog only while this is
     * still false.
     */
    public boolean scheduleUpdated = false;
    /**
     * Assigned when onCreateView posts it, so updateReceiver can remove that exact runnable from
     * the handler.
     */
    private Runnable noConnectionCheck;

    /**
     * Registered for the "NOTI_UPDATE_SCHEDULE" action only in MQTT mode, and unregistered in
     * onDestroy; a receiver registered without a handler runs onReceive on the main thread, so
     * touching the adapter and views here is allowed.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marking the update cancels the 5 second no-connection check posted in onCreateView,
            // which would otherwise show its dialog.
            scheduleUpdated = true;
            Log.e(TAG, "Updated!!");
            handler.removeCallbacks(noConnectionCheck);
            scheduleAdapter.notifyDataSetChanged();
            blockLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the schedule overlay whenever schedules cannot be changed: in BLE-only mode it is
     * always shown; in MQTT mode it is hidden and the rows are redrawn only while the service
     * exists and reports a connection, and otherwise it shows the no-connection message.
     */
    public void updateBlockVisibility() {
        if (!useMqtt) {
            blockLayout.setVisibility(View.VISIBLE);
        } else {
            // A static field that can be null before the service starts, so it is null-checked
            // before isConnected().
            MqttService service = AppController.sService;
            if (service != null && service.isConnected()) {
                blockLayout.setVisibility(View.GONE);
                scheduleAdapter.notifyDataSetChanged();
            } else {
                blockLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.no_http_connection_message);
                // Moves the overlay last in its parent's child order so it draws above the
                // schedule list.
                blockLayout.bringToFront();
            }
        }
    }

    /**
     * Builds and wires the whole screen; requires `device`, `activity` (through onAttach or the
     * constructor) and `useMqtt` to be set first, and in MQTT mode also needs
     * AppController.sService to be non-null, because it is called without a null check at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        if (device == null) return null;
        View view = inflater.inflate(R.layout.erv_threshold_fragment, container, false);
        // Drops any dialog reference left from an earlier view of this fragment.
        alertDialog = null;

        filterGroup = view.findViewById(R.id.filter_group);
        toggleFilterButton = view.findViewById(R.id.btnToggleFilter);
        filterStateText = view.findViewById(R.id.tvFilterState);
        blockLayout = view.findViewById(R.id.rlBlock);
        titleText = view.findViewById(R.id.tvTitle);
        scheduleLayout = view.findViewById(R.id.rlScheduleLayout);
        scheduleLayout.setVisibility(useMqtt ? View.VISIBLE : View.GONE);
        scheduleList = view.findViewById(R.id.lvSchedule);
        scheduleAdapter = new ScheduleAdapter();
        scheduleList.setAdapter(scheduleAdapter);

        // Positions passed to these callbacks index `device.scheduleList` directly, matching the
        // adapter's row order.
        SwipeItemCallback swipeActionCallback = new SwipeItemCallback(new SwipeActions() {
            // The left button edits the swiped schedule and the right one deletes it; both need
            // the MQTT service, like a tap on the row.
            @Override
            public void onLeftClicked(int position) {
                MqttService service = AppController.sService;
                if (service != null && service.isConnected()) {
                    editSchedule(position);
                } else {
                    showConnecting();
                }
            }

            @Override
            public void onRightClicked(int position) {
                MqttService service = AppController.sService;
                if (service != null && service.isConnected()) {
                    // The entry is removed before sending, so the list sent to the service no
                    // longer contains it; showSendingState covers the list and starts the 5 second
                    // fail timer.
                    device.scheduleList.remove(position);
                    showSendingState();
                    service.setErvDeviceSilently(device);
                    service.sendErvSchedule(device);
                } else {
                    showConnecting();
                }
            }
        });
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeActionCallback);
        itemTouchHelper.attachToRecyclerView(scheduleList);

        // Draws the swipe buttons over the row that is being swiped: a 240 px blue EDIT block at
        // the row's left edge and a red delete block inset 30 px from the right, top and bottom
        // edges. For a row with left 0, right 1080, top 100 and bottom 300, EDIT spans
        // (0,100)-(240,300) and delete spans (840,130)-(1050,270).
        scheduleList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDrawOver(@NonNull Canvas c,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
                RecyclerView.ViewHolder vh = swipeActionCallback.selectedViewHolder;
                if (vh != null) {
                    View itemView = vh.itemView;
                    // A new Paint is made on every draw pass while a row is selected; both blocks
                    // share it, and only the colour is changed between them.
                    Paint paint = new Paint();

                    float editLeft = itemView.getLeft();
                    float editRight = itemView.getLeft() + 240;
                    RectF rect = new RectF(editLeft, itemView.getTop(), editRight, itemView.getBottom());
                    paint.setColor(Color.BLUE);
                    c.drawRoundRect(rect, 16, 16,  paint);
                    swipeActionCallback.drawLabel("EDIT", c, rect, paint);

                    float deleteLeft = itemView.getRight() - 240;
                    float deleteRight = itemView.getRight() - 30;
                    float deleteTop = itemView.getTop() + 30;
                    float deleteBottom = itemView.getBottom() - 30;
                    RectF rect1 = new RectF(deleteLeft, deleteTop, deleteRight, deleteBottom);
                    // Reads the colour through the static DeviceActivity.instance rather than this
                    // fragment's context, so that instance must exist whenever a row is swiped.
                    paint.setColor(DeviceActivity.instance.getColor(R.color.filter_usage_red));
                    c.drawRoundRect(rect1, 16, 16,  paint);
                    swipeActionCallback.drawLabel(CommonUtils.getStringRes(R.string.delete), c, rect1, paint);

                    // Cleared on each draw and then set to the rectangle of the side whose swipe
                    // state is visible; with neither side visible it stays null.
                    swipeActionCallback.buttonRect = null;
                    if (swipeActionCallback.swipeState == SwipeState.LEFT_VISIBLE) {
                        swipeActionCallback.buttonRect = rect;
                    } else if (swipeActionCallback.swipeState == SwipeState.RIGHT_VISIBLE) {
                        swipeActionCallback.buttonRect = rect1;
                    }
                }
            }
        });

        // In MQTT mode this opens the add-schedule dialog unless four schedules already exist; for
        // example, with four entries only the limit message is shown. When there is no connection,
        // it shows the schedule overlay instead of the connecting dialog.
        addScheduleButton = view.findViewById(R.id.ivAddSchedule);
        addScheduleButton.setOnClickListener(v -> {
            MqttService service = AppController.sService;
            if (service != null && service.isConnected()) {
                if (device.scheduleList.size() >= 4) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                    builder.setMessage(R.string.error_schedule_max_size_4)
                            .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, id) -> {});
                    builder.show();
                    return;
                }
                AddScheduleFragment fragment = new AddScheduleFragment();
                fragment.show(getHostActivity().getSupportFragmentManager(), "AddScheduleFragment");
                // Applied after show(), and cleared right away so the same pending schedule never
                // seeds a second dialog.
                if (pendingSchedule != null) {
                    fragment.schedule = pendingSchedule;
                    pendingSchedule = null;
                }
                // Confirming adds the schedule to the device's list and sends the list over MQTT.
                fragment.onConfirm = new SaveScheduleRunnable(new SaveClickListener(this), fragment);
            } else {
                updateBlockVisibility();
            }
        });

        // Same four-schedule limit as the add button, but the dialog is opened through
        // AddScheduleClickListener, and with no connection the connecting overlay is shown
        // instead.
        timerButton = view.findViewById(R.id.ivTimer);
        timerButton.setOnClickListener(v -> {
            MqttService service = AppController.sService;
            if (service != null && service.isConnected()) {
                if (device.scheduleList.size() >= 4) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                    builder.setMessage(R.string.error_schedule_max_size_4)
                            .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, id) -> {});
                    builder.show();
                    return;
                }
                new AddScheduleClickListener(this).onClick(v);
            } else {
                showConnecting();
            }
        });

        dialogView = view.findViewById(R.id.dialog);
        // Makes the overlay consume taps, so the spinners under it cannot be opened while it is
        // visible.
        dialogView.setClickable(true);
        dialogText = (TextView) view.findViewById(R.id.dialog_text);
        co2Spinner = (Spinner) view.findViewById(R.id.co2_spinner);
        pm2p5Spinner = (Spinner) view.findViewById(R.id.pm2p5_spinner);
        pm10Spinner = (Spinner) view.findViewById(R.id.pm10_spinner);
        maxSpeedSpinner = (Spinner) view.findViewById(R.id.maxspeed_spinner);

        // Before the first threshold read has started, the connecting overlay covers the spinners;
        // in any later state it is hidden on the UI thread.
        if (status == ThresholdStatus.NONE || status == ThresholdStatus.BLE_CONNECTING) {
            showConnecting();
        } else {
            activity.runOnUiThread(() -> {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
            });
        }

        // The four spinners below follow the same pattern: the rows are the option values with a
        // unit, "--" is passed as the adapter's prompt, and the first selection is set to the list
        // size, one past the last option. With five CO2 rows that is position 5, which fails the
        // `position < CO2_THRESHOLDS.length` check, so it never sends a request.
        final StringSpinnerAdapter co2Adapter;
        ArrayList<String> co2Strings = new ArrayList<>();
        for (int i = 0; i < CO2_THRESHOLDS.length; i++) {
            String string = String.format("%d", CO2_THRESHOLDS[i]) + " ppm";
            co2Strings.add(string);
        }
        co2Adapter = new StringSpinnerAdapter(activity, co2Strings, "--", null);
        co2Spinner.setAdapter(co2Adapter);
        co2Spinner.setSelection(co2Strings.size());
        co2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1,
                                       int position, long id) {
                // Selections count only in START; while connecting, reading, sending or showing a
                // result, a selection, including one set from code, is just logged.
                if (status != ThresholdStatus.START) {
                    Log.d(TAG, "CO2 onItemSelected: mStatus=" + status);
                    return;
                }
                Log.d(TAG, "CO2 onItemSelected: i=" + position + " l=" + id);
                if (position < CO2_THRESHOLDS.length) {
                    // The prompt text is set to the chosen value, and the set request moves
                    // `status` to SEND_SET_REQ, so later selections are ignored until a result
                    // dialog is dismissed.
                    co2Adapter.updatePrompt(CO2_THRESHOLDS[position] + " ppm");
                    co2Adapter.notifyDataSetChanged();
                    setCo2Threshold(CO2_THRESHOLDS[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final StringSpinnerAdapter pm2P5Adapter;
        ArrayList<String> pm2p5Strings = new ArrayList<>();
        for (int i = 0; i < PM2P5_THRESHOLDS.length; i++) {
            String string = String.format("%d", PM2P5_THRESHOLDS[i]) + " μg/m3";
            pm2p5Strings.add(string);
        }
        pm2P5Adapter = new StringSpinnerAdapter(activity, pm2p5Strings, "--", null);
        pm2p5Spinner.setAdapter(pm2P5Adapter);
        pm2p5Spinner.setSelection(pm2p5Strings.size());
        pm2p5Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1,
                                       int position, long id) {
                // Same START gate as the CO2 spinner; here a position maps into PM2P5_THRESHOLDS.
                if (status != ThresholdStatus.START) {
                    Log.d(TAG, "PM2P5 onItemSelected: mStatus=" + status);
                    return;
                }
                Log.d(TAG, "PM2P5 onItemSelected: i=" + position + " l=" + id);
                if (position < PM2P5_THRESHOLDS.length) {
                    pm2P5Adapter.updatePrompt(PM2P5_THRESHOLDS[position] + " μg/m3");
                    pm2P5Adapter.notifyDataSetChanged();
                    // Goes out with selector byte 4 and the value in the second value slot, and
                    // starts the same 5 second timeout.
                    setPm2p5Threshold(PM2P5_THRESHOLDS[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final StringSpinnerAdapter pm10Adapter;
        ArrayList<String> pm10Strings = new ArrayList<>();
        for (int i = 0; i < PM10_THRESHOLDS.length; i++) {
            String string = String.format("%d", PM10_THRESHOLDS[i]) + " μg/m3";
            pm10Strings.add(string);
        }
        pm10Adapter = new StringSpinnerAdapter(activity, pm10Strings, "--", null);
        pm10Spinner.setAdapter(pm10Adapter);
        pm10Spinner.setSelection(pm10Strings.size());
        pm10Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1,
                                       int position, long id) {
                // Same START gate; a position maps into PM10_THRESHOLDS, and the value is sent
                // with selector byte 2.
                if (status != ThresholdStatus.START) {
                    Log.d(TAG, "PM10 onItemSelected: mStatus=" + status);
                    return;
                }
                Log.d(TAG, "PM10 onItemSelected: i=" + position + " l=" + id);
                if (position < PM10_THRESHOLDS.length) {
                    pm10Adapter.updatePrompt(PM10_THRESHOLDS[position] + " μg/m3");
                    pm10Adapter.notifyDataSetChanged();
                    setPm10Threshold(PM10_THRESHOLDS[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final StringSpinnerAdapter maxSpeedAdapter;
        ArrayList<String> maxSpeedStrings = new ArrayList<>();
        for (int i = 0; i < MAX_SPEEDS.length; i++) {
            String string = String.format("%d", MAX_SPEEDS[i]) + " speed";
            maxSpeedStrings.add(string);
        }
        maxSpeedAdapter = new StringSpinnerAdapter(activity, maxSpeedStrings, "--", null);
        maxSpeedSpinner.setAdapter(maxSpeedAdapter);
        maxSpeedSpinner.setSelection(maxSpeedStrings.size());
        maxSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1,
                                       int position, long id) {
                // Same START gate; this spinner's group is hidden below, so in this view only a
                // selection set from code reaches it.
                if (status != ThresholdStatus.START) {
                    Log.d(TAG, "mSpinnerMAXSPEED onItemSelected: mStatus=" + status);
                    return;
                }
                Log.d(TAG, "mSpinnerMAXSPEED onItemSelected: i=" + position + " l=" + id);
                if (position < MAX_SPEEDS.length) {
                    maxSpeedAdapter.updatePrompt(MAX_SPEEDS[position] + " speed");
                    maxSpeedAdapter.notifyDataSetChanged();
                    setMaxSpeedThreshold(MAX_SPEEDS[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // MQTT wiring order: the listener is registered before the receiver and before the service
        // activates the device, so replies that follow activation are not missed. The 5 second
        // no-connection check is posted last.
        if (useMqtt) {
            AppController.sService.addListener(mqttListener);
            getHostActivity().registerReceiver(updateReceiver, new IntentFilter("NOTI_UPDATE_SCHEDULE"));
            AppController.sService.activateErvDevice(device);
            handler.postDelayed(noConnectionCheck = new Runnable() {
                @Override
                public void run() {
                    // Shows the no-Wi-Fi dialog only if no schedule broadcast has arrived within
                    // the 5 seconds; updateReceiver removes this runnable when it fires.
                    if (!scheduleUpdated) {
                        CommonUtils.showConfirmDialog(getHostActivity(), "UNO IAQ", getString(R.string.no_wifi_connection_message), () -> {}, false);
                    }
                }
            }, 5000);
        }

        view.findViewById(R.id.maxspeed_group).setVisibility(View.GONE);

        // The filter controls are shown for ERV v3 devices, or for Lite Wi-Fi devices whose
        // firmware version is at least the parsed value of "0.3.01"; they are hidden for all other
        // devices.
        filterGroup.setVisibility(
                (device.supportsErvV3() ||
                        (device.isLiteWifi() && device.firmwareVersion >= CommonUtils.parseVersion("0.3.01")))
                        ? View.VISIBLE : View.GONE);

        // A press asks whether to enable or disable the filter lifespan; either choice sends the
        // filter command and disables the button for 3 seconds.
        toggleFilterButton.setOnClickListener(v -> new AlertDialog.Builder(getHostActivity())
                .setMessage(CommonUtils.getStringRes(R.string.filter_lifespan))
                .setPositiveButton(R.string.enable, new ModeSelectListener(this))
                .setNegativeButton(R.string.disable, new ModeSelectRetryListener(this)).show());

        // Sends the filter-state request as soon as the view is built; the reply updates the
        // filter label and hides the schedule overlay.
        requestSchedule(5);
        return view;
    }

    /**
     * Removes every pending handler task, including timeouts, refreshes and the no-connection
     * check, then unregisters the receiver. The catch also covers a receiver that was never
     * registered in BLE-only mode, which makes unregisterReceiver throw, and a null context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        Context context = null;
        try {
            if (getHostActivity() != null) {
                context = getHostActivity();
            } else if (getContext() != null) {
                context = getContext();
            }
            context.unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "avoid register fail");
        }
    }

    /**
     * Detaches listeners and adapters and nulls the spinner fields, so later runnables that
     * null-check them skip them. It also cancels the threshold timeout and removes the MQTT
     * listener; `useMqtt` must still hold the value it had in onCreateView so the add and the
     * remove pair up.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        if (co2Spinner != null) {
            co2Spinner.setOnItemSelectedListener(null);
            co2Spinner.setAdapter(null);
            co2Spinner = null;
        }
        if (pm2p5Spinner != null) {
            pm2p5Spinner.setOnItemSelectedListener(null);
            pm2p5Spinner.setAdapter(null);
            pm2p5Spinner = null;
        }
        if (pm10Spinner != null) {
            pm10Spinner.setOnItemSelectedListener(null);
            pm10Spinner.setAdapter(null);
            pm10Spinner = null;
        }
        if (maxSpeedSpinner != null) {
            maxSpeedSpinner.setOnItemSelectedListener(null);
            maxSpeedSpinner.setAdapter(null);
            maxSpeedSpinner = null;
        }
        handler.removeCallbacks(mSetRunnable);
        if (useMqtt) {
            AppController.sService.removeListener(mqttListener);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            // The dismiss listener is removed first, so closing the dialog here does not reset
            // `status` to START.
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /**
     * Clearing the callback stops further threshold requests from being sent, because every send
     * is guarded by `callback != null`.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows a confirm dialog titled with the app name; the runnable and the false flag are passed
     * through to CommonUtils.showConfirmDialog.
     */
    public void showDialog(String text, Runnable runnable) {
        CommonUtils.showConfirmDialog(getHostActivity(),
                CommonUtils.getStringRes(R.string.app_name),
                text, runnable, false);
    }

    /**
     * Draws one row per entry of `device.scheduleList`, using the list in place; changes made
     * through swipe, toggle or dialog need a notifyDataSetChanged to show up.
     */
    public class ScheduleAdapter extends RecyclerView.Adapter {
        public final ErvThresholdFragment fragment = ErvThresholdFragment.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.erv_schedule_item, parent, false);
            return new ScheduleViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder) holder;
            if (device != null) {
                // The position is stored as a tag and read back at click time, so a recycled view
                // acts on the row it is bound to at that moment.
                scheduleViewHolder.itemView.setTag(position);
                scheduleViewHolder.itemView.setOnClickListener(v -> {
                    MqttService service = AppController.sService;
                    if (service != null && service.isConnected()) {
                        editSchedule((Integer) v.getTag());
                    } else {
                        showConnecting();
                    }
                });

                // The switch shows the enabled bit before the listener is set, so binding does not
                // fire the previous listener nor send anything.
                scheduleViewHolder.enabledSwitch.setOnCheckedChangeListener(null);
                // Bit 0x80 of `daysMask` is the enabled flag; for example, 0x83 shows as on and
                // 0x03 shows as off.
                scheduleViewHolder.enabledSwitch.setChecked((device.scheduleList.get(position).daysMask & 0x80) > 0);
                scheduleViewHolder.enabledSwitch.setTag(position);
                scheduleViewHolder.enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    MqttService service = AppController.sService;
                    if (service != null && service.isConnected()) {
                        // The tag is read when the switch changes, not the position captured at
                        // bind time, so a recycled switch changes its current row.
                        int pos = (Integer) buttonView.getTag();
                        UnoSchedule schedule1 = device.scheduleList.get(pos);
                        if (isChecked) {
                            // Setting and clearing only touch the flag bit: 0x03 | 0x80 gives
                            // 0x83, and 0x83 & ~0x80 gives 0x03, so the low bits stay as they
                            // were.
                            schedule1.daysMask |= 0x80;
                        } else {
                            schedule1.daysMask &= ~0x80;
                        }
                        // The list with the changed flag goes to the device over MQTT.
                        new SwitchToggleListener(this).onCheckedChanged(buttonView, isChecked);
                        // The switch is disabled for 500 ms after each toggle, so quick repeated
                        // taps cannot send several lists in a row.
                        buttonView.setEnabled(false);
                        handler.postDelayed(new EnableButtonRunnable(buttonView), 500);
                        updateBlockVisibility();
                    } else {
                        showConnecting();
                    }
                });

                UnoSchedule schedule = device.scheduleList.get(position);
                scheduleViewHolder.titleText.setText(schedule.getFanSpeedText());
                scheduleViewHolder.subtitleText.setText(schedule.getTimeText() + "|" + schedule.getDaysText());
                boolean isChecked = (schedule.daysMask & 0x80) > 0;
                // Sets the same value as the earlier setChecked call in this bind, so the listener
                // just attached does not fire during binding.
                scheduleViewHolder.enabledSwitch.setChecked(isChecked);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows while no device is set, so nothing is bound against a null device.
            return device == null ? 0 : device.scheduleList.size();
        }

        public class ScheduleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView subtitleText;
            public Switch enabledSwitch;

            public ScheduleViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.tvTitle);
                subtitleText = (TextView) itemView.findViewById(R.id.tvSubTitle);
                enabledSwitch = (Switch) itemView.findViewById(R.id.swSwitch);
            }
        }
    }

    /**
     * Stored states: NONE or BLE_CONNECTING, then SEND_GET_REQ after the read request, then START
     * or GET_FAIL. A selection moves to SEND_SET_REQ, then WAIT_RSP, then SET_SUCCESS or SET_FAIL,
     * and dismissing the result dialog returns to START. This class never stores ERV_STATUS,
     * ERV_THRESHOLD_STATUS or TIMEOUT; it only passes them to updateStatus as events.
     */
    public enum ThresholdStatus {
        NONE,
        BLE_CONNECTING,
        SEND_GET_REQ,
        GET_FAIL,
        START,
        SEND_SET_REQ,
        WAIT_RSP,
        ERV_STATUS,
        ERV_THRESHOLD_STATUS,
        SET_SUCCESS,
        SET_FAIL,
        TIMEOUT,
    }

    /**
     * Must be a DeviceActivityHandler when set; onDetach clears it, which silently stops threshold
     * sends and spinner refreshes.
     */
    public ThresholdCallback callback;

    /**
     * The handler is bound to the main looper, so every runnable posted on it runs on the UI
     * thread; `activity` is filled in later by onAttach.
     */
    public ErvThresholdFragment() {
        handler = new Handler(Looper.getMainLooper());
    }

    public ErvThresholdFragment(FragmentActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Calls the Spinner's own onDetachedFromWindow through reflection; any exception, including a
     * null spinner, is printed and ignored, so callers may pass spinners that are already
     * released.
     */
    public static void resetSpinner(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public Handler handler;
    /**
     * Chooses between MQTT mode, with the schedule panel, the MQTT listener and the broadcast
     * receiver, and BLE-only mode, where the schedule overlay stays shown; it must be set before
     * onCreateView.
     */
    public boolean useMqtt = false;

    /**
     * Covers the schedule area with the sending text. Every task queued on the handler is removed,
     * not only an earlier fail timer, so SetFailRunnable, 5 seconds later, is the only one left.
     */
    public void showSendingState() {
        blockLayout.setVisibility(View.VISIBLE);
        titleText.setText(R.string.sending);
        blockLayout.bringToFront();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new SetFailRunnable(this), 5000);
    }

    /**
     * Only onErvDataReceived acts: data for a device whose serial number matches, ignoring case,
     * is parsed into this fragment's own device object, not into the argument.
     */
    public MqttService.DeviceListener mqttListener = new Listener() {
        @Override
        public void onDeviceDataUpdated(SensorDevice device) {

        }

        @Override
        public void onActionResponse(SensorDevice device, SensorDevice.HistoryData history) {

        }

        @Override
        public void onActionReply(SensorDevice device, int co2, int voc) {

        }

        @Override
        public void onErvDataReceived(SensorDevice device, String scheduleStatus) {
            // The parameter hides the field, so the fragment's device is reached through
            // ErvThresholdFragment.this.
            if (device.serialNumber.equalsIgnoreCase(ErvThresholdFragment.this.device.serialNumber)) {
                ErvThresholdFragment.this.device.parseScheduleJson(scheduleStatus);
                // The screen update is posted to the main-looper handler rather than run here, so
                // views are touched only on the UI thread.
                handler.post(new DelayedStartRunnable(this));
            }
        }
    };

    /**
     * Read and written from spinner listeners, timers and updateStatus; the set methods write it
     * directly, and only setDevice and updateStatus hold the fragment's lock.
     */
    public ThresholdStatus status = ThresholdStatus.NONE;

    /**
     * Runs on the main thread after a schedule update arrived over MQTT: redraws the list and
     * lifts the block overlay.
     */
    public void onDelayedStart() {
        updateBlockVisibility();
    }

    /**
     * Covers the no-argument constructor path, where `activity` is still null, and makes sure a
     * handler exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (activity == null) activity = getActivity();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Tries the attached activity first, then the one given to the constructor, and falls back to
     * the static MainActivity.instance, which can be null.
     */
    public FragmentActivity getHostActivity() {
        if (getActivity() != null) return getActivity();
        return activity != null ? activity : MainActivity.instance;
    }

    /**
     * `delay` is in seconds; for example, 3 disables the button and dims it to 30% alpha for 3000
     * ms, until EnableButtonRunnable runs on the handler.
     */
    public void disableButtonFor(Button button, int delay) {
        button.setEnabled(false);
        button.setAlpha(0.3f);
        handler.postDelayed(new EnableButtonRunnable(button), delay * 1000);
    }

    public void editSchedule(int position) {
        AddScheduleFragment fragment = new AddScheduleFragment();
        UnoSchedule schedule = device.scheduleList.get(position);
        // The dialog gets a new UnoSchedule built from the row's fan speed, minutes and day mask,
        // so changes made in the dialog land on the copy and not on the list entry. The confirm
        // task receives the position.
        fragment.schedule = new UnoSchedule(schedule.fanSpeed, schedule.minutes, schedule.daysMask);
        fragment.show(getHostActivity().getSupportFragmentManager(), "AddScheduleFragment");
        fragment.onConfirm = new SaveScheduleTask(this, fragment, position);
    }

    /**
     * Builds a four-byte raw packet with 0x1F first, a zero second byte, and `delay` little-endian
     * in bytes 2 and 3; for example, 5 gives {0x1F, 0, 0x05, 0x00} and 300 gives {0x1F, 0, 0x2C,
     * 0x01}. Bits above 16 are dropped.
     */
    public void requestSchedule(int delay) {
        CommandPacket packet = new CommandPacket();
        byte[] data = new byte[4];
        packet.packet = data;
        data[0] = 0x1f;
        data[2] = (byte) (delay & 0xFF);
        data[3] = (byte) ((delay & 0xff00) >> 8);
        // 0x1F is the ERV filter command (0 reset, 1 enable, 2 disable lifespan, 5 read); its
        // reply carries the filter state. The callback is posted to the main handler because it
        // touches the adapter and views. Those must only be changed on the UI thread.
        packet.callback = () -> handler.post(() -> {
            if (packet.reply != null) {
                // On a reply, the filter state is parsed and the filter label shows it. On
                // failure, the block overlay stays as it is.
                device.parseFilterEnable(packet.reply);
                new EnableLabelRunnable(this).run();
                scheduleAdapter.notifyDataSetChanged();
                blockLayout.setVisibility(View.GONE);
            }
        });
        // Sent through the static DeviceActivity.instance; the callback handles the reply later.
        DeviceActivity.instance.sendRawRequest(packet);
    }

    /**
     * Setting the same device again does nothing, and null only clears it. A new device restarts
     * the threshold flow: status goes to BLE_CONNECTING, its threshold values are marked invalid,
     * and the connecting overlay is shown once the view exists.
     */
    synchronized public void setDevice(SensorDevice device) {
        if (this.device == device) return;
        this.device = device;
        if (device == null) return;
        status = ThresholdStatus.BLE_CONNECTING;
        device.clearErvThresholdValid();
        showConnecting();
    }

    /**
     * Does nothing before the view exists; otherwise it shows a two-line connecting and go-closer
     * message on the overlay and resets all four spinners on the UI thread.
     */
    public final void showConnecting() {
        if (dialogView == null) return;
        activity.runOnUiThread(() -> {
            if (dialogText != null) {
                dialogText.setText(activity.getString(R.string.connecting_ellipsis)
                        + "\n" + CommonUtils.getStringRes(R.string.go_close_to_device));
            }
            dialogView.setVisibility(View.VISIBLE);
            resetSpinner(co2Spinner);
            resetSpinner(pm2p5Spinner);
            resetSpinner(pm10Spinner);
            resetSpinner(maxSpeedSpinner);
        });
    }

    /**
     * The title is get_fail when the read failed and set_fail otherwise; dismissing it through
     * dismissListener returns `status` to START.
     */
    public final void showFailDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }
        int titleResId = R.string.set_fail;
        if (status == ThresholdStatus.GET_FAIL) {
            titleResId = R.string.get_fail;
        }
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setPositiveButton(R.string.ok, null).create();
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
    }

    // send sending text to dialog view
    public final void showSendingText() {
        // Same overlay as showConnecting, with only the sending text; it does nothing before the
        // view exists.
        if (dialogView == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogText != null) {
                    dialogText.setText(activity.getString(R.string.sending));
                }
                dialogView.setVisibility(View.VISIBLE);
                resetSpinner(co2Spinner);
                resetSpinner(pm2p5Spinner);
                resetSpinner(pm10Spinner);
                resetSpinner(maxSpeedSpinner);
            }
        });
    }

    /**
     * Only a successful set shows this dialog; a successful read goes straight to START without
     * one.
     */
    public final void showSuccessDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.set_success)
                .setPositiveButton(R.string.ok, null).create();
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
    }

    // 通知計時器、監聽是否有回應資料、成功或失敗彈窗
    public synchronized void updateStatus(ThresholdStatus newStatus, boolean success) {
        // Repeating the current state does nothing, so a second TIMEOUT or a repeated connecting
        // event is ignored.
        if (status == newStatus) {
            return;
        }
        switch (newStatus) {
            case BLE_CONNECTING: {
                // Coming from a result state, an open result dialog is dismissed without its
                // listener, so it cannot move `status` back to START after this reset.
                if (status == ThresholdStatus.GET_FAIL || status == ThresholdStatus.SET_SUCCESS || status == ThresholdStatus.SET_FAIL) {
                    status = ThresholdStatus.BLE_CONNECTING;
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.setOnDismissListener(null);
                        alertDialog.dismiss();
                    }
                }
                status = ThresholdStatus.BLE_CONNECTING;
                showConnecting();
                if (device != null) {
                    device.clearErvThresholdValid();
                }
            }
            break;

            // rsp
            case ERV_THRESHOLD_STATUS:
            case TIMEOUT:
                // Responses and timeouts count only while a read or a set is waiting; for example,
                // a TIMEOUT that arrives in START, or in SEND_SET_REQ before WAIT_RSP was set, is
                // ignored.
                if (status != ThresholdStatus.WAIT_RSP && status != ThresholdStatus.SEND_GET_REQ) {
                    break;
                }
                // A response cancels the pending 5 second timeout so it cannot later report a
                // failure.
                handler.removeCallbacks(mSetRunnable);
                activity.runOnUiThread(() -> {
                    if (dialogView != null) {
                        dialogView.setVisibility(View.GONE);
                    }
                });
                // Outcome: a failed read gives GET_FAIL and a failed set gives SET_FAIL, with the
                // fail dialog only in BLE-only mode; a successful read gives START, and a
                // successful set gives SET_SUCCESS with its dialog.
                if (!success) {
                    if (status == ThresholdStatus.SEND_GET_REQ) {
                        status = ThresholdStatus.GET_FAIL;
                    } else {
                        status = ThresholdStatus.SET_FAIL;
                    }
                    if (!useMqtt) {
                        showFailDialog();
                    }
                } else  {
                    if (status == ThresholdStatus.SEND_GET_REQ) {
                        status = ThresholdStatus.START;
                    } else {
                        status = ThresholdStatus.SET_SUCCESS;
                        showSuccessDialog();
                    }
                }
                // Every spinner that still exists is moved to the last row of its adapter, or to
                // -1 when it has no adapter, on the UI thread.
                activity.runOnUiThread(() -> {
                    if (co2Spinner != null) {
                        co2Spinner.setSelection(
                                co2Spinner.getAdapter() != null
                                        ? co2Spinner.getAdapter().getCount() - 1
                                        : -1);
                    }
                    if (pm2p5Spinner != null) {
                        pm2p5Spinner.setSelection(
                                pm2p5Spinner.getAdapter() != null
                                        ? pm2p5Spinner.getAdapter().getCount() - 1
                                        : - 1);
                    }
                    if (pm10Spinner != null) {
                        pm10Spinner.setSelection(
                                pm10Spinner.getAdapter() != null
                                        ? pm10Spinner.getAdapter().getCount() - 1
                                        : -1);
                    }
                    if (maxSpeedSpinner != null) {
                        maxSpeedSpinner.setSelection(
                                maxSpeedSpinner.getAdapter() != null
                                        ? maxSpeedSpinner.getAdapter().getCount() - 1
                                        : -1);
                    }
                });
                // Any queued refresh is removed before a new one is posted, so several responses
                // in a row lead to a single refresh one second after the last; it shows the
                // device's stored values in the spinners.
                if (callback != null) {
                    ((DeviceActivityHandler) callback).activity.handler.removeCallbacks(spinnerRefreshRunnable);
                    ((DeviceActivityHandler) callback).activity.handler.postDelayed(spinnerRefreshRunnable, 1000);
                }
                break;

            // req
            case ERV_STATUS:
                // A read is started only from NONE or BLE_CONNECTING and only with a device set;
                // it marks the stored thresholds invalid, moves to SEND_GET_REQ and arms the 5
                // second timeout before sending selector 0 with all values 0.
                if (status != ThresholdStatus.NONE && status != ThresholdStatus.BLE_CONNECTING) {
                    break;
                }
                if (device == null) {
                    break;
                }
                device.clearErvThresholdValid();
                status = ThresholdStatus.SEND_GET_REQ;
                handler.removeCallbacks(mSetRunnable);
                handler.postDelayed(mSetRunnable, 5000);
                if (callback != null) {
                    DeviceActivity.sendErvThresholdRequest(
                            ((DeviceActivityHandler) callback).activity,
                            (byte) 0,
                            0, 0, 0, 0);
                }
                break;
            case WAIT_RSP:
                // WAIT_RSP is accepted only right after a set request; from any other state it is
                // logged and `status` is left unchanged.
                if (status == ThresholdStatus.SEND_SET_REQ) {
                    status = ThresholdStatus.WAIT_RSP;
                    Log.d(TAG, "WAIT_RSP");
                } else {
                    Log.e(TAG, "!! wrong status, current:" + status
                            + " new_status:" + newStatus);
                }
                break;
        }
    }

    /**
     * Each set method writes SEND_SET_REQ directly, shows the sending overlay and re-arms the 5
     * second timeout before sending. CO2 uses selector byte 1 and the first value slot; the other
     * three use 4, 2 and 8 with the second, third and fourth slots.
     */
    void setCo2Threshold(int value) {
        Log.d(TAG, "setCo2 value" + value);
        status = ThresholdStatus.SEND_SET_REQ;
        showSendingText();
        handler.removeCallbacks(mSetRunnable);
        handler.postDelayed(mSetRunnable, 5000); // 5 seconds
        if (callback != null) {
            DeviceActivity.sendErvThresholdRequest(((DeviceActivityHandler) callback).activity,
                    (byte) 1, value, 0, 0, 0);
        }
    }

    void setPm2p5Threshold(int value) {
        Log.d(TAG, "setPm2p5Threshold value" + value);
        status = ThresholdStatus.SEND_SET_REQ;
        showSendingText();
        handler.removeCallbacks(mSetRunnable);
        handler.postDelayed(mSetRunnable, 5000); // 5 seconds
        if (callback != null) {
            DeviceActivity.sendErvThresholdRequest(((DeviceActivityHandler) callback).activity,
                    (byte) 4, 0, value, 0, 0);
        }
    }

    void setPm10Threshold(int value) {
        Log.d(TAG, "setPm10Threshold value" + value);
        status = ThresholdStatus.SEND_SET_REQ;
        showSendingText();
        handler.removeCallbacks(mSetRunnable);
        handler.postDelayed(mSetRunnable, 5000); // 5 seconds
        if (callback != null) {
            DeviceActivity.sendErvThresholdRequest(((DeviceActivityHandler) callback).activity,
                    (byte) 2, 0, 0, value, 0);
        }
    }

    void setMaxSpeedThreshold(int value) {
        Log.d(TAG, "setMaxSpeedThreshold value" + value);
        status = ThresholdStatus.SEND_SET_REQ;
        showSendingText();
        handler.removeCallbacks(mSetRunnable);
        handler.postDelayed(mSetRunnable, 5000); // 5 seconds
        if (callback != null) {
            DeviceActivity.sendErvThresholdRequest(((DeviceActivityHandler) callback).activity,
                    (byte) 8, 0, 0, 0, value);
        }
    }

    /**
     * Queued by updateStatus on the callback activity's handler, not on this fragment's handler,
     * so the cleanup in onDestroy and onDetach does not remove it.
     */
    public Runnable spinnerRefreshRunnable = new SpinnerRefreshRunnable(this);

    // Times out a pending request
    public Runnable mSetRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports a failed read or set through updateStatus; that method acts on it only in
            // SEND_GET_REQ or WAIT_RSP.
            updateStatus(ThresholdStatus.TIMEOUT, false);
        }
    };

    /**
     * Attached only to the success and fail dialogs; closing one returns `status` to START so the
     * spinners accept selections again, while other states are left as they are.
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (status == ThresholdStatus.GET_FAIL
                    || status == ThresholdStatus.SET_SUCCESS
                    || status == ThresholdStatus.SET_FAIL) {
                status = ThresholdStatus.START;
            }
        }
    };
}
