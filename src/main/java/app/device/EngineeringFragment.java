/*
 * Runs an engineering screen for a connected sensor device: it shows live readings and calibration
 * coefficients, and lets the user send calibration commands over BLE. While the fragment is
 * resumed it polls the device through DeviceActivity.sendRawRequest, and each request's callback
 * schedules the next poll five seconds later until onPause clears visible. Replies arrive in
 * notifyResult, which stores the raw temperature and delta, then redraws temperature, CO2 and the
 * per-sensor text through updateTempDisplay and refreshValues. Each calibration button first
 * checks that BLE is ready, then opens a dialog whose EditText is passed through inputField; the
 * confirm listener validates the input, fills a CalibrationData with a command number and target,
 * and calls sendSetting. Connection state changes go through handleStateChange, which closes any
 * open dialog before delegating.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import app.device.list.CalibrationData;
import app.device.list.StringSpinnerAdapter;
import app.ble.scan.SensorDevice;
import app.device.settings.CommandPacket;
import app.device.settings.DismissClickListener;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Many handlers here synchronize on the fragment itself, so inputField, dialog, tempRaw, tempDelta
 * and the unit flag are read and written under one monitor.
 */
public class EngineeringFragment extends SettingSendFragment {
    public static final String LOG_TAG = EngineeringFragment.class.getName();
    public Button co2CalibrateButton;
    public Button tempCalibrateButton;
    public Button tempResetButton;

    public Spinner unitSpinner;
    public Button co2AscButton;


    /**
     * -1 until the first result arrives; the non-lite temperature dialog narrows its range around
     * the current reading only once this is zero or more.
     */
    public int tempDelta = -1;
    /**
     * Defaults of 10 to 40; each time the temperature dialog opens, both are overwritten in the
     * unit currently displayed.
     */
    public float tempMin = 10f;
    public float tempMax = 40f;
    public RelativeLayout pmLayout;
    public TextView pmValue;
    public TextView pmWarning;

    public TextView co2AscValue;
    public TextView co2Value;
    public Button pmCalibrateButton;
    public RelativeLayout co2AscLayout;
    public RelativeLayout hchoLayout;
    public Button hchoButton;
    public TextView hchoValue;
    public RelativeLayout coLayout;
    public Button coButton;
    public TextView coValue;
    public RelativeLayout humiLayout;
    public Button humiButton;
    public TextView humiValue;
    public RelativeLayout o3Layout;
    public Button o3Button;
    public TextView o3Value;
    public RelativeLayout tvocLayout;
    public Button tvocButton;




    /**
     * Drives only the five-second polling loop; button re-enabling uses the inherited handler
     * instead.
     */
    public Handler handler2 = new Handler();
    //request sensor data
    public CommandPacket sensorRequest;
    /**
     * True between onResume and onPause; the polling callback reads it to decide whether to
     * schedule another request.
     */
    public boolean visible = true;
    /**
     * Chooses the unit for display and for typed input; values sent to the device are always
     * converted back to the raw Celsius encoding.
     */
    public boolean fahrenheit = false;

    public TextView tvocBaseline;

    /**
     * Holds the last calibration dialog shown, so handleStateChange can dismiss it when the
     * connection state drops.
     */
    public AlertDialog dialog = null;
    public Button tvocResetButton;

    public EngineeringFragment() {}

    /**
     * Hands the activity and handler id to the superclass, which keeps them for sending settings.
     */
    public EngineeringFragment(Activity activity, int handler) {
        super(activity, handler);
    }

