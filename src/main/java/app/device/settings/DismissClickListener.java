/*
 * Dialog button handler that just dismisses the dialog and ignores which button was pressed. It
 * holds no state, so the one shared INSTANCE can be reused.
 */
package app.device.settings;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
	public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int i) {
	dialog.dismiss();		 
}
}
