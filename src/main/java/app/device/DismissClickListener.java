package app.device;

import android.content.DialogInterface;

/**
 * Closes the dialog on click; the host argument is not kept.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(MaxSpeedHost daHost){
    }

    @Override
    public void onClick( DialogInterface dialog,int which) {
        dialog.dismiss();
    }

}
