/*
 * Dialog button handler that does nothing for any button.
 */
package app.mesh.ble;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
