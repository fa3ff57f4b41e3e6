/*
 * Opens a single-choice list of fan speed labels for the schedule dialog. SelectIndexListener
 * receives the tapped position along with the modes table, and Cancel uses DismissDialogListener.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cynorix.isd.uno_next.R;

import app.ble.scan.UnoSchedule;

public final class ModeClickListener implements View.OnClickListener {
   public final AddScheduleFragment fragment;

   @Override
   public final void onClick(View view) {
      AddScheduleFragment target = this.fragment;
      AlertDialog.Builder builder = new AlertDialog.Builder(target.getActivity());
      builder.setTitle(target.getString(R.string.select_ctrl_mode));
      // Row i shows speedLabel(modes[i]); the values skip 4 and 5, so the fifth row is mode 6.
      int[] modes = new int[]{0, 1, 2, 3, 6, 7};
      ArrayAdapter adapter = new ArrayAdapter(target.getActivity(), android.R.layout.select_dialog_singlechoice);
      int index = 0;

      while(true) {
         // Adds exactly six labels, one per modes entry, then builds and shows the dialog and
         // returns.
         if(index >= 6) {
            builder.setNegativeButton(target.getString(R.string.cancel), new DismissDialogListener(target));
            builder.setAdapter(adapter, new SelectIndexListener(target, modes));
            builder.show();
            target.refreshLabels();
            return;
         }

         adapter.add(UnoSchedule.speedLabel(modes[index]));
         ++index;
      }
   }

   public ModeClickListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
