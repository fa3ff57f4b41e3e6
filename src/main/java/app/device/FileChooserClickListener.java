package app.device;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

/**
 * Opens the system document picker for any openable file type.
 */
public class FileChooserClickListener implements DialogInterface.OnClickListener {

    public final DeviceActivity activity;

    public FileChooserClickListener(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Create the ACTION_OPEN_DOCUMENT Intent
            Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            getContentIntent.setType("*/*");
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 0 is what the activity's result handling receives for the chosen file.
            activity.startActivityForResult(Intent.createChooser(getContentIntent, activity.getString(R.string.duf_select_file)), 0);
            // dfuInProgress is set only after the picker launched; if no picker app exists, the flag
            // stays unchanged and a toast is shown.
            activity.dfuInProgress = true;
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
        }
    }
}
