/*
 * Records day taps by setting or clearing the bit for the tapped row in the fragment's working
 * dayMask, after logging the position and state.
 */
package app.device.settings;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import app.util.StrBuilder;

public class DayItemClickListener implements AdapterView.OnItemClickListener {
   public final AddScheduleFragment fragment;

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      CheckedTextView checkedView = (CheckedTextView)view;
      int tag = AddScheduleFragment.TAG;
      StringBuilder message = StrBuilder.beginWithInt("pos:", position, " isChecked= ");
      message.append(checkedView.isChecked());
      Log.e("AddScheduleFragment", message.toString());
      // In multiple-choice mode the ListView toggles the row before calling this listener, so
      // isChecked is the new state. Example: from mask 5, checking row 1 gives 7, then unchecking
      // row 0 gives 6.
      if(checkedView.isChecked()) {
    	  this.fragment.dayMask |= 1 << position;
      } else {
    	  this.fragment.dayMask &= ~(1 << position);
      }
   }

   public DayItemClickListener(AddScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
