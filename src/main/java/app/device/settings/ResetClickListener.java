/*
 * Reset handler that selects the first range and writes that range's currentValue into the value
 * field. It then calls updateFromInput so the fragment state follows the field.
 */
package app.device.settings;

import android.view.View;
import android.widget.EditText;

import app.util.StrBuilder;

public final class ResetClickListener implements View.OnClickListener {
   public final IaqLedFragment target;

   @Override
   public final void onClick(View view) {
      IaqLedFragment fragment = this.target;
      // selectedIndex is set before getSelectedRange() is read.
      fragment.selectedIndex = 0;
      EditText valueField = fragment.etValue;
      StringBuilder text = StrBuilder.begin("");
      text.append(fragment.getSelectedRange().currentValue);
      valueField.setText(text.toString());
      fragment.updateFromInput();
   }

   public ResetClickListener(IaqLedFragment target) {
      this.target = target;
   }
}
