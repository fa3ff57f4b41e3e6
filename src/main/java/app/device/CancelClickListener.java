/*
 * On click, requests BLE permissions again for CommonUtils.currentActivity with request code 2.
 */
package app.device;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CommonUtils.requestBlePermissions(CommonUtils.currentActivity, 2);
    }
}
