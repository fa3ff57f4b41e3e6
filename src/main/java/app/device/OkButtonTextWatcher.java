/*
 * Keeps a dialog's OK button enabled only while the watched text is non-empty, and switches its
 * text color between color_textlight and dialog_blue to match.
 */
package app.device;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.R;

public class OkButtonTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final androidx.appcompat.app.AlertDialog dialog;

    public OkButtonTextWatcher(MainActivity activity, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button is null until the dialog has been shown, so edits made before then change
        // nothing.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (TextUtils.isEmpty(s)) {
            // The current enabled state is checked first, so the button and its color change only
            // on a real transition, for example from empty text to one character.
            if (okButton != null && okButton.isEnabled()) {
                okButton.setEnabled(false);
                okButton.setTextColor(activity.getColor(R.color.color_textlight));
            }
        } else {
            if (okButton != null && !okButton.isEnabled()) {
                okButton.setEnabled(true);
                okButton.setTextColor(activity.getColor(R.color.dialog_blue));
            }
        }
    }
}
