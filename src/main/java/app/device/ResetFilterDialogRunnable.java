/*
 * Builds and shows a filter dialog titled with the app name. Its message shows the filter-lifespan
 * label and the action opposite the device's current filterEnabled. The positive button is the
 * filter reset and goes to DeviceSyncDialogListener. The negative and neutral buttons are fixed
 * "lifespan enable" and "lifespan disable" labels handled by DeviceCancelDialogListener and
 * DeviceCancelRetryListener. Any exception from show is logged, and no dialog appears.
 */
package app.device;

import android.app.AlertDialog;
import android.util.Log;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public final class ResetFilterDialogRunnable implements Runnable {
    public final EngineeringMenuCallback owner;

    @Override
    public final void run() {
        DeviceActivity activity;
        AlertDialog.Builder builder;
        DeviceSyncDialogListener deviceSyncDialogListener;
        DeviceCancelDialogListener deviceCancelDialogListener;
        DeviceCancelRetryListener deviceCancelRetryListener;
        StringBuilder stringBuilder;
        activity = owner.activity;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.app_name));
        stringBuilder = new StringBuilder();
        stringBuilder.append(activity.getString(R.string.erv_filter) + System.lineSeparator());
        String str2;
        stringBuilder.append(activity.getString(R.string.filter_lifespan)).append(":");
        // Shows the opposite action: with the filter enabled, the message ends in ":" followed by
        // the disable text.
        if (activity.device.filterEnabled) {
            str2 = activity.getString(R.string.disable);
        } else {
            str2 = activity.getString(R.string.enable);
        }
        stringBuilder.append(str2);
        builder.setMessage(stringBuilder.toString());
        String str4;
        StringBuilder stringBuilder2;
        builder.setPositiveButton(CommonUtils.getStringRes(R.string.eng_erv_filter_reset),
                deviceSyncDialogListener = new DeviceSyncDialogListener(activity));
        stringBuilder2 = new StringBuilder();
        stringBuilder2.append(activity.getString(R.string.filter_lifespan));
        stringBuilder2.append(" ");
        // The negative and neutral labels do not depend on filterEnabled, unlike the message.
        str4 = activity.getString(R.string.enable);
        deviceCancelDialogListener = new DeviceCancelDialogListener(activity);
        builder.setNegativeButton(stringBuilder2.append(str4).toString(), deviceCancelDialogListener);
        // stringBuilder is replaced with a new builder so the neutral label does not carry the
        // message text.
        stringBuilder = new StringBuilder();
        stringBuilder.append(activity.getString(R.string.filter_lifespan));
        stringBuilder.append(" ");
        str2 = activity.getString(R.string.disable);
        deviceCancelRetryListener = new DeviceCancelRetryListener(activity);
        builder.setNeutralButton(stringBuilder.append(str2).toString(), deviceCancelRetryListener);
        // If show throws, the error is logged and the runnable ends without a dialog.
        try {
            builder.show();
        } catch (Exception e) {
            Log.e(DeviceActivity.TAG, "MSG Box can't display");
        }
    }


    public ResetFilterDialogRunnable(EngineeringMenuCallback bEngineeringMenuCallback) {
        owner = bEngineeringMenuCallback;
    }

}
