/*
 * Dialog for building one schedule entry. Three tappable rows open pickers for days, fan mode and
 * time. Each picker writes into the shared schedule object and calls refreshLabels to redraw the
 * row texts. The OK button goes through ScheduleSaveListener to onConfirm, and Cancel only closes
 * the dialog.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cynorix.isd.uno_next.R;

import app.ble.scan.UnoSchedule;

public class AddScheduleFragment extends DialogFragment {
   public static final int TAG;
   public LinearLayout dayRow;
   public TextView dayText;
   /**
    * Working copy of the day bits while the day picker is open. DayClickListener loads it from
    * schedule.daysMask and DayOkListener copies it back, so cancelling the picker leaves schedule
    * unchanged.
    */
   public int dayMask;
   public LinearLayout modeRow;
   public TextView modeText;
   /**
    * Set by the caller before OK is pressed; while it is null, OK changes nothing.
    */
   public Runnable onConfirm;
   public UnoSchedule schedule = new UnoSchedule(0, 0, 0);
   public LinearLayout timeRow;
   public TextView timeText;

   static {
      TAG = 0;
   }

   public AddScheduleFragment() {
      new Handler();
      this.dayMask = 0;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      View view = this.getActivity().getLayoutInflater().inflate(R.layout.schedule_add_fragment, null);
      this.dayText = (TextView)view.findViewById(R.id.tvDay);
      this.modeText = (TextView)view.findViewById(R.id.tvMode);
      this.timeText = (TextView)view.findViewById(R.id.tvTime);
      this.dayRow = (LinearLayout)view.findViewById(R.id.llDay);
      this.modeRow = (LinearLayout)view.findViewById(R.id.llMode);
      this.timeRow = (LinearLayout)view.findViewById(R.id.llTime);
      this.dayRow.setOnClickListener(new DayClickListener(this));
      this.modeRow.setOnClickListener(new ModeClickListener(this));
      this.timeRow.setOnClickListener(new TimeClickListener(this));
      AlertDialog dialog = (new AlertDialog.Builder(this.requireContext())).setView(view).setPositiveButton(this.getString(R.string.ok), new ScheduleSaveListener(this)).setNegativeButton(this.getString(R.string.cancel), null).create();
      // Runs after the views are looked up, because refreshLabels dereferences them and would
      // throw if called before onCreateDialog.
      this.refreshLabels();
      return dialog;
   }

   public void refreshLabels() {
      this.modeText.setText(this.schedule.getFanSpeedText());
      this.timeText.setText(this.schedule.getTimeText());
      this.dayText.setText(this.schedule.getDaysText());
   }
}
