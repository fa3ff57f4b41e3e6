/*
 * Closes the dialog on any button press; the activity passed to the constructor is not stored.
 */
package app.device;

import android.content.DialogInterface;

import com.cynorix.isd.uno_next.MainActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(MainActivity activity){
    }

    @Override
    public void onClick( DialogInterface dialog,int which) {
        dialog.dismiss();
    }

}
