/*
 * Opens the multi-choice day picker for the schedule dialog. It seeds the fragment's working
 * dayMask from the schedule and pre-checks one row per set bit. Taps go to DayItemClickListener,
 * which edits dayMask; DayOkListener commits it, and the cancel button discards it.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynorix.isd.uno_next.R;

import app.ble.scan.UnoSchedule;

public final class DayClickListener implements View.OnClickListener {
   public final AddScheduleFragment fragment;   	    
   
   @Override
   public final void onClick(View view) {
	   AddScheduleFragment target = this.fragment;
	   target.dayMask = target.schedule.daysMask;
	   boolean[] checkedDays = new boolean[8];
	   // Bit n of the mask checks row n: a mask of 5 (binary 101) checks rows 0 and 2.
	   for (int day=0; day < 8; ++day) {
		   if ((target.dayMask & 1 << day) > 0) {
			   checkedDays[day] = true;
		   } else {
			   checkedDays[day] = false;
		   }
	   }
	   
	   CharSequence[] dayNames = new CharSequence[7];
	   int count = 0;
       // Empty names are skipped, so row positions count only non-empty names, and those positions
       // are the bit numbers DayItemClickListener sets.
       for (String name : UnoSchedule.getWeekdayNames()) {
           if (name.length() > 0) {
        	   dayNames[count] = name;
        	   count++;
           }
       }

	   ArrayAdapter adapter = new ArrayAdapter(target.getActivity(), android.R.layout.select_dialog_multichoice);
	   for (String name : UnoSchedule.getWeekdayNames()) {
           if (name.length() > 0) {
        	   adapter.add(name);
           }
       }

	   AlertDialog dialog = (new AlertDialog.Builder(target.getActivity()))
			   .setMultiChoiceItems(dayNames, checkedDays, new DayMultiChoiceListener(target))
			   .setTitle(R.string.day_repeat)
			   .setPositiveButton(target.getResources().getString(R.string.ok), new DayOkListener(target))
			   .setNegativeButton(target.getResources().getString(android.R.string.cancel), null).create();
	   dialog.getListView().setItemsCanFocus(false);
	   dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	   // Setting the item listener after create() routes each tap to DayItemClickListener, while
	   // CHOICE_MODE_MULTIPLE makes the ListView keep the checked states itself.
	   dialog.getListView().setOnItemClickListener(new DayItemClickListener(target));
	   dialog.show();
   }

   public DayClickListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
