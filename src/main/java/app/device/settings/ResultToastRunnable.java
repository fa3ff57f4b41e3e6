/*
 * Shows a long toast describing the device's answer to the fragment's pending write request. It
 * reads the status byte at index 2 of the reply: 0 gives the success text, 1 the wrong-value text,
 * and any other value the send-failure text followed by the firmware-too-old text. Nothing shows
 * when there is no pending command or the reply is shorter than 3 bytes.
 */
package app.device.settings;

import android.app.Activity;
import android.widget.Toast;

import app.device.CommonUtils;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public class ResultToastRunnable implements Runnable
{
    public final IaqLedFragment fragment;
    public ResultToastRunnable( IaqLedFragment fragment)
    {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        if(fragment.pendingCommand!=null && fragment.pendingCommand.reply.length>=3) {
            // The byte is signed, so 0xFF reads as -1 and falls to the last branch.
            byte status = fragment.pendingCommand.reply[2];
            String result="";
            Activity act = DeviceActivity.instance;
            if(status==0)
            {
                result = CommonUtils.getStringRes(R.string.set_success);
            }else
            if(status==1)
            {
                result = CommonUtils.getStringRes(R.string.eng_input_wrong_value);
            }else
            {
                result = CommonUtils.getStringRes(R.string.cmd_send_fail) + " " + CommonUtils.getStringRes(R.string.fw_too_old);
            }
            // The toast's context is DeviceActivity.instance, read when this runs.
            Toast.makeText(act, result, Toast.LENGTH_LONG).show();
        }
    }
}
