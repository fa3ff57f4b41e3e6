/*
 * Shows a toast that describes the result stored in the reply of MaxSpeedFragment's pending
 * command.
 */
package app.device.settings;

import android.widget.Toast;

import app.device.CommonUtils;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public class ToastResultRunnable implements Runnable{
    public final MaxSpeedFragment fragment;

    public ToastResultRunnable(MaxSpeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String msg;
        if (this.fragment.pendingCommand != null) {
            byte[] response = this.fragment.pendingCommand.reply;
            // Byte 2 of the reply picks the message: 0 means success, 1 means a wrong input value,
            // and any other value gives a send failure plus an old-firmware note. For example, a
            // reply {x, y, 1} shows the wrong-value text. A reply shorter than 3 bytes, or no
            // pending command, shows nothing.
            if (response.length >= 3) {
                byte subCmd = response[2];
                if (subCmd == 0) {
                    msg = CommonUtils.getStringRes(R.string.set_success);
                } else if (subCmd == 1) {
                    msg = CommonUtils.getStringRes(R.string.eng_input_wrong_value);
                } else {
                    msg = CommonUtils.getStringRes(R.string.cmd_send_fail) + " " + CommonUtils.getStringRes(R.string.fw_too_old);
                }
                // The DeviceActivity instance serves as the toast's context.
                Toast.makeText(DeviceActivity.instance, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
