/*
 * Dialog button handler that, when clicked, fires the owning engineering fragment's reset button
 * exactly as if the user had tapped it.
 */
package app.device;

import android.content.DialogInterface;

public class ButtonClickDialogListener implements DialogInterface.OnClickListener {
    public final EngineeringFragment owner;

    public ButtonClickDialogListener(EngineeringFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.tempResetButton.callOnClick();
    }
}
