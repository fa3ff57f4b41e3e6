/*
 * Dialog for starting a device timer of 1, 2, 4, 8 or 12 hours over MQTT. onCreateDialog builds
 * the views, tags each hour button with its hour count, registers mqttListener, and posts a
 * delayed press on the one-hour button so a default is selected. The start button sends the
 * command and calls showCountdown, which hides the content behind an overlay and schedules a
 * timeout on the shared handler. A reply from the same device clears that handler, which cancels
 * the timeout, and then refreshes the display. onDestroyView clears the handler and unregisters
 * the listener.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.AppController;
import app.ble.scan.SensorDevice;
import androidx.fragment.app.DialogFragment;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

public class TimerDialogFragment extends DialogFragment {
    public SensorDevice device;
    public Button hour1Button;
    public Button hour2Button;
    public Button hour4Button;
    public Button hour8Button;
    public Button hour12Button;
    public Button okButton;
    public Button cancelButton;
    public TextView remainText;

    public LinearLayout hasCountdownLayout;
    public LinearLayout noCountdownLayout;
    public RelativeLayout blockLayout;

    /**
     * Run by DialogOkListener when the close button is pressed; it may stay null.
     */
    public Runnable onConfirm;
    public MqttService mqttService;
    /**
     * Shared by the default-click task, the timeout and nothing else, so clearing it cancels both.
     */
    public Handler handler = new Handler();
    /**
     * Holds the selected duration in hours; it is kept in step with the button tags set in onCreateDialog.
     */
    public int hours = 1;
    /**
     * Stores the clicked view's Integer tag in hours, so it must only be attached to the hour
     * buttons tagged in onCreateDialog. For example, tapping the 8-hour button sets hours to 8.
     */
    public View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hours = ((Integer)view.getTag());
        }
    };
    public MqttService.DeviceListener mqttListener = new MqttService.DeviceListener() {
        @Override
        public void onErvDataReceived(SensorDevice device, String message) {
            // Only data whose serial number equals this dialog's device (ignoring case) is
            // handled. Passing null to removeCallbacksAndMessages drops every pending task on
            // handler, including the timeout from showCountdown, before the schedule JSON is
            // parsed.
            if (device.serialNumber.equalsIgnoreCase(TimerDialogFragment.this.device.serialNumber)) {
                handler.removeCallbacksAndMessages(null);
                TimerDialogFragment.this.device.parseScheduleJson(message);
                // getActivity() is null once the fragment is detached, and the display refresh is
                // skipped then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new TimeDisplayRunnable(TimerDialogFragment.this));
                }
            }
        }
        
        @Override
        public void onActionReply(SensorDevice device, int action, int value) {
        }
        
        @Override
        public void onActionResponse(SensorDevice device, SensorDevice.HistoryData historyData) {
        }
        
        @Override
        public void onDeviceDataUpdated(SensorDevice device) {
        }
    };

    /**
     * Replaces both content layouts with the blocking overlay and queues TimeoutDialogRunnable to
     * run after countdown milliseconds, unless a matching reply clears the handler first.
     * bringToFront keeps the overlay drawn above its siblings. Nothing here hides the overlay
     * again.
     */
    public void showCountdown(int countdown) {
        this.noCountdownLayout.setVisibility(View.GONE);
        this.hasCountdownLayout.setVisibility(View.GONE);
        this.blockLayout.setVisibility(View.VISIBLE);
        this.blockLayout.bringToFront();
        handler.postDelayed(new TimeoutDialogRunnable(this), countdown);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("AddScheduleFragment", "onDestroyView");
        // Drops pending timeout and default-click tasks so that neither touches this fragment
        // after its views are gone.
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            if (this.mqttService != null) {
                this.mqttService.removeListener(this.mqttListener);
            }
            // With mqttService cleared, StartTimerClickListener no longer sends anything.
            this.mqttService = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.timer_fragment, (ViewGroup) null);

        blockLayout = (RelativeLayout) view.findViewById(R.id.rlBlock);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        // The overlay stays hidden until showCountdown is called.
        blockLayout.setVisibility(View.GONE);

        hasCountdownLayout = (LinearLayout) view.findViewById(R.id.llHasCountdown);
        noCountdownLayout = (LinearLayout) view.findViewById(R.id.llNoCountdown);
        okButton = (Button) view.findViewById(R.id.btnOK);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        remainText = (TextView) view.findViewById(R.id.tvRemain);
        hour1Button = (Button) view.findViewById(R.id.btnHour1);
        hour2Button = (Button) view.findViewById(R.id.btnHour2);
        hour4Button = (Button) view.findViewById(R.id.btnHour4);
        hour8Button = (Button) view.findViewById(R.id.btnHour8);
        hour12Button = (Button) view.findViewById(R.id.btnHour12);
        // The tags hold each button's hour count, which hourClickListener copies into hours.
        hour1Button.setTag(Integer.valueOf(1));
        hour2Button.setTag(Integer.valueOf(2));
        hour4Button.setTag(Integer.valueOf(4));
        hour8Button.setTag(Integer.valueOf(8));
        hour12Button.setTag(Integer.valueOf(12));
        // Presses the one-hour button after 100 ms to select a default. By that time the click
        // listeners set just below are attached; pressing right away would run before they exist.
        this.handler.postDelayed(new ClickButtonRunnable(this), (long) 100);
        this.hour1Button.setOnClickListener(this.hourClickListener);
        this.hour2Button.setOnClickListener(this.hourClickListener);
        this.hour4Button.setOnClickListener(this.hourClickListener);
        this.hour8Button.setOnClickListener(this.hourClickListener);
        this.hour12Button.setOnClickListener(this.hourClickListener);

        AlertDialog builder = new AlertDialog.Builder(this.requireContext()).setView(view)
                .setPositiveButton(getString(R.string.close), new DialogOkListener(this)).create();

        this.okButton.setOnClickListener(new StartTimerClickListener(this));
        this.cancelButton.setOnClickListener(new CancelTimerListener(this));
        // Listens for device data from the shared MQTT service until onDestroyView removes the
        // listener.
        this.mqttService = AppController.sService;
        this.mqttService.addListener(this.mqttListener);

        // Fills in the current timer state once when the dialog is created.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new TimeDisplayRunnable(this));
        }

        return builder;
    }
}
