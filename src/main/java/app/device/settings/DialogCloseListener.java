/*
 * Click handler for the positive button of the Wi-Fi error-code dialog; it does no work of its
 * own, and AlertDialog closes on the button press anyway.
 */
package app.device.settings;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnClickListener {
    public final WifiErrorCodeFragment fragment;

    public DialogCloseListener(WifiErrorCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog closes itself; nothing else to do.
    }
}
