/*
 * Recolors the positive and negative buttons of an alert dialog with color_textdark when the
 * dialog is shown, reading the color through the host fragment's context.
 */
package app.device;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cynorix.isd.uno_next.R;

public class DialogColorListener implements DialogInterface.OnShowListener {
    public final EngineeringFragment host;
    public final AlertDialog dialog;

    public DialogColorListener(EngineeringFragment host, AlertDialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton returns null for a button the dialog does not have, so each button is checked
        // before it is recolored.
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(host.getContext().getColor(R.color.color_textdark));
        }
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(host.getContext().getColor(R.color.color_textdark));
        }
    }
}
