/*
 * Dialog for editing the air-quality thresholds used by the IAQ LED for PM2.5, PM10 and CO2.
 * onCreateDialog builds three RangeItems and wires the views. It also posts a read request whose
 * IaqReadRunnable callback loads the device's current thresholds into sensorRanges. The single
 * edit box always shows the item at selectedIndex, and each text change writes back into that
 * item. onResume replaces the neutral and positive button handlers: reset refills the defaults,
 * and OK validates all three values, then sends a write packet through DeviceActivity.instance and
 * dismisses only if validation passed.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 設定IAQ LED的空氣品質門檻值
 */
public class IaqLedFragment extends DialogFragment {

    public static final int DEFAULT_FLAG = 0;


    /**
     * One threshold being edited: its label, the accepted range, and the current and default
     * values. The range comes from the field assignments in onCreateDialog; the constructor's min
     * and max arguments are not stored.
     */
    public class RangeItem
    {

        public String label;
        // PM2.5:28,29,35
        // PM10:60,61,75
        public int minValue=20;
        public int maxValue=1000;

        /**
         * Value shown and edited for this item. 0 passes the OK check even though it lies outside
         * every range.
         */
        public int currentValue;
        public int defaultValue;
        public RangeItem(String label, int minValue, int maxValue,int defvalue,int value)
        {
            this.label = label;
            this.defaultValue = defvalue;
            this.currentValue = value;
        }
    }

    /**
     * Read request sent once after the dialog is created; IaqReadRunnable decodes its reply.
     */
    public CommandPacket testCommand;
    /**
     * Write request built on OK; its reply is checked by IaqRawRunnable and then
     * ResultToastRunnable to pick the status toast.
     */
    public CommandPacket pendingCommand;
    /**
     * Fixed order once filled: 0 is PM2.5, 1 is PM10, 2 is CO2. The OK handler and IaqReadRunnable
     * index it by position.
     */
    public ArrayList<RangeItem> sensorRanges = new ArrayList<>();
    public Button co2Button;
    public Button pm10Button;
    public Button pm25Button;
    public TextView tvError;


    /**
     * Shared by all three items; its text always belongs to the item at selectedIndex.
     */
    public EditText etValue;   //edit text of RangeItem.currentValue
    // TextView to show converted values
    public TextView tvMultiplied;

    public TextView tvScaled;

    /**
     * Bound to the thread that constructs the fragment, so posted work, including reply parsing,
     * runs there.
     */
    public Handler handler = new Handler();
    /**
     * Index into sensorRanges of the item being edited; starting at 2 means CO2 is shown first.
     */
    public int selectedIndex = 2;
    /**
     * Optional hook run only when validation passes, just before the write packet is built.
     */
    public Runnable onSaved;