    /**
     * Sends one sensor-data request whose completion callback chains the next one. Because the
     * next request is scheduled only from this callback, polling stops whenever the callback is
     * not run.
     */
    public void requestSensorData() {
        sensorRequest = new CommandPacket();
        sensorRequest.packet = new byte[2];
        sensorRequest.packet[0] = (byte) 0x00;
        sensorRequest.packet[1] = (byte) 0x00;

        sensorRequest.callback = new Runnable() {
            @Override
            public void run() {
                // When visible is false the chain ends here. onResume must call requestSensorData
                // again to restart it.
                if (visible) {
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestSensorData();
                            // Redraws temperature from the last stored tempRaw and tempDelta; the
                            // fresh values arrive later through notifyResult.
                            updateTempDisplay();
                        }
                    }, 5000);
                } else {
                    Log.e(LOG_TAG, "is Not Visiable, stop looping");
                }
            }
        };

        Log.i(LOG_TAG, "Send a Get Sensor!");
        DeviceActivity.instance.sendRawRequest(sensorRequest);
    }

    /**
     * Neutral "reset" action of the PM dialog: sends command 8 with a zero PM target and locks the
     * PM button for 10 seconds.
     */
    public DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CalibrationData data = new CalibrationData();
            data.command = 8;
            data.pmTarget = 0;
            sendSetting(data);
            disableButtonTemporarily(pmCalibrateButton, 10);
        }
    };

    /**
     * Builds the temperature dialog with confirm, cancel and reset buttons. It stores the new
     * EditText in inputField for the confirm listener, and stores the shown dialog in dialog.
     */
    public static void showInputDialog(final EngineeringFragment efragment, String title, String msg, int inputType, String okbuttonTitle, final DialogInterface.OnClickListener listener) {
        // Locking the fragment keeps the inputField and dialog assignments from interleaving with
        // other handlers that replace or clear them.
        synchronized(efragment) {
            EditText e = new EditText(efragment.activity);
            efragment.inputField = e;
            e.setInputType(inputType);
            final AlertDialog dlg = new AlertDialog.Builder(efragment.activity).setTitle(title).setMessage(msg).setView(e)
                    .setPositiveButton(okbuttonTitle, listener).setNegativeButton(efragment.getString(R.string.cancel), null)
                    .setNeutralButton(efragment.getString(R.string.reset), new ButtonClickDialogListener(efragment)).create();
            // Only the confirm and cancel buttons are recoloured; the neutral reset button keeps
            // its default colour.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(efragment.getContext().getColor(R.color.color_textdark));
                    dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(efragment.getContext().getColor(R.color.color_textdark));
                }
            });
            dlg.show();
            efragment.dialog = dlg;
        }
    }

    /**
     * On BLE_CONNECTING or NONE, any showing calibration dialog is dismissed and forgotten, so a
     * user cannot confirm a command while the link is down. The new state is then forwarded to the
     * superclass.
     */
    public void handleStateChange(SendState nextState, int percent, CalibrationData calibrationData) {
        synchronized (this) {
            if (nextState == SendState.BLE_CONNECTING || nextState == SendState.NONE) {
                synchronized (this) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }
            super.setState(nextState, percent, calibrationData);
        }
    }

    /**
     * Fills the PM, CO2 ASC, TVOC, HCHO, CO, humidity and O3 texts from sensorData and its
     * calibration block. Nothing changes until a calibration is present. Any exception, such as
     * one from views not yet bound, is logged instead of propagating to the caller.
     */
    public final synchronized void refreshValues() {

        try {
            SensorDevice sensor = sensorData;
            CalibrationData calibration = sensor.calibration;
            if (calibration != null) {
                int coeff = calibration.pmCoefficient;
                String str = String.format("PM2.5: %d\nCOEFF:%d", sensor.pm10, coeff);
                // The warning appears once the coefficient reaches 600: a coefficient of 650 shows
                // the warning text, while 599 clears it.
                pmWarning.setText(coeff < 600 ? "" : getString(R.string.eng_pm_toolarge));
                pmValue.setText(str);

                str = getString(R.string.co2_asc)+ ": " + (calibration.co2Asc == 0 ? getString(R.string.disable) : getString(R.string.enable));
                co2AscValue.setText(str);
                tvocBaseline.setMaxLines(3);
                // Non-lite devices show the TVOC reading and baseline; lite devices also show the
                // TVOC coefficient between them.
                if (sensorData.isNotLite()) {
                    str = "TVOC: " + sensorData.tvoc + " ppb"+ System.lineSeparator() + "Baseline: "
                        + calibration.tvocBaseline;
                } else {
                    str = "TVOC: " + sensorData.tvoc + " ppb"+ System.lineSeparator() + "COEFF: "
                            + (int) calibration.tvocCoefficient + System.lineSeparator() + "Baseline: "
                            + calibration.tvocBaseline;
                }
                tvocBaseline.setText(str);
                // Coefficients and deltas are cast to int for display, which drops the fraction:
                // 12.7 is shown as 12.
                str = "HCHO: " + sensorData.hcho + " ppm" + System.lineSeparator() + "COEFF: " + (int) calibration.hchoCoefficient;
                hchoValue.setText(str);
                str = "CO: " + sensorData.co + " ppm" + System.lineSeparator() + "Delta: " + (int) calibration.coDelta;
                coValue.setText(str);

                str = "HUMI: " + sensorData.humidity + "%" + System.lineSeparator() + "Delta: " + (int) calibration.humidityDelta;
                humiValue.setText(str);
                str = "O3: " + sensorData.o3 + " ppm" + System.lineSeparator() + "Delta: " + (int) calibration.o3Delta;
                o3Value.setText(str);

            }
        }
        catch (Exception err) {
            Log.e(LOG_TAG, "Catch exception here", err);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // If the superclass builds no view, return before any findViewById call so that no
        // listener is wired.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        final SensorDevice sensor = sensorData;

        humiLayout = (RelativeLayout) view.findViewById(R.id.rlHumi);
        humiButton = (Button) view.findViewById(R.id.btnHumi);
        humiValue = (TextView) view.findViewById(R.id.tvHumiValue);

        o3Button = (Button) view.findViewById(R.id.btnO3);
        o3Value = (TextView) view.findViewById(R.id.tvO3Value);
        o3Layout = (RelativeLayout) view.findViewById(R.id.rlO3);

        coButton = (Button) view.findViewById(R.id.btnCo);
        coValue = (TextView) view.findViewById(R.id.tvCoValue);
        coLayout = (RelativeLayout) view.findViewById(R.id.rlCo);

        hchoButton = (Button) view.findViewById(R.id.btnHcho);
        hchoValue = (TextView) view.findViewById(R.id.tvHchoValue);
        hchoLayout = (RelativeLayout) view.findViewById(R.id.rlHcho);

        tvocResetButton = (Button) view.findViewById(R.id.btnResetTVOC);
        tvocResetButton.setOnClickListener(tvocResetListener);

        tvocLayout =  (RelativeLayout) view.findViewById((R.id.rlTVOC));
        tvocBaseline = (TextView) view.findViewById(R.id.tvTVOCBaseline);
        tvocButton = (Button) view.findViewById(R.id.btnTVOC);

        // The TVOC row is shown for lite devices and for devices that support ERV v3; other
        // devices hide it.
        tvocLayout.setVisibility((sensor.isLite() || sensor.supportsErvV3()) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

        co2AscButton = (Button) view.findViewById(R.id.btnCo2ASC);
        co2AscButton.setOnClickListener(co2AscListener);
        co2AscValue = (TextView) view.findViewById(R.id.tvCo2ASC);
        // Long press runs the sensor dump shell command on the device
        co2AscButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Opens a separate mcumgr BLE transport to the same Bluetooth device, independent
                // of the packet channel used for calibration.
                io.runtime.mcumgr.ble.McuMgrBleTransport transport = new io.runtime.mcumgr.ble.McuMgrBleTransport(getActivity(), sensorData.bluetoothDevice);

                io.runtime.mcumgr.McuManager dumpCommand = new io.runtime.mcumgr.managers.ShellManager(transport);

                HashMap<String, Object> args = new HashMap<>();
                String [] params = {""};
                // The command string comes first, followed by params. With params holding one
                // empty string, argv is {"uno sensor dump", ""}.
                String [] commandLine = new String [1 + params.length];
                commandLine[0] = "uno sensor dump";
                System.arraycopy(params, 0, commandLine, 1, params.length);

                args.put("argv", commandLine);
                // The shell reply, or its failure, is passed to ErrorLogCallback.
                dumpCommand.send(2, 0, args, 30000, io.runtime.mcumgr.response.shell.McuMgrExecResponse.class, new ErrorLogCallback(EngineeringFragment.this));

                // Returning false leaves the long press unconsumed, so the ordinary click listener
                // that opens the ASC dialog can still run on release.
                return false;
            }
        });
        co2AscLayout = (RelativeLayout) view.findViewById(R.id.rlASC);
        // The CO2 ASC row is visible only on lite devices.
        if (sensor.isLite()) {
            co2AscLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            co2AscLayout.setVisibility(RelativeLayout.GONE);
        }

        co2CalibrateButton = (Button) view.findViewById(R.id.co2_calibrate);
        co2CalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                // Sets the upper bound shown in the dialog: 1500 ppm on lite devices and 2000
                // otherwise. The confirm listener checks the same bound again.
                int POINT = sensorData.isLite() ? 1500 : 2000;

                String title = getString(R.string.eng_co2_calibration);
                String range = getString(R.string.eng_range);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText e = inputField;
                        if (e != null) {
                            String value = e.getText().toString();
                            try {
                                // parseShort rejects empty text and values above 32767 with
                                // NumberFormatException, and either case shows the wrong-value
                                // toast.
                                short shortResult = Short.parseShort(value);
                                CalibrationData data = new CalibrationData();
                                data.command = 1;
                                data.co2Target = shortResult;
                                // For example, 1800 is rejected on a lite device but accepted on
                                // others. After sending, the button stays locked for 60 seconds.
                                if (shortResult >= 400 && shortResult <= (sensorData.isLite() ? 1500 : 2000)) {
                                    sendSetting(data);
                                    disableButtonTemporarily(co2CalibrateButton, 60);
                                } else {
                                    Toast.makeText(activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                                }
                            } catch (NumberFormatException ex) {
                                Toast.makeText(activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
                            }
                        }

                        // Cleared after every outcome, so a later dialog cannot read a stale
                        // field.
                        inputField = null;
                    }
                };
                // Only lite devices with ERV control get a reset action (command 6). For other
                // devices the listener is null, and showEditDialog then omits the Reset button.
                DialogInterface.OnClickListener resetListener = sensorData.isLite() && sensorData.supportsErvControl() ?
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    CalibrationData data = new CalibrationData();
                                    data.command = 6;
                                    sendSetting(data);
                                    disableButtonTemporarily(co2CalibrateButton, 10);

                                } catch (NumberFormatException ex) {
                                    Toast.makeText(activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
                                }
                            }
                        } : null;

                // Produces a message such as "<range> 400 ~ 2000 ppm".
                showEditDialog(title, range + String.format(" %d ~ ", 400) + String.format("%d", POINT) + " ppm", InputType.TYPE_CLASS_NUMBER, getString(R.string.eng_calibration), listener, resetListener);
            }
        });

        tempCalibrateButton = (Button) view.findViewById(R.id.temp_calibrate);
        tempCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                synchronized(EngineeringFragment.this) {
                    String unit = " °C";

                    float max = 40f;
                    float min = 10f;
                    // The centre is in degrees Celsius. For example, tempDelta 200 and tempRaw
                    // 6500 give (200 + 6500 - 4500) / 100 = 22, so the range is 13 to 22. The
                    // results are clamped to 40 at the top and 10 at the bottom.
                    if (EngineeringFragment.this.tempDelta >= 0) {
                        float center = (EngineeringFragment.this.tempDelta + EngineeringFragment.this.tempRaw - 4500f) / 100f;
                        min = center - 9f;
                        max = center;
                        if (center > 40f) {
                            max = 40f;
                        }
                        if (min < 10f) {
                            min = 10f;
                        }
                    }
                    // Lite devices replace that range with the centre plus or minus 10, clamped
                    // the same way: a centre of 22 gives 12 to 32.
                    if (sensorData.isLite()) {
                        float center = (EngineeringFragment.this.tempDelta + EngineeringFragment.this.tempRaw - 4500f) / 100f;
                        min = center - 10f;
                        max = center + 10f;
                        if (max > 40f) {
                            max = 40f;
                        }
                        if (min < 10f) {
                            min = 10f;
                        }
                    }
                    // Conversion happens after clamping: a Celsius range of 10 to 40 becomes 50 to
                    // 104 °F.
                    if (EngineeringFragment.this.fahrenheit) {
                        max = max * 1.8f + 32f;
                        min = min * 1.8f + 32f;
                        unit = " °F";
                    }
                    // Stored so the confirm listener checks input against exactly the range the
                    // dialog displayed.
                    EngineeringFragment.this.tempMin = min;
                    EngineeringFragment.this.tempMax = max;
                    String title = getString(R.string.eng_temp_calibration);
                    String range = getString(R.string.eng_range);
                    showInputDialog(EngineeringFragment.this, title, range + String.format(" %1$.2f ~ ", min) + String.format("%1$.2f", max) + unit, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, getString(R.string.eng_calibration), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText e = inputField;
                            if (e != null) {
                                String value = e.getText().toString();
                                try {
                                    float result = Float.parseFloat(value);
                                    // Negative input is rejected first, before the range check.
                                    if (result < 0) {
                                        Toast.makeText(activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    float lowerLimit = EngineeringFragment.this.tempMin;
                                    if (result < lowerLimit || result > EngineeringFragment.this.tempMax) {
                                        Toast.makeText(activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    result = Math.min(Math.max(result, 0f), 10000f);

                                    CalibrationData data = new CalibrationData();
                                    data.command = 2;
                                    // Converts to Celsius, then encodes it as hundredths of a
                                    // degree plus 4500. For example, 77 °F becomes 25 °C, which
                                    // encodes as 2500 + 4500 = 7000.
                                    int raw = (int) ((fahrenheit ? (result - 32f) / 1.8f : result) * 100f + 4500f);
                                    data.tempTarget = (short) raw;
                                    // 4500 to 9500 corresponds to 0 to 50 °C; the target is sent
                                    // only within that span.
                                    if (data.tempTarget >= 4500 && data.tempTarget <= 9500) {
                                        sendSetting(data);
                                        disableButtonTemporarily(tempCalibrateButton, 10);

                                    } else {
                                        Toast.makeText(activity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                                    }
                                } catch (NumberFormatException ex) {
                                    Toast.makeText(activity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
                                }
                            }

                            inputField = null;
                        }
                    });
                }
            }
        });

        tempResetButton = (Button) view.findViewById(R.id.temp_reset);
        tempResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                CalibrationData data = new CalibrationData();
                data.command = 4;
                sendSetting(data);
                disableButtonTemporarily(tempResetButton, 10);
            }
        });
        // The reset button is wired but hidden, so the user cannot reach it.
        tempResetButton.setVisibility(View.GONE);

        co2Value = (TextView) view.findViewById(R.id.co2_value);
        tempValue = (TextView) view.findViewById(R.id.temp_value);

        unitSpinner = (Spinner) view.findViewById(R.id.temp_degree_unit);

        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.eng_celsius));
        items.add(getString(R.string.eng_fahrenheit));

        StringSpinnerAdapter adapter = new StringSpinnerAdapter(activity, items, null, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                synchronized(EngineeringFragment.this) {
                    // The flag changes only when the chosen item differs from the current unit,
                    // and only then is temperature redrawn. The adapter is always refreshed so the
                    // closed spinner shows the current unit.
                    if (position == 1 && !EngineeringFragment.this.fahrenheit) {
                        EngineeringFragment.this.fahrenheit = true;
                        EngineeringFragment.this.updateTempDisplay();
                    } else if (position != 1 && EngineeringFragment.this.fahrenheit){
                        EngineeringFragment.this.fahrenheit = false;
                        EngineeringFragment.this.updateTempDisplay();
                    }
                    ((StringSpinnerAdapter)unitSpinner.getAdapter()).notifyDataSetChanged();

                    // Closes the open dropdown
                    Spinner spinner = unitSpinner;
                    try {
                        Method method;
                        // If the reflective lookup or invocation fails, the trace is printed and
                        // the dropdown may stay open.
                        method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                        method.setAccessible(true);
                        method.invoke(spinner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Ignores position and always shows the current unit, so the closed spinner
                // reflects fahrenheit rather than the last item clicked.
                TextView view = (TextView) activity.getLayoutInflater().inflate(R.layout.text_view_spinner, parent, false);
                view.setText(fahrenheit ? getItem(1) : getItem(0));
                return view;
            }
        };
        unitSpinner.setAdapter(adapter);

        pmLayout = (RelativeLayout) view.findViewById(R.id.rlPM);
        // The PM row uses the same visibility rule as the TVOC row.
        pmLayout.setVisibility((sensor.isLite() || sensor.supportsErvV3()) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

        pmValue = (TextView) view.findViewById(R.id.tvPMValue);
        pmWarning = (TextView) view.findViewById(R.id.tvPMWarning);

        pmCalibrateButton = (Button) view.findViewById(R.id.btnPMCalibration);
        pmCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                    return;
                }
                int value = sensorData.pm10;
                // The accepted range is half to double the current reading, capped at 500. For
                // example, a reading of 35 gives 18 to 70. A reading of 0 gives 0 to 0.
                pmRangeMin = (int) (value / 2. + 0.5);
                pmRangeMax = Math.min(500, value * 2);
                String title = getString(R.string.eng_calibration);
                String range = getString(R.string.eng_range) + " " + String.format(" %d ~ ", pmRangeMin) + String.format("%d", pmRangeMax);
                String msg = getString(R.string.value) + ": " + value + "\n" + range;
                synchronized (EngineeringFragment.this) {
                    EditText e = new EditText(activity);
                    inputField = e;
                    e.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Confirm goes to IntInputListener, and the neutral button uses the PM
                    // resetListener field.
                    final AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setView(e)
                            .setPositiveButton(R.string.eng_calibration, new IntInputListener(EngineeringFragment.this))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setNeutralButton(getString(R.string.reset), resetListener).create();
                    dlg.setOnShowListener(new DialogColorListener(EngineeringFragment.this, dlg));
                    dlg.show();
                    dialog = dlg;
                }
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored 1 selects Fahrenheit. Any other value, including the missing default of -1,
        // selects Celsius.
        int unitSaved = preferences.getInt("UNOnext_temp_unit", -1);
        if (unitSaved == 1) {
            fahrenheit = true;
            unitSpinner.setSelection(1);
        } else {
            fahrenheit = false;
            unitSpinner.setSelection(0);
        }
        ((StringSpinnerAdapter)unitSpinner.getAdapter()).notifyDataSetChanged();

        // Before any result arrives, tempRaw is -1, so this first render shows -45.01 °C with
        // delta=-1.
        updateTempDisplay();
        // The HCHO, CO and O3 rows all need a non-lite ERV v3 device with sensor version 1.1.71 or
        // later. Each row also needs its own sensor slot enabled: 6, 5 and 8 respectively.
        hchoLayout.setVisibility(sensor.isNotLite() && sensor.supportsErvV3() && sensor.isSensorEnabled(
                6) && sensor.sensorVersion >= CommonUtils.parseVersion("1.1.71") ?
                RelativeLayout.VISIBLE : RelativeLayout.GONE);
        hchoButton.setOnClickListener(new HchoCalibrateClickListener(this));
        coLayout.setVisibility(sensor.isNotLite() && sensor.supportsErvV3() && sensor.isSensorEnabled(
                5) && sensor.sensorVersion >= CommonUtils.parseVersion("1.1.71") ?
                RelativeLayout.VISIBLE : RelativeLayout.GONE);
        coButton.setOnClickListener(new CoCalibrationClickListener(this));
        // && binds tighter than ||. The humidity row shows for ERV v3 devices with sensor version
        // 1.1.71 or later, or for lite devices with firmware 0.3.01 or later.
        humiLayout.setVisibility(sensor.supportsErvV3() && sensor.sensorVersion >= CommonUtils.parseVersion("1.1.71") ||
                sensor.isLite() && sensor.firmwareVersion >= CommonUtils.parseVersion("0.3.01") ?
                RelativeLayout.VISIBLE : RelativeLayout.GONE);
        humiButton.setOnClickListener(new HumidityCalibrateClickListener(this));
        o3Layout.setVisibility(sensor.isNotLite() && sensor.supportsErvV3() && sensor.isSensorEnabled(
                8) && sensor.sensorVersion >= CommonUtils.parseVersion("1.1.71") ?
                RelativeLayout.VISIBLE : RelativeLayout.GONE);
        o3Button.setOnClickListener(new O3CalibrationClickListener(this));
        // The TVOC calibrate button needs lite firmware 0.3.01 or later, even when the TVOC row
        // itself is visible.
        tvocButton.setVisibility((sensor.isLite() && sensor.firmwareVersion >= CommonUtils.parseVersion("0.3.01")) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        tvocButton.setOnClickListener(new TvocCalibrationClickListener(this));
        return view;
    }

    /**
     * Asks for confirmation first. OK hands the reset to ResetClickListener, and Cancel only
     * dismisses the dialog.
     */
    public View.OnClickListener tvocResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                DeviceActivity.instance.ensureBluetooth();
                return;
            }
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
            dlgBuilder.setMessage(getString(R.string.eng_tvoc_prompt));
            dlgBuilder.setTitle(R.string.app_name);
            dlgBuilder.setPositiveButton(R.string.ok, new ResetClickListener(EngineeringFragment.this));
            dlgBuilder.setNegativeButton(R.string.cancel, DismissClickListener.INSTANCE);
            dlgBuilder.create().show();
        }
    };

    /**
     * Greys out the button and blocks it for sec seconds before ButtonEnabler runs. For example,
     * 10 posts the enabler after 10000 ms.
     */
    public void disableButtonTemporarily(final android.widget.Button button, int sec) {
        button.setEnabled(false);
        button.setAlpha(0.3f);
        handler.postDelayed(new ButtonEnabler(button), sec * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling chain at its next callback. A delayed poll that was already posted
        // still sends one more request.
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        // Every resume starts a new polling chain.
        requestSensorData();
    }

    /**
     * Enabling and disabling CO2 ASC are handled by PositiveClickListener and
     * NegativeClickListener respectively.
     */
    public View.OnClickListener co2AscListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                DeviceActivity.instance.ensureBluetooth();
                return;
            }
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
            dlgBuilder.setMessage(getString(R.string.co2_asc));
            dlgBuilder.setTitle(R.string.app_name);
            dlgBuilder.setPositiveButton(R.string.enable, new PositiveClickListener(EngineeringFragment.this));
            dlgBuilder.setNegativeButton(R.string.disable, new NegativeClickListener(EngineeringFragment.this));
            dlgBuilder.create().show();
        }
    };

    /**
     * Generic input dialog used by CO2 calibration. It sets inputField for the confirm listener
     * and records the dialog for handleStateChange.
     */
    public final synchronized void showEditDialog(String title, String msg, int inputType, String okbuttonTitle, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener resetListener) {
        EditText e = new EditText(activity);
        inputField = e;
        e.setInputType(inputType);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setView(e)
                .setPositiveButton(okbuttonTitle, listener).setNegativeButton(getString(R.string.cancel), null);
        // The neutral Reset button exists only when a reset listener is given.
        if (resetListener != null) {
            dlgBuilder.setNeutralButton(getString(R.string.reset), resetListener);
        }
        final AlertDialog dlg = dlgBuilder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // A button is absent when its label or listener was not set, so each one is
                // null-checked before recolouring.
                if (dlg.getButton(AlertDialog.BUTTON_POSITIVE) !=  null) {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getColor(R.color.color_textdark));
                }
                if (dlg.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getColor(R.color.color_textdark));
                }
            }
        });
        dlg.show();
        dialog = dlg;
    }

    /**
     * Passes the EditText from whichever dialog is open to its confirm listener. The temperature
     * and CO2 listeners clear it after use.
     */
    public EditText inputField;

    @Override
    public void notifyResult(Object message, boolean userPressed) {
        // A null message skips the temperature and CO2 updates, but refreshValues and the
        // superclass still receive it.
        CalibrationData data = (CalibrationData)message;
        synchronized(this) {
            if (data != null) {
                tempDelta = data.tempDelta;
                tempRaw = data.tempRaw;
                updateTempDisplay();
                co2Value.setText(String.format("%d", data.co2) + " ppm");
            }
        }
        // Runs again after the call inside updateTempDisplay, so calibration texts refresh even
        // when data is null.
        refreshValues();
        super.notifyResult(data, userPressed);
    }
    /**
     * Raw device temperature in hundredths of a degree Celsius offset by 4500; -1 until the first
     * result arrives.
     */
    public int tempRaw = -1;
    public TextView tempValue;
    /**
     * Both are recomputed each time the PM dialog opens.
     */
    public int pmRangeMin = 0;
    public int pmRangeMax = 0;
    public final synchronized void updateTempDisplay() {
        DecimalFormat df = new DecimalFormat("0.##");
        // Decodes the raw value: 7000 gives (7000 - 4500) / 100 = 25 °C, which displays as 77 °F
        // when Fahrenheit is selected.
        float v = ((float) tempRaw - 4500f) / 100f;
        if (fahrenheit) {
            tempValue.setText(df.format(v * 1.8f + 32f) + " °F" + "\ndelta=" + tempDelta);
        } else {
            tempValue.setText(df.format(v) + " °C" + "\ndelta=" + tempDelta);
        }

        refreshValues();
    }

    @Override
    public void onDestroyView() {
        // Detaches the spinner's item-selected listener before the view is torn down.
        unitSpinner.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public void setState(SendState newState, int percent, Object message) {
        // Routes every state change through dialog dismissal. It passes null instead of message,
        // so the superclass never receives calibration data by this path.
        handleStateChange(newState, percent, null);
    }
}
