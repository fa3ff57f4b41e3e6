/*
 * Click handler that forwards each click to the activity's scheduleRefresh, holding that activity
 * for the listener's lifetime.
 */
package app.device.settings;

import android.view.View;

import com.cynorix.isd.uno_next.common.DeviceDebugActivity;

public class DebugClickListener implements View.OnClickListener {
   public final DeviceDebugActivity activity;

   @Override
   public void onClick(View view) {
      this.activity.scheduleRefresh();
   }

   public DebugClickListener(DeviceDebugActivity activity) {
      this.activity = activity;
   }
}