    /**
     * The buttons are taken over here because AlertDialog's own button listeners always dismiss
     * the dialog. Setting the button's View listener lets OK keep the dialog open when a value
     * fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        //覆寫對話框按鈕的點擊事件
        final AlertDialog dialog = (AlertDialog) getDialog();
        // With no dialog, the listeners passed to the builder stay in effect.
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            android.util.Log.i("IAQLEDFragment","Load Default()");
                            // Reset restores every item's default, not only the selected one.
                            // Setting the text then fires the watcher, which stores the value
                            // again.
                            for(int i=0;i<sensorRanges.size();i++)
                            {
                                RangeItem rng = sensorRanges.get(i);
                                rng.currentValue = rng.defaultValue;
                            }
                            etValue.setText(""+getSelectedRange().currentValue);
                            updateWarning(true);
                        }
                    });

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ArrayList<Button> list = new ArrayList<Button>();
                    list.add(pm25Button);
                    list.add(pm10Button);
                    list.add(co2Button);

                    String alert="";
                    boolean bkResult = true;
                    // Checks all three items and collects a message pair for each one that fails.
                    // For example, PM10 at 30 is below 45 and fails, while 0 is let through.
                    for(int i=0;i<sensorRanges.size();i++)
                    {

                        RangeItem rng = sensorRanges.get(i);
                        if(
              (!(rng.currentValue>=rng.minValue && rng.currentValue<=rng.maxValue))
                ) {
                if(rng.currentValue==0)continue; //allow 0 to disable
                android.util.Log.e("IAQLEDFragment","Button out of range:"+rng.label+","+rng.currentValue);
                alert+=rng.label+" "+getString(R.string.eng_input_out_of_range)+"\n";
                alert+=String.format(getString(R.string.eng_iaq_led_range),rng.minValue,rng.maxValue)+"\n";
                bkResult = false;
            }




                    }

                    boolean result = bkResult&&true;
                    // alert stays empty when all items pass, so the error text is only replaced
                    // after a failure. updateWarning runs first so that this list overwrites its
                    // generic text.
                    if(alert.length()>1)
                    {
                        updateWarning(true);
                        tvError.setText(alert);
                    }

                    // Only a fully valid set is sent; otherwise the dialog stays open with the
                    // errors shown.
                    if(result) {
                        if (onSaved != null) onSaved.run();
                        pendingCommand = new CommandPacket();

                        // Values are read by fixed index and passed to buildPacket in the order
                        // co2, pm10, pm25, after the leading 1.
                        int pm25 =sensorRanges.get(0).currentValue;
                        int pm10 =sensorRanges.get(1).currentValue;
                        int co2 =sensorRanges.get(2).currentValue;
                        pendingCommand.buildPacket(1,co2,pm10,pm25);
                        pendingCommand.callback = new IaqRawRunnable(IaqLedFragment.this);
                        // Sending relies on DeviceActivity.instance being set.
                        DeviceActivity.instance.sendRawRequest(pendingCommand);
                        dialog.dismiss();

                    }

                }
            });


        }
    }

    /**
     * Throws if it is called before onCreateDialog fills sensorRanges, or if selectedIndex is
     * outside 0 to 2.
     */
    public RangeItem getSelectedRange()
    {
        return sensorRanges.get(selectedIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.iaqled_fragment, null);
        // Only the label and the last two arguments are kept: a default and a starting value, 35,
        // 75 and 1000.
        sensorRanges.add(new RangeItem(getString(R.string.pm2_5),28,29,35,35));
        sensorRanges.add(new RangeItem(getString(R.string.pm10),60,61,75,75));
        sensorRanges.add(new RangeItem(getString(R.string.co2),800,801,1000,1000));

        // The accepted ranges are set here: PM2.5 21 to 1000, PM10 45 to 1000, CO2 600 to 10000.
        sensorRanges.get(0).minValue =21;
        sensorRanges.get(1).minValue =45;
        sensorRanges.get(2).minValue =600;

        sensorRanges.get(0).maxValue =1000;
        sensorRanges.get(1).maxValue =1000;
        sensorRanges.get(2).maxValue =10000;




        co2Button = (Button)v.findViewById(R.id.btnCo2);
        pm10Button = (Button)v.findViewById(R.id.btnPM10);
        pm25Button = (Button)v.findViewById(R.id.btnPM25);
        co2Button.setOnClickListener(new ModeTwoClickListener(this));
        pm10Button.setOnClickListener(new ModeOneClickListener(this));
        pm25Button.setOnClickListener(new ResetClickListener(this));

        tvError = (TextView)v.findViewById(R.id.tvInputInvalid);
        final TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        tvScaled = (TextView) v.findViewById(R.id.tv2);

        etValue = (EditText)v.findViewById(R.id.etRed);

        tvMultiplied = (TextView) v.findViewById(R.id.tv4);




        // Each edit stores the typed number into the selected item and redraws the warning with
        // that item's limits.
        etValue.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateFromInput();
                updateWarning(true);
            }
        });

        // Add action buttons
        AlertDialog dg = builder.setView(v)
                .setPositiveButton(getString(R.string.ok), new DialogConfirmListener(this))
                .setNegativeButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.reset),new FirmwareUpdateListener(this))
                .create();

        // The warning is visible from the start and shows the selected item's limits.
        updateWarning(true);
        updateFromInput();
        // Posted, so the read request goes out after onCreateDialog has returned the dialog.
        handler.post(new Runnable() {

            @Override
            public void run() {

                testCommand = new CommandPacket();
                // Request built with a leading 2 and zero values; IaqReadRunnable decodes its
                // reply into the three thresholds.
                testCommand.buildPacket(2,0,0,0);
                android.util.Log.e("IAQLEDFragment","Write Test:"+Arrays.toString(testCommand.packet));





                testCommand.callback = new IaqReadRunnable(IaqLedFragment.this);
                DeviceActivity.instance.sendRawRequest(testCommand);




            }
        });

        // Create the AlertDialog object and return it
        return dg;
    }

    /**
     * Stores any integer typed, even one out of range, into the selected item so that the OK check
     * sees it. The derived labels only refresh for in-range values or 0. Empty or non-numeric text
     * throws NumberFormatException, which is logged and leaves the stored value unchanged.
     */
    public void updateFromInput()
    {
        String inputText = etValue.getText().toString();
        try {

            int originalNumber = Integer.parseInt(inputText);
            sensorRanges.get(selectedIndex).currentValue = originalNumber;
            RangeItem rng = getSelectedRange();
            if((originalNumber>=rng.minValue && originalNumber<=rng.maxValue)
                    || (originalNumber == 0)
            ) {

                android.util.Log.e("IAQLEDFragment", "Update val=" + originalNumber);

                // Only values up to 10000 or 0 reach this point, so times 4 cannot overflow. For
                // example, 35 gives 140 and 28, because 35 times 0.8 is 28.0; 33 gives 26, because
                // the cast truncates 26.4.
                int multipliedNumber = originalNumber * 4;
                int scaledResult = (int) (originalNumber * 0.8);
                tvScaled.setText("" + scaledResult);
                tvMultiplied.setText("" + multipliedNumber);

            }

        }catch (Exception e)
        {
            android.util.Log.e("IAQLEDFragment","update text fail",e);
        }

    }
    /**
     * With show true it rewrites the text with the generic warning plus the selected item's
     * limits, replacing any earlier messages. Every caller in this class passes true.
     */
    public void updateWarning(boolean show)
    {
        if(show)
        {
            RangeItem rng = getSelectedRange();
            tvError.setVisibility(View.VISIBLE);
            String alertMsg = getString(R.string.eng_iaq_led_warning)+"\n";
            alertMsg+=String.format(getString(R.string.eng_iaq_led_range),rng.minValue,rng.maxValue);
            tvError.setText(alertMsg);
        }else
        {
            tvError.setVisibility(View.INVISIBLE);
        }
    }
}
